package com.eltavan.mmoskilltree.power;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.content.gate.CombatLevel;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.reward.StatCeilings;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The six built-in pillar providers. Each returns a pre-weighting contribution; the configured
 * pillar weight scales the result.
 */
public final class BuiltinPowerPillars {

    private BuiltinPowerPillars() {}

    // ===== combat =====

    /** Pre-weighting combat contribution: the best-of combat level scaled by the factor. */
    static double combatContribution(@Nonnull SkillComponent skills, @Nonnull PowerLevelSettings s) {
        // The weight is applied later in computeWith; this value is the contribution before
        // weighting.
        return CombatLevel.max(skills) * s.combatFactor();
    }

    @Nonnull
    static PowerPillarProvider combat() {
        return (store, ref, skills, s) -> combatContribution(skills, s);
    }

    // ===== statRewards =====

    /**
     * Pre-weighting stat-rewards contribution: each weighted stat summed tree-only across scopes
     * ({@link StatSourceAggregator#sumAllScopesTreeOnly}), clamped to its usable ceiling via
     * {@link StatCeilings#usable}, times its factor. Zero or missing factors are skipped.
     */
    static double statRewardsContribution(@Nonnull SkillComponent skills, @Nonnull PowerLevelSettings s) {
        double sum = 0;
        for (Map.Entry<StatSourceAggregator.StatKey, Double> e : s.statRewardFactors().entrySet()) {
            Double factor = e.getValue();
            // Skipping a zero or null factor also skips the scope aggregation work for that stat.
            if (factor == null || factor == 0.0) {
                continue;
            }
            double raw = StatSourceAggregator.sumAllScopesTreeOnly(skills, e.getKey());
            // The clamp is applied before the factor, so stat points above the ceiling add
            // nothing. For example, raw 150 with a ceiling of 100 and factor 0.5 gives 50.
            sum += StatCeilings.usable(e.getKey(), raw) * factor;
        }
        return sum;
    }

    @Nonnull
    static PowerPillarProvider statRewards() {
        return (store, ref, skills, s) -> statRewardsContribution(skills, s);
    }

    // ===== maxHealth =====

    /**
     * Pre-weighting max-HP contribution: the excess over the configured base health, relative to that
     * base, times the factor. A non-positive reading (the unknown-health sentinel, 0, or negative) or
     * a value at or below the base contributes 0.
     */
    static double maxHealthContribution(float maxHealth, @Nonnull PowerLevelSettings s) {
        // This catches the -1 sentinel before the subtraction, so an unknown reading can never
        // turn into a negative contribution.
        if (maxHealth <= 0f) {
            return 0.0;
        }
        double aboveBase = maxHealth - s.maxHealthBaseHealth();
        if (aboveBase <= 0.0) {
            return 0.0;
        }
        // With base 100, max HP 150 and factor 10, this gives (50 / 100) * 10 = 5. A base of zero
        // would already return at line 442 only for non-positive health, so a zero base is not
        // guarded here.
        return (aboveBase / s.maxHealthBaseHealth()) * s.maxHealthFactor();
    }

    /**
     * Read current max-HP via {@code getMaxStatByName(store, ref, "HEALTH")}. A missing store/ref, an
     * unknown reading, or a getter exception all yield the {@link PowerLevelCache#MAX_HEALTH_UNKNOWN}
     * sentinel, so the pillar degrades to no health contribution rather than aborting the computation.
     */
    static float liveMaxHealth(@Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        if (store == null || ref == null) {
            return PowerLevelCache.MAX_HEALTH_UNKNOWN;
        }
        try {
            float max = StatModifierUtil.getMaxStatByName(store, ref, "HEALTH");
            // A negative reading from the getter is turned into the sentinel, so a later cache
            // comparison never keys on a bogus value.
            return PowerLevelCache.isKnown(max) ? max : PowerLevelCache.MAX_HEALTH_UNKNOWN;
        } catch (Throwable t) {
            SafeLog.fine("maxHealth power pillar read failed: " + t.getMessage());
            return PowerLevelCache.MAX_HEALTH_UNKNOWN;
        }
    }

    @Nonnull
    static PowerPillarProvider maxHealth() {
        // liveMaxHealth is read again here, separately from getOrCompute, so the cached stamp and
        // this contribution can come from two different reads.
        return (store, ref, skills, s) -> maxHealthContribution(liveMaxHealth(store, ref), s);
    }

    // ===== abilities =====

    /** Pre-weighting abilities contribution: the count of unlocked abilities scaled by the factor. */
    static double abilitiesContribution(@Nonnull SkillComponent skills, @Nonnull PowerLevelSettings s) {
        // Only the size is counted, so every unlocked ability weighs the same.
        return skills.getUnlockedAbilities().size() * s.abilitiesFactor();
    }

    @Nonnull
    static PowerPillarProvider abilities() {
        return (store, ref, skills, s) -> abilitiesContribution(skills, s);
    }

    // ===== mastery =====

    /**
     * Total owned mastery nodes across all tracks &mdash; the sum of the purchased counts.
     * Null or non-positive counts contribute nothing.
     */
    static long totalOwnedMasteryNodes(@Nonnull SkillComponent skills) {
        long total = 0;
        for (ConcurrentHashMap<String, Long> track : skills.getPurchasedMasteryNodes().values()) {
            for (Long count : track.values()) {
                // Negative counts are dropped, not subtracted, so a corrupt entry cannot reduce
                // the total.
                if (count != null && count > 0) {
                    total += count;
                }
            }
        }
        return total;
    }

    /** Pre-weighting mastery contribution: owned nodes across all tracks times the factor. */
    static double masteryContribution(@Nonnull SkillComponent skills, @Nonnull PowerLevelSettings s) {
        return totalOwnedMasteryNodes(skills) * s.masteryFactor();
    }

    @Nonnull
    static PowerPillarProvider mastery() {
        return (store, ref, skills, s) -> masteryContribution(skills, s);
    }

    // ===== achievements =====

    /**
     * Pre-weighting achievements contribution: the number of known achievements whose status
     * ({@link ZigProgressComponent#achievementStatus}) is claimed, times the factor. A missing
     * component contributes 0.
     */
    static double achievementsContribution(@Nullable ZigProgressComponent comp, @Nonnull PowerLevelSettings s) {
        if (comp == null) {
            return 0.0;
        }
        long claimed = 0;
        for (String achievementId : comp.knownAchievementIds()) {
            if (comp.achievementStatus(achievementId).isClaimed()) {
                claimed++;
            }
        }
        return claimed * s.achievementsFactor();
    }

    @Nonnull
    static PowerPillarProvider achievements() {
        return (store, ref, skills, s) -> {
            // Without an entity there is no progress component to read, so this pillar contributes
            // nothing.
            if (store == null || ref == null) {
                return 0.0;
            }
            try {
                ZigProgressComponent comp = MMOSkillTreePlugin.getInstance().players()
                        .peekComponent(store, ref, ZigProgressComponent.TYPE);
                return achievementsContribution(comp, s);
            } catch (Throwable t) {
                SafeLog.fine("achievements power pillar read failed: " + t.getMessage());
                return 0.0;
            }
        };
    }
}
