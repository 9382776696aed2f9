// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import javax.annotation.Nonnull;

/** One value an axis enumerator yields for a quest generator (a skill id, a zone, ...). */
public record QuestAxisRow(@Nonnull String value) {

    @Nonnull
    public static QuestAxisRow of(@Nonnull String value) {
        return new QuestAxisRow(value);
    }
}
