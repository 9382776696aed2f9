// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.trigger;

import com.eltavan.common.factor.FactorFormula;
import com.eltavan.common.loot.LootRef;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One bonus-drop row as the shared trigger code reads it. */
public interface BonusEntry {

    @Nonnull
    BonusMoment moment();

    /** The name pattern ({@code *} wildcards) the row matches. */
    @Nonnull
    String pattern();

    /** Where the row came from (for logs and findings). */
    @Nonnull
    String sourceId();

    @Nonnull
    LootRef loot();

    /** The row's chance formula (percent), or null for the moment's default. */
    @Nullable
    FactorFormula chance();

    /** True when the row's loot block is empty, so firing it would hand nothing over. */
    default boolean handsNothingOver() {
        return loot().isEmpty();
    }
}
