// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cost;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a repeat purchase's price grows with the number already bought. EXPONENTIAL: base * multiplier^n;
 * POLYNOMIAL: base * (1 + n)^multiplier. A soft cap above 0 stops the growth after that many purchases.
 */
public record CostScaling(@Nonnull Curve curve, double multiplier, int softCap) {

    public enum Curve { EXPONENTIAL, POLYNOMIAL }

    @Nonnull
    public static CostScaling of(@Nullable Curve curve, double multiplier, int softCap) {
        return new CostScaling(curve == null ? Curve.EXPONENTIAL : curve, multiplier, Math.max(0, softCap));
    }

    /** The price of {@code base} after {@code count} earlier purchases; never below the base. */
    public static long scaled(long base, int count, @Nullable CostScaling scaling) {
        long b = base;
        if (scaling == null || count <= 0 || b <= 0) return b;
        int n = scaling.softCap() > 0 ? Math.min(count, scaling.softCap()) : count;
        double factor = scaling.curve() == Curve.POLYNOMIAL
                ? Math.pow(1.0 + n, scaling.multiplier())
                : Math.pow(scaling.multiplier(), n);
        double value = b * factor;
        if (Double.isNaN(value) || value < b) return b;
        return value >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.round(value);
    }
}
