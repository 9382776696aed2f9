// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.trigger;

import com.eltavan.common.factor.FactorContext;
import com.eltavan.common.factor.FactorFormula;
import com.eltavan.common.factor.FactorRegistry;

import java.util.function.Consumer;
import java.util.function.DoubleSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A bonus row's chance as a fraction, and the draw against it. */
public final class BonusChance {

    private BonusChance() {}

    /**
     * The row's chance as a fraction in 0..1: its formula's percent / 100, or {@code unauthored} when it has none. A
     * formula that fails to evaluate is reported and reads as 0.
     */
    public static double fraction(@Nullable FactorFormula chance, double unauthored, @Nonnull FactorRegistry factors,
                                  @Nonnull FactorContext ctx, @Nonnull String sourceId, @Nonnull Consumer<String> warn) {
        if (chance == null) return clamp(unauthored);
        try {
            return clamp(chance.evaluate(factors, ctx) / 100.0);
        } catch (RuntimeException e) {
            warn.accept("bonus row '" + sourceId + "': chance could not be evaluated: " + e.getMessage());
            return 0.0;
        }
    }

    /** True when a draw from {@code draw} (0..1) lands under {@code fraction}. */
    public static boolean fires(double fraction, @Nonnull DoubleSupplier draw) {
        if (fraction <= 0.0) return false;
        return fraction >= 1.0 || draw.getAsDouble() < fraction;
    }

    private static double clamp(double v) {
        return Double.isNaN(v) ? 0.0 : Math.max(0.0, Math.min(1.0, v));
    }
}
