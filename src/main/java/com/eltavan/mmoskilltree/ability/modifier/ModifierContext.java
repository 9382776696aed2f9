package com.eltavan.mmoskilltree.ability.modifier;

import javax.annotation.Nonnull;

/**
 * Read context for condition evaluation: live HP ratios, the crit state, and
 * whether the presented target is hostile.
 *
 * <p>Unset crit/hostile fields take the {@link #DEFAULT} values: not a crit,
 * and a hostile target.
 */
public record ModifierContext(
        double selfHpPct,
        double targetHpPct,
        boolean crit,
        boolean targetHostile) {

    /** Full HP on both sides, non-crit, hostile target. */
    public static final ModifierContext DEFAULT = new ModifierContext(1.0, 1.0, false, true);

    /** A context carrying only live HP ratios; crit/hostile take the defaults. */
    @Nonnull
    public static ModifierContext hp(double selfHpPct, double targetHpPct) {
        // Crit and hostile come from DEFAULT, so an HP-only context counts as non-crit against a
        // hostile target, which satisfies a hostileOnly condition.
        return new ModifierContext(selfHpPct, targetHpPct, DEFAULT.crit(), DEFAULT.targetHostile());
    }

    @Nonnull
    public ModifierContext withCrit(boolean crit) {
        // Records are immutable; each with-method returns a new context and leaves this one
        // unchanged.
        return new ModifierContext(selfHpPct, targetHpPct, crit, targetHostile);
    }

    @Nonnull
    public ModifierContext withTargetHostile(boolean targetHostile) {
        return new ModifierContext(selfHpPct, targetHpPct, crit, targetHostile);
    }
}
