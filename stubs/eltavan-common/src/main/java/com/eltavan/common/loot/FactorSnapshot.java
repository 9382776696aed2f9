// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot;

import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorFormula;
import com.eltavan.common.factor.FactorRegistry;

import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Chance formulas evaluated against one factor registry and context, each formula once: every roll of one action
 * sees the same factor values.
 */
public final class FactorSnapshot implements FactorLookup {

    private final FactorRegistry registry;
    private final FactorContext context;
    private final Map<FactorFormula, Double> seen = new IdentityHashMap<>();

    public FactorSnapshot(@Nonnull FactorRegistry registry, @Nonnull FactorContext context) {
        this.registry = registry;
        this.context = context;
    }

    @Override
    public synchronized double percent(@Nonnull FactorFormula formula) {
        return seen.computeIfAbsent(formula, f -> f.evaluate(registry, context));
    }
}
