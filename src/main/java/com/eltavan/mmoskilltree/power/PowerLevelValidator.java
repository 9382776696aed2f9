package com.eltavan.mmoskilltree.power;

import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.asset.type.PowerLevelAsset;
import com.eltavan.mmoskilltree.config.PowerLevelConfig;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import static com.eltavan.mmoskilltree.power.PowerLevelSettings.PILLAR_ABILITIES;
import static com.eltavan.mmoskilltree.power.PowerLevelSettings.PILLAR_ACHIEVEMENTS;
import static com.eltavan.mmoskilltree.power.PowerLevelSettings.PILLAR_COMBAT;
import static com.eltavan.mmoskilltree.power.PowerLevelSettings.PILLAR_MASTERY;
import static com.eltavan.mmoskilltree.power.PowerLevelSettings.PILLAR_MAX_HEALTH;
import static com.eltavan.mmoskilltree.power.PowerLevelSettings.PILLAR_STAT_REWARDS;

/**
 * Config audit for the scalar power-level model: decides whether the mode weights and the pillar coefficients actually
 * move anyone's power, or are quietly inert.
 * <p>
 * {@link #validate(PowerLevelAsset, PowerLevelSettings, Map)} takes the loaded asset, the compiled settings and the
 * registered pillar roster as arguments and does not read {@link PowerLevelConfig} itself.
 *
 * @see PowerLevelService
 */
public final class PowerLevelValidator {

    static final String DOMAIN = "power_level";

    private PowerLevelValidator() {
    }

    /** Validate against the loaded asset and the live service. Never throws. */
    @Nonnull
    public static List<Finding> validate() {
        // Throwable is caught so that a missing singleton or a bad asset yields an empty result
        // instead of breaking the caller.
        try {
            PowerLevelService svc = PowerLevelService.getInstance();
            return validate(PowerLevelConfig.getInstance().effectiveAsset(), svc.getSettings(), svc.pillars());
        } catch (Throwable t) {
            SafeLog.warn("PowerLevel validation aborted: " + t.getMessage());
            return new ArrayList<>();
        }
    }

    @Nonnull
    public static List<Finding> validate(@Nullable PowerLevelAsset asset,
                                         @Nonnull PowerLevelSettings settings,
                                         @Nonnull Map<String, PowerLevelService.RegisteredPillar> pillars) {
        List<Finding> out = new ArrayList<>();
        // This is a live key view; it is only read here.
        Set<String> pillarIds = pillars.keySet();

        if (asset != null) {
            // A StatRewards factor key that names no StatKey contributes nothing.
            for (String key : asset.rawStatRewardFactors().keySet()) {
                if (!isStatKey(key)) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_STAT_FACTOR",
                            "StatRewards.Factors key '" + key + "' is not a known stat key (see StatSourceAggregator.StatKey); it contributes nothing", key));
                }
            }
            // A null factor value is skipped. Only a strictly negative value is flagged.
            for (Map.Entry<String, Double> e : asset.rawStatRewardFactors().entrySet()) {
                if (e.getValue() != null && e.getValue() < 0.0) {
                    out.add(Finding.warning(DOMAIN, "NEGATIVE_FACTOR",
                            "StatRewards.Factors '" + e.getKey() + "' is negative (" + e.getValue() + "); claimed rewards would SUBTRACT power", e.getKey()));
                }
            }
            // Every mode weight key, once normalized, must name a registered pillar.
            for (Map.Entry<String, Map<String, Double>> mode : asset.rawModeWeights().entrySet()) {
                for (String key : mode.getValue().keySet()) {
                    // Keys are compared after normalization, so an authored spelling that
                    // normalizes to a registered id passes.
                    String id = PowerLevelAsset.normalizePillarKey(key);
                    if (!pillarIds.contains(id)) {
                        out.add(Finding.warning(DOMAIN, "UNKNOWN_PILLAR_WEIGHT",
                                "Modes." + mode.getKey() + " weights '" + key + "' but no pillar '" + id
                                        + "' is registered (typo, or the providing mod is absent)", key));
                    }
                }
            }
        }

        // Stat-reward factors are not checked here; their negatives were already reported from the
        // raw asset above.
        checkNonNegative(out, "Pillars.Combat.Factor", settings.combatFactor());
        checkNonNegative(out, "Pillars.MaxHealth.Factor", settings.maxHealthFactor());
        checkNonNegative(out, "Pillars.Abilities.Factor", settings.abilitiesFactor());
        checkNonNegative(out, "Pillars.Mastery.Factor", settings.masteryFactor());
        checkNonNegative(out, "Pillars.Achievements.Factor", settings.achievementsFactor());

        // Bounds were swapped at construction, so equality is the only degenerate clamp left to
        // catch.
        if (settings.minPower() == settings.maxPower()) {
            out.add(Finding.warning(DOMAIN, "DEGENERATE_CLAMP",
                    "Clamp.MinPower equals Clamp.MaxPower (" + settings.minPower() + "); every player computes the same power", ""));
        }

        // With every resolved weight at 0, every player's power stays at the minimum.
        boolean anyWeighted = false;
        // The effective weight is used here, so a pillar the mode omits but that has a non-zero
        // registered default still counts as weighted.
        for (PowerLevelService.RegisteredPillar p : pillars.values()) {
            if (resolvedWeight(settings, p) != 0.0) {
                anyWeighted = true;
                break;
            }
        }
        if (!anyWeighted) {
            out.add(Finding.warning(DOMAIN, "MODE_WEIGHTS_NOTHING",
                    "Active mode " + settings.defaultMode() + " resolves every pillar to weight 0; every player's "
                            + "power is constant at MinPower (" + settings.minPower() + ")", ""));
        }

        // A pillar the active mode omits and that registers no default weight contributes nothing; an explicit
        // 0.0 in the mode marks it as switched off on purpose and silences this.
        for (PowerLevelService.RegisteredPillar p : pillars.values()) {
            // A null means the mode omits the pillar. An explicit 0.0 is non-null and therefore
            // does not trigger this warning.
            if (settings.weightOrNull(settings.defaultMode(), p.id()) == null && p.defaultWeight() == 0.0) {
                out.add(Finding.warning(DOMAIN, "OMITTED_PILLAR",
                        "Active mode " + settings.defaultMode() + " does not name pillar '" + p.id()
                                + "' and it registers no default weight, so it contributes nothing; weight it in the "
                                + "mode, or author 0.0 to switch it off on purpose", p.id()));
            }
        }

        // switched off: the coefficient has no effect because its weight is 0 in the ACTIVE mode
        inertIfSwitchedOff(out, settings, pillars, PILLAR_COMBAT, settings.combatFactor());
        inertIfSwitchedOff(out, settings, pillars, PILLAR_MAX_HEALTH, settings.maxHealthFactor());
        inertIfSwitchedOff(out, settings, pillars, PILLAR_ABILITIES, settings.abilitiesFactor());
        inertIfSwitchedOff(out, settings, pillars, PILLAR_MASTERY, settings.masteryFactor());
        inertIfSwitchedOff(out, settings, pillars, PILLAR_ACHIEVEMENTS, settings.achievementsFactor());
        // Absolute values are summed so that a negative-only factor set still counts as non-zero.
        // Example: {-2, 2} sums to 4, not 0.
        double statFactorSum = 0.0;
        for (Double f : settings.statRewardFactors().values()) {
            if (f != null) {
                statFactorSum += Math.abs(f);
            }
        }
        inertIfSwitchedOff(out, settings, pillars, PILLAR_STAT_REWARDS, statFactorSum);

        // double-count: claimed health rewards feed both the StatRewards term and the MaxHealth term, so name the overlap.
        PowerLevelService.RegisteredPillar maxHealth = pillars.get(PILLAR_MAX_HEALTH);
        // Every condition must hold: the pillar is registered and weighted, its factor is
        // positive, STAT_HEALTH has a positive factor, and stat rewards resolve to a non-zero
        // weight.
        if (maxHealth != null
                && resolvedWeight(settings, maxHealth) != 0.0
                && settings.maxHealthFactor() > 0.0
                && settings.statRewardFactor(StatSourceAggregator.StatKey.STAT_HEALTH) > 0.0
                && resolvedWeightOf(settings, pillars, PILLAR_STAT_REWARDS) != 0.0) {
            out.add(Finding.info(DOMAIN, "HEALTH_DOUBLE_COUNT",
                    "MaxHealth pillar is weighted while StatRewards also factors STAT_HEALTH: claimed health rewards "
                            + "count twice (as reward value and as live max HP); consider zeroing one of the two", ""));
        }
        return out;
    }

    /**
     * The <b>effective</b> weight: the configured weight when the active mode names the pillar, else the pillar's
     * registered default weight.
     */
    private static double resolvedWeight(@Nonnull PowerLevelSettings s, @Nonnull PowerLevelService.RegisteredPillar p) {
        Double configured = s.weightOrNull(s.defaultMode(), p.id());
        return configured != null ? configured : p.defaultWeight();
    }

    private static double resolvedWeightOf(@Nonnull PowerLevelSettings s,
                                           @Nonnull Map<String, PowerLevelService.RegisteredPillar> pillars,
                                           @Nonnull String id) {
        PowerLevelService.RegisteredPillar p = pillars.get(id);
        return p == null ? 0.0 : resolvedWeight(s, p);
    }

    private static void inertIfSwitchedOff(@Nonnull List<Finding> out, @Nonnull PowerLevelSettings s,
                                           @Nonnull Map<String, PowerLevelService.RegisteredPillar> pillars,
                                           @Nonnull String id, double factor) {
        // A zero or negative factor, or an unregistered pillar, leaves nothing dormant to report.
        if (factor <= 0.0 || !pillars.containsKey(id)) {
            return;
        }
        // Only an explicit zero counts as switched off; an omitted weight may still resolve to the pillar's default.
        Double weight = s.weightOrNull(s.defaultMode(), id);
        // A null weight is checked first so that unboxing never hits a null.
        if (weight != null && weight == 0.0) {
            out.add(Finding.info(DOMAIN, "INERT_PILLAR",
                    "Pillar '" + id + "' carries a non-zero factor but the active mode " + s.defaultMode()
                            + " switches it off with an explicit weight of 0.0 (its Factor is dormant)", id));
        }
    }

    private static void checkNonNegative(@Nonnull List<Finding> out, @Nonnull String label, double value) {
        if (value < 0.0) {
            out.add(Finding.warning(DOMAIN, "NEGATIVE_FACTOR", label + " is negative (" + value + ")", ""));
        }
    }

    private static boolean isStatKey(@Nonnull String key) {
        try {
            // Matching is trimmed and case-insensitive, so " stat_health " counts as a known key.
            StatSourceAggregator.StatKey.valueOf(key.trim().toUpperCase(Locale.ROOT));
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Nonnull
    public static String summarize(@Nonnull List<Finding> findings) {
        return ValidationReport.summarize(ContentAudit.labelOf(DOMAIN), findings);
    }

    public static int problemCount(@Nonnull List<Finding> findings) {
        return ValidationReport.problemCount(findings);
    }

    /** Run the domain and hand the findings to {@link ContentAudit} for logging. Never throws from validation. */
    public static void runAndLog() {
        ContentAudit.logDomain(DOMAIN, validate());
    }
}
