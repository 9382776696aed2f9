/*
 * Awards skill XP to players and keeps each skill's level and three derived levels mirrored into
 * stats. A trigger identifier is matched against every eligible skill's XP map, where the longest
 * matching pattern wins; its XP is scaled and passed to the award pipeline. That pipeline applies
 * class, world, bonus, boost and rested factors, carries fractional XP between awards, clamps to
 * the level cap, and then drives progress events, HUD gauges, notifications and level-up handling.
 * Two static config-change flags and a shared set of player hashes make each player's rewards
 * revalidated once after a change, by whichever of the ready hook or the trigger path reaches that
 * player first.
 */
package com.eltavan.mmoskilltree.skill;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.stats.StatChannelAudit;
import com.eltavan.common.stats.StatMirror;
import com.eltavan.common.ui.hud.panel.HudPanels;
import com.eltavan.common.ui.toast.ToastKind;
import com.eltavan.common.ui.toast.ToastLine;
import com.eltavan.common.ui.toast.ToastSpec;
import com.eltavan.common.ui.toast.ToastablePage;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.ability.modifier.AbilityChannels;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.api.events.PlayerGainXpEvent;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.commandreward.CommandRewardService;
import com.eltavan.mmoskilltree.commandreward.LevelRewards;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.content.gate.CombatLevel;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.FeedbackContext;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;
import com.eltavan.mmoskilltree.feedback.FeedbackService;
import com.eltavan.mmoskilltree.feedback.MmoNotify;
import com.eltavan.mmoskilltree.feedback.NotificationCategory;
import com.eltavan.mmoskilltree.feedback.NotificationThrottle;
import com.eltavan.mmoskilltree.feedback.RewardSoundUtil;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.integration.stations.RpgStationsBridge;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.reward.MmoStats;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.MmoPlaceholders;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldRules;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SkillService {
    /**
     * Pending flag for a general config change. While it or the skill-tree flag is set, each
     * player gets their rewards revalidated once.
     */
    private static volatile boolean configChanged = false;
    private static volatile boolean skillTreeConfigChanged = false;

    /**
     * Hash codes of PlayerRefs already revalidated since the last change. The ready hook and the
     * trigger path both add to this one set, so only the first of them to reach a player does the
     * work.
     */
    private static final Set<Integer> validatedPlayers = ConcurrentHashMap.newKeySet();

    /**
     * Setting the flag to true empties the set so every player is revalidated again. Setting it to
     * false leaves the set untouched.
     */
    public static void setConfigChanged(boolean changed) {
        configChanged = changed;
        if (changed) {
            validatedPlayers.clear();
        }
    }

    /**
     * Same once-per-player reset as the general flag. In processTrigger this flag also causes stat
     * rewards to be reapplied.
     */
    public static void setSkillTreeConfigChanged(boolean changed) {
        skillTreeConfigChanged = changed;
        if (changed) {
            validatedPlayers.clear();
        }
    }

    /**
     * Runs with a player's skill component when the player is ready. Levels are mirrored and
     * ability state is reconciled on every call. Reward revalidation happens only while a change
     * flag is pending and only for a player not yet in the shared set. Unlike processTrigger, this
     * path never reapplies stat rewards.
     */
    public static void validateOnReady(Store<EntityStore> store, Ref<EntityStore> ref, SkillComponent skills) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        mirrorAllLevelsByName(store, ref, skills);

        // The flag is static, so compareAndSet lets exactly one caller per process run the stat
        // channel audit, even under concurrent ready calls.
        if (statChannelAuditDone.compareAndSet(false, true)) {
            StatChannelAudit.audit(buildExpectedStatChannelIds());
        }

        SkillTreeService.reconcileAbilityState(skills);

        // With no pending change the player is not added to the set, so a later change still
        // reaches them.
        if (!configChanged && !skillTreeConfigChanged) {
            return;
        }

        if (playerRef == null) {
            return;
        }

        int playerHash = playerRef.hashCode();
        // add returns false when the hash is already present, which is what limits revalidation to
        // once per player per change.
        if (!validatedPlayers.add(playerHash)) {
            return;
        }

        if (configChanged || skillTreeConfigChanged) {
            int revokedCount = SkillTreeService.validateAllRewards(store, ref, skills);
            if (revokedCount > 0) {
                SafeLog.info("Player " + playerRef.getUsername() + " had " + revokedCount + " reward(s) revoked on ready (config changed)");
            }
        }
    }

    /**
     * Mirrors one skill's level. A listable skill gets its level stat set, and any other skill has
     * that stat removed. An empty id returns before anything is written, including the derived
     * levels.
     */
    public static void mirrorSkillLevelByName(Store<EntityStore> store, Ref<EntityStore> ref,
                                             @Nonnull SkillComponent skills, @Nonnull String skillId, int level) {
        if (skillId.isEmpty()) {
            return;
        }
        if (SkillRegistry.getInstance().isListableSkill(skillId)) {
            StatMirror.set(store, ref, MmoStats.levelStatId(skillId), "mmoskilltree:level", level);
        } else {
            StatMirror.remove(store, ref, MmoStats.levelStatId(skillId), "mmoskilltree:level");
        }
        // A change to one skill can move combat, total or highest level, so all three derived
        // stats are rewritten after each single-skill update.
        mirrorDerivedLevels(store, ref, skills);
    }

    /**
     * Derived stats are written under the same "mmoskilltree:level" source key as the per-skill
     * level stats.
     */
    private static void mirrorDerivedLevels(Store<EntityStore> store, Ref<EntityStore> ref,
                                            @Nonnull SkillComponent skills) {
        StatMirror.set(store, ref, "MMO_CombatLevel",
            "mmoskilltree:level", CombatLevel.max(skills));
        StatMirror.set(store, ref, "MMO_TotalLevel",
            "mmoskilltree:level", skills.getSummedTotalLevel());
        StatMirror.set(store, ref, "MMO_HighestSkillLevel",
            "mmoskilltree:level", skills.getHighestSkillLevel());
    }

    /**
     * Full resync over every registered skill. Null or empty ids are skipped, and the derived
     * levels are written once at the end.
     */
    public static void mirrorAllLevelsByName(Store<EntityStore> store, Ref<EntityStore> ref,
                                            @Nonnull SkillComponent skills) {
        SkillRegistry registry = SkillRegistry.getInstance();
        for (String skillId : registry.allSkillIds()) {
            if (skillId == null || skillId.isEmpty()) {
                continue;
            }
            if (registry.isListableSkill(skillId)) {
                StatMirror.set(store, ref, MmoStats.levelStatId(skillId),
                    "mmoskilltree:level", skills.getLevelByName(skillId));
            } else {
                StatMirror.remove(store, ref, MmoStats.levelStatId(skillId),
                    "mmoskilltree:level");
            }
        }
        mirrorDerivedLevels(store, ref, skills);
    }

    private static final AtomicBoolean statChannelAuditDone = new AtomicBoolean(false);

    /**
     * Collects every stat id this plugin expects: writer stats, four fixed ids, per-school bonus,
     * flat and resist ids, ability channels, twelve ids per skill and two per mastery damage
     * ability. Only the school ids are checked with contains before they are added. The list feeds
     * the one-time StatChannelAudit.
     */
    @Nonnull
    static List<String> buildExpectedStatChannelIds() {
        List<String> ids = new ArrayList<>(MmoStats.WRITER_STATS);
        ids.add("MMO_CritMultiplier");
        ids.add("MMO_CombatLevel");
        ids.add("MMO_TotalLevel");
        ids.add("MMO_HighestSkillLevel");
        for (String school : DamageSchools.SCHOOL_IDS) {
            for (String id : DamageSchools.bonusStatIds(school)) {
                if (!ids.contains(id)) ids.add(id);
            }
            for (String id : DamageSchools.bonusFlatStatIds(school)) {
                if (!ids.contains(id)) ids.add(id);
            }
            for (String id : DamageSchools.resistStatIds(school)) {
                if (!ids.contains(id)) ids.add(id);
            }
        }
        ids.addAll(AbilityChannels.ALL);
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            if (skillId == null || skillId.isEmpty()) {
                continue;
            }
            // The level stat id added here is the same one written by mirrorAllLevelsByName.
            ids.add(MmoStats.damageStatId(skillId));
            ids.add(MmoStats.damageFlatStatId(skillId));
            ids.add(MmoStats.critChanceStatId(skillId));
            ids.add(MmoStats.critMultiplierStatId(skillId));
            ids.add(MmoStats.lifestealStatId(skillId));
            ids.add(MmoStats.lifestealFlatStatId(skillId));
            ids.add(MmoStats.comboDamageStatId(skillId));
            ids.add(MmoStats.comboDamageFlatStatId(skillId));
            ids.add(MmoStats.luckStatId(skillId));
            ids.add(MmoStats.bonusXpStatId(skillId));
            ids.add(MmoStats.cooldownReductionStatId(skillId));
            ids.add(MmoStats.levelStatId(skillId));
        }
        for (String abilityId
                : MasteryService.damageChannelAbilityIds(MasteryConfig.getInstance().getTracks())) {
            ids.add(MmoStats.abilityDamageStatId(abilityId));
            ids.add(MmoStats.abilityDamageFlatStatId(abilityId));
        }
        return ids;
    }

    /**
     * xpAwarded holds the scaled XP requested from the pipeline, not the amount actually granted
     * after multipliers and the level cap.
     */
    public static class TriggerResult {
        public final String skillId;
        public final SkillComponent skills;
        public final double xpAwarded;

        public TriggerResult(String skillId, SkillComponent skills, double xpAwarded) {
            this.skillId = skillId;
            this.skills = skills;
            this.xpAwarded = xpAwarded;
        }
    }

    public static final class TriggerMatch {
        public final String skillId;
        public final double xp;
        public TriggerMatch(String skillId, double xp) {
            this.skillId = skillId;
            this.xp = xp;
        }
    }

    /**
     * Considers only skills that have this trigger type, are not disabled built-ins and are
     * available. Every XP-map pattern contained in the identifier is a candidate, and the longest
     * one across all skills wins. For example, with identifier "Ore_Iron_Stone", pattern "Ore"
     * (skill A, 5 XP) and "Ore_Iron" (skill B, 12 XP), the result is B with 12. Returns null when
     * no pattern matches.
     */
    public static TriggerMatch bestTriggerMatch(String identifier, TriggerType triggerType) {
        XpMapsConfig xpMapsConfig = XpMapsConfig.getInstance();
        SkillRegistry registry = SkillRegistry.getInstance();
        CustomSkillsConfig customSkillsConfig = CustomSkillsConfig.getInstance();

        String bestSkillId = null;
        String bestPattern = null;
        double bestXp = 0;

        // Because a replacement needs a strictly longer pattern, ties keep the first match found,
        // so the iteration order of allSkillIds decides them.
        for (String skillId : registry.allSkillIds()) {
            if (!registry.hasTrigger(skillId, triggerType)) {
                continue;
            }
            if (customSkillsConfig.isBuiltinDisabled(skillId)) {
                continue;
            }
            if (!registry.isSkillAvailable(skillId)) {
                continue;
            }

            Map<String, Double> xpMap = xpMapsConfig.getXpMapByName(skillId);
            for (Map.Entry<String, Double> entry : xpMap.entrySet()) {
                String pattern = entry.getKey();
                // Matching is a plain substring test, so any pattern, including a short one,
                // matches wherever it appears inside the identifier.
                if (identifier.contains(pattern)) {
                    if (bestPattern == null || pattern.length() > bestPattern.length()) {
                        bestSkillId = skillId;
                        bestPattern = pattern;
                        bestXp = entry.getValue();
                    }
                }
            }
        }
        return bestSkillId == null ? null : new TriggerMatch(bestSkillId, bestXp);
    }

    /**
     * Convenience overload with scale 1.0, so the map XP is passed on unchanged.
     */
    public static TriggerResult processTrigger(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
                                              Ref<EntityStore> ref, String identifier, TriggerType triggerType) {
        return processTrigger(store, commandBuffer, ref, identifier, triggerType, 1.0);
    }

    /**
     * Order of steps: creative check, get or create the skill component, pending once-per-player
     * revalidation, best match, permission check, scaling, then the award. Returns null whenever
     * nothing is awarded.
     */
    public static TriggerResult processTrigger(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer,
                                              Ref<EntityStore> ref, String identifier, TriggerType triggerType,
                                              double scale) {
        PlayerRef playerRef;

        // The creative check applies only when the config option is on. An entity without a Player
        // component is not blocked here.
        if (SkillConfig.getInstance().isDisableXpInCreative()) {
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player != null && player.getGameMode() == GameMode.Creative) {
                return null;
            }
        }

        // initializeDebugXp is passed as the initializer, so only a newly created component
        // receives debug starting XP.
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players().getOrCreateComponent(store, commandBuffer, ref, SkillService::initializeDebugXp);

        // Same revalidation as validateOnReady, but a skill-tree change also reapplies stat
        // rewards here. A player already added to the set by validateOnReady skips this whole
        // block, including the reapply.
        if (configChanged || skillTreeConfigChanged) {
            playerRef = PlayerAccess.playerRef(store, ref);
            if (playerRef != null) {
                int playerHash = playerRef.hashCode();
                if (validatedPlayers.add(playerHash)) {
                    if (configChanged || skillTreeConfigChanged) {
                        int revokedCount = SkillTreeService.validateAllRewards(store, ref, skills);
                        if (revokedCount > 0) {
                            SafeLog.info("Player " + playerRef.getUsername() + " had " + revokedCount + " reward(s) revoked (config changed while offline)");
                        }
                    }

                    if (skillTreeConfigChanged) {
                        int reappliedCount = SkillTreeService.reapplyStatRewards(store, ref, skills);
                        if (reappliedCount > 0) {
                            SafeLog.info("Player " + playerRef.getUsername() + " had " + reappliedCount + " stat reward(s) reapplied (skill tree config changed)");
                        }
                    }
                }
            }
        }

        TriggerMatch match = bestTriggerMatch(identifier, triggerType);
        String bestSkillId = match != null ? match.skillId : null;
        double bestXp = match != null ? match.xp : 0;

        // A match whose map XP is zero or negative awards nothing.
        if (bestXp > 0 && bestSkillId != null) {
            Player player = store.getComponent(ref, Player.getComponentType());
            // The permission check is skipped when there is no Player component.
            if (player != null && !PermissionUtil.canGainSkillXpByName(player, bestSkillId)) {
                return null;
            }
            // For example, 12 map XP at scale 0.5 gives 6. A scale of zero or below returns null.
            double scaledXp = bestXp * scale;
            if (scaledXp <= 0) {
                return null;    // nothing to award
            }
            // The pipeline's granted amount is discarded here; the result reports scaledXp.
            addXpByName(store, ref, skills, bestSkillId, scaledXp);
            return new TriggerResult(bestSkillId, skills, scaledXp);
        }

        return null;
    }

    public static void addXpByName(Store<EntityStore> store, Ref<EntityStore> ref,
                                   SkillComponent skills, String skillId, double amount) {
        awardXpByName(store, ref, skills, skillId, amount);
    }

    /**
     * Returns the whole XP actually added after every factor and the cap; 0 when blocked or
     * capped.
     */
    public static long awardXpByName(Store<EntityStore> store, Ref<EntityStore> ref,
                                     SkillComponent skills, String skillId, double amount) {
        return awardXpBreakdownByName(store, ref, skills, skillId, amount).getGranted();
    }

    /**
     * Core award pipeline. Factors are recorded in order: class, world, bonus, boost, rested. An
     * early return records only the factors reached so far. A disabled or unavailable skill
     * returns 0 with no factors at all.
     */
    @Nonnull
    public static XpAwardBreakdown awardXpBreakdownByName(Store<EntityStore> store, Ref<EntityStore> ref,
                                                          SkillComponent skills, String skillId, double amount) {
        double asked = amount;
        List<XpAwardBreakdown.Factor> factors = new ArrayList<>(6);

        if (CustomSkillsConfig.getInstance().isBuiltinDisabled(skillId)) {
            return XpAwardBreakdown.of(skillId, asked, 0L, factors);
        }
        if (!SkillRegistry.getInstance().isSkillAvailable(skillId)) {
            return XpAwardBreakdown.of(skillId, asked, 0L, factors);
        }
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);

        // A class multiplier of zero or below blocks the skill. Its factor is recorded before the
        // return, so the breakdown shows why.
        double classMult = ClassService.getInstance().getXpMultiplier(skills, skillId);
        factors.add(new XpAwardBreakdown.Factor("class", classMult));
        if (classMult <= 0) {
            return XpAwardBreakdown.of(skillId, asked, 0L, factors);
        }
        if (classMult != 1.0) {
            amount *= classMult;
        }

        WorldRules worldRules = WorldScope.rulesFor(store);
        // A disabled skill or XP disabled in this world is recorded as a world factor of 0.
        if (worldRules.isSkillDisabled(skillId) || worldRules.xpDisabled()) {
            factors.add(new XpAwardBreakdown.Factor("world", 0.0));
            return XpAwardBreakdown.of(skillId, asked, 0L, factors);
        }
        {
            double worldMult = worldRules.xpMultiplier();
            factors.add(new XpAwardBreakdown.Factor("world", worldMult));
            if (worldMult != 1.0) {
                amount *= worldMult;
            }
            // Captured before the award; later used to detect a first gain and a level-up.
            long xpBefore = skills.getXpByName(skillId);
            int levelBefore = skills.getLevelByName(skillId);

            String username = playerRef != null ? playerRef.getUsername() : null;
            double bonusMultiplier =
                SkillTreeService.resolveBonusXpMultiplier(store, ref, skills, skillId);
            double boostMultiplier = XpBoostService.getInstance()
                .getTotalMultiplierByName(skills, username, skillId);
            // Bonus and boost combine additively: only the boost's excess over 1 is added. For
            // example, bonus 1.2 and boost 1.5 give 1.7, not 1.8. boostFactor is 1.7 / 1.2 ≈
            // 1.4167, so bonus × boostFactor reproduces the total in the breakdown. When bonus is
            // 0, the total itself is recorded.
            double totalMultiplier = bonusMultiplier + (boostMultiplier - 1.0);
            double boostFactor = bonusMultiplier != 0.0
                ? totalMultiplier / bonusMultiplier : totalMultiplier;
            factors.add(new XpAwardBreakdown.Factor("bonus", bonusMultiplier));
            factors.add(new XpAwardBreakdown.Factor("boost", boostFactor));
            double exactXp = amount * totalMultiplier;

            SkillConfig sc = SkillConfig.getInstance();
            double restedFactor = 1.0;
            // Rested XP is skipped when the mode is "off" (case-insensitive) or there is nothing
            // to boost. The extra XP is capped both by exactXp × (multiplier − 1) and by the pool.
            // For example, exactXp 10, multiplier 2.0 and pool 4 give a bonus of 4, exactXp 14,
            // factor 1.4 and an empty pool. A multiplier at or below 1 yields no bonus.
            if (!"off".equalsIgnoreCase(sc.getRestedXpMode()) && exactXp > 0) {
                long pool = skills.getRestedXpByName(skillId);
                if (pool > 0) {
                    double bonusFactor = Math.max(0.0, sc.getRestedXpMultiplier() - 1.0);
                    double maxBonus = exactXp * bonusFactor;
                    double bonus = Math.min(pool, maxBonus);
                    if (bonus > 0) {
                        restedFactor = (exactXp + bonus) / exactXp;
                        exactXp += bonus;
                        // The pool is charged the bonus rounded up, so a 2.5 bonus consumes 3.
                        long deducted = (long) Math.ceil(bonus);
                        skills.setRestedXpByName(skillId, Math.max(0, pool - deducted));
                    }
                }
            }
            factors.add(new XpAwardBreakdown.Factor("rested", restedFactor));

            // Fractional carry: the stored remainder is added, the whole part is granted and the
            // new remainder is stored. For example, 0.6 stored plus 2.7 gives 3.3, so 3 is granted
            // and 0.3 is kept.
            double accumulated = skills.getFractionalXpByName(skillId) + exactXp;
            long adjustedAmount = (long) accumulated;
            double remainder = accumulated - adjustedAmount;
            skills.setFractionalXpByName(skillId, remainder);

            // The effective cap combines the configured max level with permission-based caps;
            // maxXp is the total XP for that level.
            int configMax = CustomSkillsConfig.getInstance().getMaxLevel(skillId);
            Player capPlayer = store.getComponent(ref, Player.getComponentType());
            int maxLevel = PermissionUtil.getEffectiveLevelCap(
                capPlayer, playerRef != null ? playerRef.getUsername() : null, skillId, configMax);
            long maxXp = SkillComponent.getXpForLevel(maxLevel);
            long currentXp = skills.getXpByName(skillId);

            // A skill already at the cap grants 0 and drops the remainder, so no events, gauges or
            // notifications follow.
            if (currentXp >= maxXp) {
                skills.setFractionalXpByName(skillId, 0);
                return XpAwardBreakdown.of(skillId, asked, 0L, factors);
            }

            // Clamp to the cap. For example, current 990, max 1000 and an award of 25 grant 10.
            // The remainder is cleared so partial XP does not build up past the cap.
            if (currentXp + adjustedAmount > maxXp) {
                adjustedAmount = maxXp - currentXp;
                skills.setFractionalXpByName(skillId, 0);
            }

            // Runs even when adjustedAmount is 0, for example when only 0.4 has accumulated. The
            // steps below still run with a zero gain.
            skills.addByName(skillId, adjustedAmount);

            // GAIN_XP progress fires only for positive grants. Any failure is logged and swallowed
            // so the award still completes.
            if (adjustedAmount > 0) {
                try {
                    ProgressEvents.fire(store, null, ref, ObjectiveType.GAIN_XP, skillId, null, adjustedAmount);
                } catch (Throwable t) {
                    SafeLog.warn("ProgressEvents GAIN_XP dispatch failed: " + t.getMessage());
                }
            }

            int levelAfter = skills.getLevelByName(skillId);

            // Flags the SKILLS domain of this player's data as changed after every award that
            // reaches this point.
            MMOSkillTreePlugin.getInstance().players().markDirty(playerRef, PlayerDataDomain.SKILLS);
            if (playerRef != null && playerRef.getUuid() != null) {
                // Gauges are published immediately on a level-up and otherwise only when
                // publishIfDue allows.
                if (levelAfter > levelBefore) {
                    SkillGauges.publish(playerRef.getUuid(), username, skills);
                } else {
                    SkillGauges.publishIfDue(playerRef.getUuid(), username, skills);
                }
            }

            PacketHandler packetHandler = playerRef != null ? playerRef.getPacketHandler() : null;
            String iconPath = SkillRegistry.getInstance().getIconPath(skillId);

            // On a player's first XP in a skill, a one-time introduction notification is shown.
            // A first award that crosses a level is handled as a level-up, as on the ordinary path.
            if (xpBefore == 0) {
                // The introduction notification needs a packet handler, so it is skipped when no
                // PlayerRef is found.
                if (packetHandler != null) {
                    Message firstGainMessage = SkillDisplayUtil.getFirstSkillGainMessageByName(skillId, skills);
                    Message hintMessage = SkillDisplayUtil.getFirstSkillHintMessage(skills);
                    NotificationUtil.sendNotification(packetHandler, firstGainMessage, hintMessage, iconPath);
                }

                // shouldShowXpGain decides whether this gain is large enough to show on the HUD.
                if (skills.shouldShowXpGain(adjustedAmount)) {
                    notifyXpGain(playerRef, skills, skillId, adjustedAmount, levelAfter > levelBefore);
                }

                if (levelAfter > levelBefore) {
                    handleLevelUpByName(store, ref, skills, skillId, levelAfter);
                }

                // Milestones are checked after level-up handling, the same order as on the
                // ordinary path below.
                SkillTreeService.checkMilestonesByName(playerRef, skills, skillId);
                // The event's base amount is the XP after class and world multipliers but before
                // bonus, boost and rested; xpAfter is derived rather than read back.
                fireGainEvent(playerRef, skillId, amount, adjustedAmount, xpBefore, xpBefore + adjustedAmount,
                    levelBefore, levelAfter);
                return XpAwardBreakdown.of(skillId, asked, adjustedAmount, factors);
            }

            // Ordinary path: XP HUD, level-up handling, milestones, then the gain event.
            if (skills.shouldShowXpGain(adjustedAmount)) {
                notifyXpGain(playerRef, skills, skillId, adjustedAmount, levelAfter > levelBefore);
            }

            if (levelAfter > levelBefore) {
                handleLevelUpByName(store, ref, skills, skillId, levelAfter);
            }

            SkillTreeService.checkMilestonesByName(playerRef, skills, skillId);
            fireGainEvent(playerRef, skillId, amount, adjustedAmount, xpBefore, xpBefore + adjustedAmount,
                levelBefore, levelAfter);
            return XpAwardBreakdown.of(skillId, asked, adjustedAmount, factors);
        }
    }

    /**
     * Overload that reports no level-up.
     */
    public static void notifyXpGain(@Nullable PlayerRef playerRef,
                                    @Nonnull SkillComponent skills,
                                    @Nonnull String skillId,
                                    long xpToShow) {
        notifyXpGain(playerRef, skills, skillId, xpToShow, false);
    }

    /**
     * Nothing is shown for a null player, a non-positive amount or a disabled XP_GAIN category. At
     * a working station the held display is passed to the panel; otherwise the full in-world
     * display is used.
     */
    public static void notifyXpGain(@Nullable PlayerRef playerRef,
                                    @Nonnull SkillComponent skills,
                                    @Nonnull String skillId,
                                    long xpToShow,
                                    boolean leveledUp) {
        if (playerRef == null || xpToShow <= 0) {
            return;
        }
        if (!skills.isNotifEnabled(NotificationCategory.XP_GAIN)) {
            return;
        }
        SkillHudBar.Move move = SkillHudBar.moveFor(skills, skillId, leveledUp);
        if (RpgStationsBridge.isWorkingStation(playerRef)) {
            HudPanels.moved(playerRef, move.row(), xpToShow, move.reading(), move.display().held());
        } else {
            HudPanels.movedInWorld(playerRef, move.row(), xpToShow, move.reading(), move.display());
        }
    }

    /**
     * Fires nothing without a PlayerRef. The double base amount is truncated toward zero by the
     * cast to long.
     */
    private static void fireGainEvent(@Nullable PlayerRef playerRef, String skillId, double baseAmount,
                                      long finalAmount, long xpBefore, long xpAfter,
                                      int levelBefore, int levelAfter) {
        if (playerRef == null) {
            return;
        }
        MMOSkillTreeAPI.fireXpEvent(new PlayerGainXpEvent(
            playerRef, skillId, (long) baseAmount, finalAmount, xpBefore, xpAfter, levelBefore, levelAfter));
    }

    /**
     * Receives the level reached after the award. Order: mirror level stats, play sound, emit
     * level-up feedback, notify and announce milestones when a PlayerRef exists, handle command
     * rewards, fire level progress, then recheck class advancements.
     */
    public static void handleLevelUpByName(Store<EntityStore> store, Ref<EntityStore> ref,
                                           SkillComponent skills, String skillId, int newLevel) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);

        skills.invalidatePowerLevel();

        // Rewrites this skill's level stat and the three derived level stats.
        mirrorSkillLevelByName(store, ref, skills, skillId, newLevel);

        RewardSoundUtil.playToPlayer(ref, store, "SFX_Workbench_Upgrade_Complete_Default", "LEVEL_UP");

        FeedbackService.emit(FeedbackEvent.LEVEL_UP,
            FeedbackContext.builder(store)
                .anchor(ref)
                .playerRef(playerRef)
                .skills(skills)
                .combatText(SkillDisplayUtil.combatTextLevelUp(skillId, newLevel, skills),
                    0f)
                .build());

        if (playerRef != null) {
            notifyLevelUpByName(playerRef, skills, skillId, newLevel);
            checkMilestoneAnnouncement(playerRef, skills, skillId, newLevel);
        }

        // Command rewards run only when that config is enabled. Auto-claim runs even without a
        // PlayerRef, but the availability notice needs one.
        if (CommandRewardsConfig.getInstance().isEnabled()) {
            CommandRewardService.checkAutoClaimRewardsByName(store, ref, skills, skillId, newLevel);
            if (playerRef != null) {
                checkAndNotifyItemRewardsByName(playerRef, skills, skillId, newLevel);
            }
        }

        ProgressEvents.fireLevel(store, null, ref, skills, skillId, newLevel);

        // A failure in the class advancement recheck is logged and swallowed so the rest of the
        // level-up is not aborted.
        try {
            ClassService cs = ClassService.getInstance();
            if (cs.isAvailable() && skills.hasClass()) {
                Player player = store.getComponent(ref, Player.getComponentType());
                GateSubject ctx =
                    cs.buildContext(store, ref, player, skills);
                cs.recheckAdvancements(store, ref, skills, ctx);
            }
        } catch (Throwable t) {
            SafeLog.warn("Class advancement recheck failed: " + t.getMessage());
        }
    }

    /**
     * Levels 2 and 3 get a tip as the second line. Other levels get a reward hint when a tree node
     * requires exactly that level, and no second line otherwise. If a toastable page is open, a
     * priority-2 toast replaces the notification.
     */
    public static void notifyLevelUpByName(PlayerRef playerRef, SkillComponent skills, String skillId, int newLevel) {
        Message levelUpMessage = SkillDisplayUtil.getLevelUpMessageByName(skillId, newLevel, skills);
        Message secondary = (newLevel == 2 || newLevel == 3)
            ? SkillDisplayUtil.getTipMessage(skills, "notify.tip_view_progress")
            : getRewardUnlockHint(skillId, newLevel);

        UUID viewer = playerRef.getUuid();
        if (viewer != null && ToastablePage.isShowing(viewer)) {
            ToastSpec toast = ToastSpec.of(ToastKind.REWARD, levelUpMessage)
                    .withIcon(SkillDisplayUtil.resolveSkillIconItemId(skillId))
                    .withPriority(2);
            if (secondary != null) {
                toast = toast.withLines(List.of(ToastLine.text(secondary)));
            }
            ToastablePage.showOnActive(viewer, toast);
            return;
        }

        NotificationUtil.sendNotification(
            playerRef.getPacketHandler(),
            levelUpMessage,
            secondary != null ? secondary : Message.raw(""),
            SkillDisplayUtil.resolveSkillIconItem(skillId)
        );
    }

    /**
     * When the debug starting level is above 0, every registered skill's XP is set to that level's
     * threshold. This runs only when a component is created.
     */
    private static void initializeDebugXp(SkillComponent skills) {
        int debugLevel = SkillConfig.getInstance().getDebugStartingLevel();
        if (debugLevel <= 0) {
            return;
        }
        long xpForLevel = SkillComponent.getXpForLevel(debugLevel);
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            skills.setXpByName(skillId, xpForLevel);
        }
    }

    /**
     * Announces at most one message per call, and only when the throttle allows. A claimable
     * reward for this skill and level takes precedence; otherwise total-level reward tiers are
     * checked.
     */
    private static void checkAndNotifyItemRewardsByName(PlayerRef playerRef, SkillComponent skills,
                                                        String skillId, int newLevel) {
        CommandRewardsConfig config = CommandRewardsConfig.getInstance();
        if (!NotificationThrottle.shouldAnnounceRewardsAvailable(playerRef)) {
            return;
        }

        if (hasClaimableDisplayableReward(skills, skillId,
            config.getRewardsForLevelByName(skillId, newLevel), newLevel)) {
            Message message = Msg.tr("notify.item_reward_available",
                    Messages.skillNameMsg(skillId), newLevel).color(Color.ORANGE);
            MmoNotify.send(skills, playerRef, NotificationCategory.ITEM_REWARD, message);
            return;
        }

        int totalLevel = skills.getSummedTotalLevel();
        LevelRewards totalRewards = config.getTotalLevelRewardsContainer();
        // Every tier the total level has reached is checked, not only newly reached ones. The
        // first tier with an unclaimed displayable reward triggers the message.
        for (int level : totalRewards.getLevels()) {
            if (totalLevel >= level && hasClaimableDisplayableReward(skills, "TOTAL",
                    totalRewards.getRewardsForLevel(level), level)) {
                Message message = Msg.tr("notify.item_reward_available_total", totalLevel).color(Color.ORANGE);
                MmoNotify.send(skills, playerRef, NotificationCategory.ITEM_REWARD, message);
                return;
            }
        }
    }

    /**
     * Index i is the reward's position in the full list, including non-displayable entries, so
     * claim lookups follow the config's order.
     */
    private static boolean hasClaimableDisplayableReward(SkillComponent skills, String skillKey,
                                                         List<CommandRewardEntry> rewards, int level) {
        for (int i = 0; i < rewards.size(); i++) {
            CommandRewardEntry reward = rewards.get(i);
            if (!CommandRewardService.isRewardDisplayable(reward)) {
                continue;
            }
            if (!CommandRewardService.isRewardClaimed(skills, skillKey, level, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Runs the configured command only when announcements are enabled and the new level is in the
     * milestone list. Placeholders are filled with the username, level, skill id and total level.
     */
    private static void checkMilestoneAnnouncement(PlayerRef playerRef, SkillComponent skills,
                                                   String skillId, int levelAfter) {
        SkillConfig config = SkillConfig.getInstance();
        if (!config.isMilestoneAnnouncementsEnabled()) {
            return;
        }
        List<Integer> milestoneLevels = config.getMilestoneAnnouncementLevels();
        if (!milestoneLevels.contains(levelAfter)) {
            return;
        }

        String commandTemplate = config.getMilestoneAnnouncementCommand();
        String username = playerRef.getUsername();
        int totalLevel = skills.getSummedTotalLevel();
        String command = MmoPlaceholders.skillCommand(
                commandTemplate, username, levelAfter, skillId, totalLevel);
        CommandRunner.run(command, null, SafeLog::warn);
    }

    /**
     * Returns the orange unlock hint if any tree node for the skill requires exactly this level,
     * and null otherwise.
     */
    private static Message getRewardUnlockHint(String skillId, int level) {
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);
        for (SkillTreeNode node : nodes) {
            if (node.getLevelRequired() == level) {
                return Msg.tr("notify.reward_unlocked",
                                Messages.skillNameMsg(skillId))
                        .color(Color.ORANGE);
            }
        }
        return null;
    }
}
