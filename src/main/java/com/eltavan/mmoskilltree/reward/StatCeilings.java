package com.eltavan.mmoskilltree.reward;

import com.eltavan.mmoskilltree.event.CombatDamageEventSystem;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Ceilings for the aggregated scalar %-stats: defense reduction ({@code BLOCK_PCT}), crit chance
 * ({@code CRIT_PCT}) and fall-damage reduction ({@code FALL_PCT}). Other stats are uncapped.
 * {@code null} = no ceiling.
 */
public final class StatCeilings {

    private StatCeilings() {}

    /** The effective ceiling for {@code key}, or {@code null} when the stat is uncapped. */
    @Nullable
    public static Double of(@Nonnull StatSourceAggregator.StatKey key) {
        // BLOCK and CRIT ceilings are fetched from their services on every call, so a change in
        // their configuration takes effect without any caching here.
        return switch (key) {
            case BLOCK_PCT -> CombatDamageEventSystem.defenseReductionCeiling();
            case CRIT_PCT -> SkillTreeService.criticalChanceCeiling();
            // A value of 1.0 means a 100% reduction; this assumes FALL_PCT is stored as a
            // fraction, not as a percentage.
            case FALL_PCT -> 1.0;                                                  // full fall-damage immunity
            default -> null;                                                        // uncapped
        };
    }

    /**
     * Clamp {@code raw} to {@code key}'s ceiling ({@code min(raw, ceiling)}). {@code raw} unchanged when uncapped.
     */
    public static double usable(@Nonnull StatSourceAggregator.StatKey key, double raw) {
        Double ceiling = of(key);
        // Only the upper bound is applied; negative raw values pass through unchanged.
        return ceiling == null ? raw : Math.min(raw, ceiling);
    }

    /**
     * {@code true} iff {@code key} has a ceiling and the positive {@code summed} contribution has reached it.
     */
    public static boolean reached(@Nonnull StatSourceAggregator.StatKey key, double summed) {
        Double ceiling = of(key);
        // A zero or negative sum never counts as reached, even if a ceiling were zero or negative;
        // for example, a ceiling of 0.75 and a sum of 0.8 gives true, and a sum of 0.0 gives
        // false.
        return ceiling != null && summed > 0 && summed >= ceiling;
    }
}
