// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.factor.FactorFormula;

import javax.annotation.Nonnull;

/** Evaluates roll chances for one action. */
public interface FactorLookup {

    /** The percent {@code formula} gives for this action. */
    double percent(@Nonnull FactorFormula formula);
}
