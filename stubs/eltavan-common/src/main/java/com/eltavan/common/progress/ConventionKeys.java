// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import java.util.Locale;

import javax.annotation.Nonnull;

/** The lang keys content falls back to when it authors none: {@code <kind>.<id>.<part>}, id lower-cased. */
public final class ConventionKeys {

    private ConventionKeys() {}

    private static String key(String kind, String id, String part) {
        return kind + "." + id.trim().toLowerCase(Locale.ROOT) + "." + part;
    }

    @Nonnull public static String achievementTitle(@Nonnull String id) { return key("achievement", id, "title"); }
    @Nonnull public static String achievementDescription(@Nonnull String id) { return key("achievement", id, "description"); }
    @Nonnull public static String questTitle(@Nonnull String id) { return key("quest", id, "title"); }
    @Nonnull public static String questDescription(@Nonnull String id) { return key("quest", id, "description"); }

    @Nonnull
    public static String questObjective(@Nonnull String questId, @Nonnull String objectiveId) {
        return key("quest", questId, "objective." + objectiveId.trim().toLowerCase(Locale.ROOT));
    }
}
