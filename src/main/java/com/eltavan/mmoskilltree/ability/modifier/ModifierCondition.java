package com.eltavan.mmoskilltree.ability.modifier;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Declarative activation conditions on an {@link AbilityModifier}, evaluated
 * against a live {@link ModifierContext}.
 *
 * All thresholds are ratios in [0,1] (HP pct) and are clamped into that range.
 *
 * <p>{@code filter} optionally scopes by the source ability id (compared
 * case-insensitively); null matches any.
 */
public final class ModifierCondition {

    /** The always-true condition. */
    public static final ModifierCondition UNCONDITIONAL = new Builder().build();

    public final double selfHpMin;
    public final double selfHpMax;
    public final double targetHpMin;
    public final double targetHpMax;
    public final boolean hostileOnly;
    public final boolean onCritOnly;
    @Nullable
    public final String filter;

    private ModifierCondition(@Nonnull Builder b) {
        // Out-of-range bounds are pulled into [0,1], so a min of -0.5 acts as 0 and a max of 2.0
        // acts as 1.
        this.selfHpMin = clamp01(b.selfHpMin);
        this.selfHpMax = clamp01(b.selfHpMax);
        this.targetHpMin = clamp01(b.targetHpMin);
        this.targetHpMax = clamp01(b.targetHpMax);
        this.hostileOnly = b.hostileOnly;
        this.onCritOnly = b.onCritOnly;
        // An empty filter collapses to null so it matches any source; storing it lowercased lets
        // evaluate compare with one toLowerCase on the incoming id.
        this.filter = (b.filter == null || b.filter.isEmpty()) ? null : b.filter.toLowerCase(Locale.ROOT);
    }

    private static double clamp01(double v) {
        // A NaN input fails both comparisons and is returned unchanged as NaN.
        return v < 0.0 ? 0.0 : (v > 1.0 ? 1.0 : v);
    }

    /**
     * True iff this condition holds for the given {@code ctx} and the source
     * ability id. Unconditional defaults always hold; an inverted HP range
     * simply never holds.
     */
    public boolean evaluate(@Nonnull ModifierContext ctx, @Nullable String sourceAbilityId) {
        // Bounds are inclusive: selfHpMin 0.3 passes at exactly 0.3 and fails at 0.29. If min
        // exceeds max, every value fails one of the two checks.
        if (ctx.selfHpPct() < selfHpMin) return false;
        if (ctx.selfHpPct() > selfHpMax) return false;
        if (ctx.targetHpPct() < targetHpMin) return false;
        if (ctx.targetHpPct() > targetHpMax) return false;
        if (hostileOnly && !ctx.targetHostile()) return false;
        if (onCritOnly && !ctx.crit()) return false;
        // With a filter set, a null source id never matches, even though a null filter matches any
        // id.
        if (filter != null && (sourceAbilityId == null
                || !filter.equals(sourceAbilityId.toLowerCase(Locale.ROOT)))) return false;
        return true;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    /** Mutable builder; defaults are the always-true condition. */
    public static final class Builder {
        /**
         * These defaults equal UNCONDITIONAL: full [0,1] windows, no hostile, crit or filter
         * requirement.
         */
        private double selfHpMin = 0.0;
        private double selfHpMax = 1.0;
        private double targetHpMin = 0.0;
        private double targetHpMax = 1.0;
        private boolean hostileOnly = false;
        private boolean onCritOnly = false;
        @Nullable
        private String filter = null;

        /** Convenience: set the self-HP window in one call (both bounds). */
        public Builder selfHpRange(double min, double max) {
            this.selfHpMin = min;
            this.selfHpMax = max;
            return this;
        }

        /** Convenience: set the target-HP window in one call (both bounds). */
        public Builder targetHpRange(double min, double max) {
            this.targetHpMin = min;
            this.targetHpMax = max;
            return this;
        }

        public Builder selfHpMin(double v) {
            this.selfHpMin = v;
            return this;
        }

        public Builder selfHpMax(double v) {
            this.selfHpMax = v;
            return this;
        }

        public Builder targetHpMin(double v) {
            this.targetHpMin = v;
            return this;
        }

        public Builder targetHpMax(double v) {
            this.targetHpMax = v;
            return this;
        }

        public Builder hostileOnly(boolean v) {
            this.hostileOnly = v;
            return this;
        }

        public Builder onCritOnly(boolean v) {
            this.onCritOnly = v;
            return this;
        }

        public Builder filter(@Nullable String v) {
            this.filter = v;
            return this;
        }

        @Nonnull
        public ModifierCondition build() {
            return new ModifierCondition(this);
        }
    }
}
