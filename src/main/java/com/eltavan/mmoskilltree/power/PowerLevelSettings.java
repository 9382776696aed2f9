package com.eltavan.mmoskilltree.power;

import com.eltavan.mmoskilltree.reward.StatSourceAggregator;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Coefficients of the additive power-level model: a base offset plus weighted pillar terms, clamped to
 * {@code [minPower, maxPower]}.
 * <p>
 * Per-mode pillar weights are kept as authored so callers can tell an omitted pillar from an explicit weight.
 * A non-positive {@code maxHealthBaseHealth} is replaced by {@code 1.0} so it never becomes a zero divisor.
 * Immutable value object.
 */
public final class PowerLevelSettings {

    public static final String PILLAR_COMBAT = "combat";
    public static final String PILLAR_STAT_REWARDS = "statRewards";
    public static final String PILLAR_MAX_HEALTH = "maxHealth";
    public static final String PILLAR_ABILITIES = "abilities";
    public static final String PILLAR_MASTERY = "mastery";
    public static final String PILLAR_ACHIEVEMENTS = "achievements";

    private final boolean enabled;
    @Nonnull
    private final PowerMode defaultMode;
    private final double minPower;
    private final double maxPower;
    private final double baseOffset;
    private final double combatFactor;
    /** Stat key → weight for the stat-rewards pillar. */
    @Nonnull
    private final Map<StatSourceAggregator.StatKey, Double> statRewardFactors;
    private final double maxHealthBaseHealth;
    private final double maxHealthFactor;
    private final double abilitiesFactor;
    private final double masteryFactor;
    private final double achievementsFactor;
    /** Outermost: mode → pillar → weight. */
    @Nonnull
    private final Map<PowerMode, Map<String, Double>> modeWeights;

    public PowerLevelSettings(boolean enabled, @Nonnull PowerMode defaultMode,
                              double minPower, double maxPower,
                              double baseOffset, double combatFactor,
                              @Nonnull Map<StatSourceAggregator.StatKey, Double> statRewardFactors,
                              double maxHealthBaseHealth, double maxHealthFactor,
                              double abilitiesFactor, double masteryFactor, double achievementsFactor,
                              @Nonnull Map<PowerMode, Map<String, Double>> modeWeights) {
        this.enabled = enabled;
        this.defaultMode = defaultMode;
        // A clamp with inverted bounds is a config slip, not a request to invert the clamp.
        double lo = minPower;
        double hi = maxPower;
        // Inverted bounds are swapped rather than rejected, so min 100 and max 1 become the clamp
        // [1, 100].
        if (hi < lo) {
            double tmp = lo;
            lo = hi;
            hi = tmp;
        }
        this.minPower = lo;
        this.maxPower = hi;
        this.baseOffset = baseOffset;
        this.combatFactor = combatFactor;
        // An empty input shares the immutable empty map. Otherwise an EnumMap copy is wrapped
        // read-only, so later changes to the caller's map cannot reach these settings.
        this.statRewardFactors = statRewardFactors.isEmpty()
                ? Collections.<StatSourceAggregator.StatKey, Double>emptyMap()
                : Collections.unmodifiableMap(new EnumMap<>(statRewardFactors));
        // Zero / negative base health would be a zero divisor; substitute a finite 1.
        this.maxHealthBaseHealth = maxHealthBaseHealth > 0.0 ? maxHealthBaseHealth : 1.0;
        this.maxHealthFactor = maxHealthFactor;
        this.abilitiesFactor = abilitiesFactor;
        this.masteryFactor = masteryFactor;
        this.achievementsFactor = achievementsFactor;
        // Each mode's pillar map is copied on its own. The outer EnumMap is never handed out, so
        // it stays effectively immutable.
        EnumMap<PowerMode, Map<String, Double>> copy = new EnumMap<>(PowerMode.class);
        for (Map.Entry<PowerMode, Map<String, Double>> e : modeWeights.entrySet()) {
            // Map.copyOf throws NullPointerException on a null pillar key or weight, so an
            // authored null weight fails construction.
            copy.put(e.getKey(), Map.copyOf(e.getValue()));
        }
        this.modeWeights = copy;
    }

    /**
     * Neutral fallback: every mode weights only the combat pillar, base offset 0, combat factor 1, every other
     * factor 0.
     */
    @Nonnull
    public static PowerLevelSettings neutralFallback() {
        // One map is shared by all three modes. This is harmless because the constructor copies
        // each mode's map separately.
        Map<String, Double> combatOnly = new HashMap<>();
        combatOnly.put(PILLAR_COMBAT, 1.0);
        Map<PowerMode, Map<String, Double>> modes = new EnumMap<>(PowerMode.class);
        modes.put(PowerMode.COMBAT_ONLY, combatOnly);
        modes.put(PowerMode.BALANCED, combatOnly);
        modes.put(PowerMode.COMPLETIONIST, combatOnly);
        // The clamp [1, 100] with only combat weighted at 1 means power is the combat term clamped
        // to that range.
        return new PowerLevelSettings(true, PowerMode.BALANCED,
                1.0, 100.0,    // min/max clamp
                0.0, 1.0,      // base-offset 0, combat-factor neutral
                Collections.<StatSourceAggregator.StatKey, Double>emptyMap(),
                1.0, 0.0,      // max-health base 1 (>0), factor 0 -> inert
                0.0, 0.0, 0.0, // abilities / mastery / achievements -> inert
                modes);
    }

    public boolean enabled() { return enabled; }

    @Nonnull
    public PowerMode defaultMode() { return defaultMode; }

    public double minPower() { return minPower; }

    public double maxPower() { return maxPower; }

    public double baseOffset() { return baseOffset; }

    public double combatFactor() { return combatFactor; }

    /** The stat-reward coefficients, keyed by {@link StatSourceAggregator.StatKey}. Absent keys contribute weight 0 (inert). */
    @Nonnull
    public Map<StatSourceAggregator.StatKey, Double> statRewardFactors() { return statRewardFactors; }

    /** The configured weight for one stat reward key (0 = that stat does not feed power). */
    public double statRewardFactor(@Nonnull StatSourceAggregator.StatKey key) {
        // An unlisted key reads as 0, the same as an explicit 0 weight.
        Double v = statRewardFactors.get(key);
        return v != null ? v : 0.0;
    }

    public double maxHealthBaseHealth() { return maxHealthBaseHealth; }

    public double maxHealthFactor() { return maxHealthFactor; }

    public double abilitiesFactor() { return abilitiesFactor; }

    public double masteryFactor() { return masteryFactor; }

    public double achievementsFactor() { return achievementsFactor; }

    /**
     * The weight for {@code pillarId} under the active {@link #defaultMode}; 0.0 for a pillar the active mode does not
     * name. This does not fall back to a pillar's registered default weight; use {@link #weightOrNull} to resolve that.
     */
    public double weight(@Nonnull String pillarId) { return weight(defaultMode, pillarId); }

    /**
     * The weight for {@code pillarId} under {@code mode}. A mode that does not name the pillar yields 0. Unknown modes
     * yield 0 throughout.
     */
    public double weight(@Nonnull PowerMode mode, @Nonnull String pillarId) {
        // This collapses both an unnamed pillar and an unnamed mode to 0.
        Double v = weightOrNull(mode, pillarId);
        return v != null ? v : 0.0;
    }

    /**
     * The <b>authored</b> weight — null when {@code mode} does not name {@code pillarId}, so a caller can tell "omitted"
     * apart from "explicitly set", which the 0 fallback of {@link #weight(PowerMode, String)} erases.
     */
    @Nullable
    public Double weightOrNull(@Nonnull PowerMode mode, @Nonnull String pillarId) {
        // A mode with no entry has no map, so every pillar under it reads as null (omitted).
        Map<String, Double> w = modeWeights.get(mode);
        return w == null ? null : w.get(pillarId);
    }
}
