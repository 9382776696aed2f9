package com.eltavan.mmoskilltree.integration.stations;

import com.eltavan.mmoskilltree.skill.XpAwardBreakdown;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Per-session running totals of XP granted by {@code mmoskilltree:skill_xp} placements, read by
 * {@link StationSummaryEnricher}. Tracks per skill the summed base XP, the summed granted XP, the
 * per-factor sums and cycle count used for averaging, and the last recorded tool scale.
 */
final class StationXpAccumulator {

    /** Sum of per-cycle base XP, per skill. */
    private final Map<String, Double> baseSumBySkill = new LinkedHashMap<>();
    /** Sum of XP actually granted, per skill. */
    private final Map<String, Long> awardedSumBySkill = new LinkedHashMap<>();
    /** Sum of each ordered factor across the skill's recorded cycles. */
    private final Map<String, Map<String, Double>> factorSumBySkill = new LinkedHashMap<>();
    /** Number of cycles that contributed to {@link #factorSumBySkill}. */
    private final Map<String, Integer> factorCyclesBySkill = new LinkedHashMap<>();
    /** Last recorded contribution scale per skill (last write wins). */
    private final Map<String, Double> lastScaleBySkill = new LinkedHashMap<>();

    void addCycle(@Nonnull String skillId, double perCycleBase, long granted) {
        // Only this method adds skill ids to the key set. A skill that only had scale or factors
        // recorded does not appear in skillIds() or isEmpty().
        baseSumBySkill.merge(skillId, perCycleBase, Double::sum);
        awardedSumBySkill.merge(skillId, granted, Long::sum);
    }

    void recordScale(@Nonnull String skillId, double contributionScale) {
        // Only the most recent scale is kept. If the scale changed mid-session, the summary shows
        // the last value.
        lastScaleBySkill.put(skillId, contributionScale);
    }

    /**
     * Folds one cycle's factors into the skill's per-factor sums and increments its cycle count,
     * so {@link #factorAverages} can average them.
     */
    void addRealCycleFactors(@Nonnull String skillId, @Nonnull XpAwardBreakdown breakdown) {
        Map<String, Double> sums = factorSumBySkill.computeIfAbsent(skillId, k -> new LinkedHashMap<>());
        for (String factorId : XpAwardBreakdown.ORDERED_FACTOR_IDS) {
            // Every factor in ORDERED_FACTOR_IDS is summed each cycle, so all of a skill's factors
            // share the same cycle count.
            sums.merge(factorId, breakdown.factor(factorId), Double::sum);
        }
        // This count only covers cycles passed here, which can be fewer than those passed to
        // addCycle, so averages use their own denominator.
        factorCyclesBySkill.merge(skillId, 1, Integer::sum);
    }

    boolean isEmpty() { return baseSumBySkill.isEmpty(); }

    @Nonnull
    Set<String> skillIds() { return baseSumBySkill.keySet(); }

    double base(@Nonnull String skillId) { return baseSumBySkill.getOrDefault(skillId, 0.0); }

    long awarded(@Nonnull String skillId) { return awardedSumBySkill.getOrDefault(skillId, 0L); }

    double scale(@Nonnull String skillId) {
        // A skill with no recorded scale reports 1.0, which the enricher treats as neutral and
        // hides.
        return lastScaleBySkill.getOrDefault(skillId, 1.0);
    }

    /**
     * Per-factor average across the skill's recorded cycles. Returns an empty map when no cycle
     * factors were recorded for the skill.
     */
    @Nonnull
    Map<String, Double> factorAverages(@Nonnull String skillId) {
        Map<String, Double> sums = factorSumBySkill.get(skillId);
        Integer cycles = factorCyclesBySkill.get(skillId);
        if (sums == null || cycles == null || cycles == 0) return Map.of();
        Map<String, Double> out = new LinkedHashMap<>();
        for (Map.Entry<String, Double> e : sums.entrySet()) {
            // Example: factor sums of 3.0 over 2 cycles average to 1.5.
            out.put(e.getKey(), e.getValue() / cycles);
        }
        return out;
    }
}
