// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import java.util.Objects;

import javax.annotation.Nullable;

/** A gate condition on one factor: {@code Factor}, its {@code Param}, and an optional {@code Min}/{@code Max} range. */
public final class FactorCondition {

    @Nullable private final String factor;
    @Nullable private final String param;
    @Nullable private final Double min;
    @Nullable private final Double max;

    private FactorCondition(String factor, String param, Double min, Double max) {
        this.factor = factor;
        this.param = param;
        this.min = min;
        this.max = max;
    }

    public static FactorCondition of(@Nullable String factor, @Nullable String param, @Nullable Double min,
                                     @Nullable Double max) {
        return new FactorCondition(factor, param, min, max);
    }

    @Nullable public String getFactor() { return factor; }
    @Nullable public String getParam() { return param; }
    @Nullable public Double getMin() { return min; }
    @Nullable public Double getMax() { return max; }

    /** Whether the condition names no factor. */
    public boolean isBlank() {
        return factor == null || factor.isBlank();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FactorCondition c && Objects.equals(factor, c.factor) && Objects.equals(param, c.param)
                && Objects.equals(min, c.min) && Objects.equals(max, c.max);
    }

    @Override
    public int hashCode() {
        return Objects.hash(factor, param, min, max);
    }

    @Override
    public String toString() {
        return factor + "(" + param + ")" + (min != null ? " >= " + min : "") + (max != null ? " <= " + max : "");
    }
}
