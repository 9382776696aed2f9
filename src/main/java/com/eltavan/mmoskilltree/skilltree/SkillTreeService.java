package com.eltavan.mmoskilltree.skilltree;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.effect.resist.DamageResistReconciler;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.stats.StatMirror;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.damage.DamageSchools;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.MmoNotify;
import com.eltavan.mmoskilltree.feedback.NotificationCategory;
import com.eltavan.mmoskilltree.feedback.NotificationThrottle;
import com.eltavan.mmoskilltree.feedback.RewardSoundUtil;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.reward.MmoStats;
import com.eltavan.mmoskilltree.reward.RewardEffectContext;
import com.eltavan.mmoskilltree.reward.RewardEffectRegistry;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skill.CombatTarget;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stateless service for skill tree reward management.
 * Handles milestone checking, reward claiming, and active effect calculation.
 */
public class SkillTreeService {

    /** Multiplier converting an authored fraction to the percent written onto stat ids. */
    private static final double PCT = 100.0;

    // ===== Milestone Checking Methods =====

    /**
     * Check all skill tree nodes by skill name for unlocked milestones based on current level.
     * Adds pending rewards for any newly unlocked milestones.
     *
     * @param playerRef The player's PlayerRef for notifications
     * @param skills The player's skill component
     * @param skillId Skill ID to check (e.g., "strength")
     * @return List of newly unlocked tier indices
     */
    public static List<Integer> checkMilestonesByName(
            @Nullable PlayerRef playerRef,
            @Nonnull SkillComponent skills,
            @Nonnull String skillId
    ) {
        List<Integer> newlyUnlocked = new ArrayList<>();
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        int playerLevel = skills.getLevelByName(skillId);

        List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);

        // A node is added to pending once per tier. It is skipped if it is locked, already filled,
        // or already pending, so calling this again does not create duplicates or send another
        // notice.
        for (SkillTreeNode node : nodes) {
            if (node == null) continue;

            int tier = node.getTier();

            // Check if level requirement is met
            if (!node.isUnlocked(playerLevel)) continue;

            // Check if already fully claimed
            int claimedCount = skills.getClaimedCountByName(skillId, tier);
            int requiredCount = node.getChoicesRequired();

            // Tiers that need several choices stay eligible until the claimed count reaches
            // choicesRequired.
            if (claimedCount >= requiredCount) continue;

            // Check if already pending
            if (skills.hasPendingRewardByName(skillId, tier)) continue;

            // Add to pending list
            skills.addPendingRewardByName(skillId, tier);
            newlyUnlocked.add(tier);
        }

        if (!newlyUnlocked.isEmpty()) {
            notifyNewRewards(playerRef, skills, skillId, newlyUnlocked);
        }

        return newlyUnlocked;
    }

    /**
     * Claim a reward for a skill by skill name.
     *
     * @param store The entity store
     * @param ref The player's reference
     * @param skills The player's skill component
     * @param skillId Skill ID
     * @param tier The tier to claim from
     * @param rewardId The ID of the reward to claim
     * @return The claimed reward, or null if failed
     */
    @Nullable
    public static SkillReward claimRewardByName(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull SkillComponent skills,
            @Nonnull String skillId,
            int tier,
            @Nonnull String rewardId
    ) {
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        SkillTreeNode node = config.getNodeByName(skillId, tier);

        if (node == null) {
            return null;
        }

        // Check level requirement
        int playerLevel = skills.getLevelByName(skillId);
        if (!node.isUnlocked(playerLevel)) {
            return null;
        }

        // Check choices remaining
        int claimedCount = skills.getClaimedCountByName(skillId, tier);
        int requiredCount = node.getChoicesRequired();

        if (claimedCount >= requiredCount) {
            return null;
        }

        // Check if already claimed this specific reward
        if (skills.hasClaimedSpecificRewardByName(skillId, tier, rewardId)) {
            return null;
        }

        // Get the specific reward
        SkillReward reward = node.getChoiceById(rewardId);
        if (reward == null) {
            return null;
        }

        // A reward forbidden by the player's class cannot be claimed.
        if (!ClassService.getInstance().isSkillRewardAllowed(skills, reward.getId())) {
            return null;
        }

        // Claim the reward
        boolean claimed = skills.claimRewardByName(skillId, tier, rewardId);
        if (!claimed) {
            return null;
        }

        // Apply the reward effect
        RewardEffectContext ctx = new RewardEffectContext(store, ref, skills, skillId);
        RewardEffectRegistry.getInstance().applyEffect(ctx, reward);

        // Play unlock sound to indicate reward was claimed
        RewardSoundUtil.playToPlayer(ref, store,
            "SFX_Memories_Unlock_Local", "SKILL_TREE_CLAIM");

        // Remove from pending if all slots are claimed
        int newClaimedCount = skills.getClaimedCountByName(skillId, tier);
        // A tier stays pending while it still has choices left to claim, and is removed only once
        // it is filled.
        if (newClaimedCount >= requiredCount) {
            List<Integer> pending = skills.getPendingRewardsByName(skillId);
            if (pending != null) {
                pending.remove(Integer.valueOf(tier));
            }
        }

        // Notify user
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);

        notifyRewardClaimedByName(playerRef, skills, skillId, reward);

        // Rebuild the derived stat substrate right away.
        rebuildAllStatSubstrate(store, ref, skills);

        // Explicit flush of the SKILLS data.
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(playerRef, PlayerDataDomain.SKILLS);

        return reward;
    }

    // ===== Active Reward Calculation Methods =====

    /**
     * Get all active rewards for a skill component as a map of type to total value.
     *
     * @param skills The player's skill component
     * @return Map of reward type to total value
     */
    @Nonnull
    public static Map<SkillRewardType, Double> getActiveRewards(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> activeRewards = new HashMap<>();

        forEachClaimedReward(skills, reward ->
            activeRewards.merge(reward.getType(), reward.getValue(), Double::sum));

        return activeRewards;
    }

    /**
     * Get the total bonus XP multiplier for a skill by skill name (1.0 = no bonus, 1.10 = 10% bonus).
     * Filters rewards to only include those that apply to the specified skill.
     *
     * @param skills The player's skill component
     * @param skillId Skill ID
     * @return The multiplier
     */
    public static double getBonusXpMultiplierByName(@Nonnull SkillComponent skills, @Nonnull String skillId) {
        return 1.0 + getFilteredRewardByName(skills, SkillRewardType.BONUS_XP, skillId);
    }

    /**
     * Get the total luck chance for a skill by skill name.
     * Filters rewards to only include those that apply to the specified skill.
     *
     * @param skills The player's skill component
     * @param skillId Skill ID
     * @return The chance (0.0-1.0, e.g., 0.05 = 5%)
     */
    public static double getLuckChanceByName(@Nonnull SkillComponent skills, @Nonnull String skillId) {
        return getFilteredRewardByName(skills, SkillRewardType.LUCK, skillId);
    }

    /**
     * Get total critical chance from all claimed rewards, regardless of combat target.
     *
     * @param skills The player's skill component
     * @return The total critical chance (0.0-1.0, e.g., 0.05 = 5%)
     */
    public static double getTotalCriticalChance(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.CRITICAL_CHANCE, 0.0);
    }

    /**
     * Get the bonus damage multiplier from active rewards.
     *
     * @param skills The player's skill component
     * @return The bonus multiplier (0.0-1.0, e.g., 0.10 = 10% more damage)
     */
    public static double getTotalDamageBonus(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.STAT_DAMAGE, 0.0);
    }

    /**
     * Get the bonus defense multiplier from active rewards.
     *
     * @param skills The player's skill component
     * @return The bonus multiplier (0.0-1.0, e.g., 0.10 = 10% more defense)
     */
    public static double getTotalDefenseBonus(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.STAT_DEFENSE, 0.0);
    }

    /**
     * Get the total fall damage reduction from active rewards.
     *
     * @param skills The player's skill component
     * @return The total reduction (0.0-1.0+, e.g., 0.15 = 15% reduction)
     */
    public static double getFallDamageReduction(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.FALL_DAMAGE_REDUCTION, 0.0);
    }

    /**
     * Get the total lifesteal from active rewards.
     * Lifesteal heals the player for a percentage of damage dealt.
     *
     * @param skills The player's skill component
     * @return The total lifesteal percentage (0.0-1.0, e.g., 0.10 = 10% lifesteal)
     */
    public static double getTotalLifesteal(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.LIFESTEAL, 0.0);
    }

    /**
     * Get the total health regeneration from active rewards.
     *
     * @param skills The player's skill component
     * @return The total HP per second from skill rewards
     */
    public static double getTotalHealthRegen(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.HEALTH_REGEN, 0.0);
    }

    /**
     * Get the total mana regeneration from active rewards.
     *
     * @param skills The player's skill component
     * @return The total mana per second from skill rewards
     */
    public static double getTotalManaRegen(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.MANA_REGEN, 0.0);
    }

    // ===== Combat Reward Calculation Methods =====

    /**
     * Get the total parry counterattack chance for a specific combat skill.
     * Filters rewards to only include those that apply to the given skill
     * (skill_tree source rewards targeting this skill OR "all" combat).
     *
     * @param skills The player's skill component
     * @param combatSkill The combat skill identifier
     * @return The total parry counterattack chance (0.0-1.0, e.g., 0.10 = 10% chance)
     */
    public static double getParryCounterattackForSkill(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        return getFilteredCombatReward(skills, SkillRewardType.PARRY_COUNTERATTACK, combatSkill);
    }

    /**
     * Get the total parry reflect damage percentage for a specific combat skill.
     * Filters rewards to only include those that apply to the given skill
     * (skill_tree source rewards targeting this skill OR "all" combat).
     *
     * @param skills The player's skill component
     * @param combatSkill The combat skill identifier
     * @return The total reflect percentage (0.0-1.0, e.g., 0.25 = 25% reflected)
     */
    public static double getParryReflectForSkill(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        return getFilteredCombatReward(skills, SkillRewardType.PARRY_REFLECT, combatSkill);
    }

    /**
     * Get the total parry stamina drain percentage for a specific combat skill.
     * Filters rewards to only include those that apply (skill_tree source rewards
     * targeting this skill OR "all" combat).
     *
     * @param skills The player's skill component
     * @param combatSkill The combat skill identifier
     * @return The total stamina drain percentage (0.0-1.0, e.g., 0.30 = 30% stamina drain)
     */
    public static double getParryStaminaDrainForSkill(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        return getFilteredCombatReward(skills, SkillRewardType.PARRY_STAMINA_DRAIN, combatSkill);
    }

    /**
     * Get the total parry stun damage percentage for a specific combat skill.
     * Filters rewards to only include those that apply (skill_tree source rewards
     * targeting this skill OR "all" combat).
     *
     * @param skills The player's skill component
     * @param combatSkill The combat skill identifier
     * @return The total stun damage percentage (0.0-1.0, e.g., 0.50 = 50% stun damage)
     */
    public static double getParryStunDamageForSkill(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        return getFilteredCombatReward(skills, SkillRewardType.PARRY_STUN_DAMAGE, combatSkill);
    }

    /**
     * Get the total STAT_DAMAGE bonus for a specific combat skill.
     * Filters rewards to only include those that apply (skill_tree source rewards
     * targeting this skill OR "all" combat).
     *
     * @param skills The player's skill component
     * @param combatSkill The combat skill identifier
     * @return The total damage bonus (0.0-1.0+, e.g., 0.20 = +20% damage)
     */
    static double legacyDamageBonusForSkill(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        return getFilteredCombatReward(skills, SkillRewardType.STAT_DAMAGE, combatSkill);
    }

    /**
     * Get the total CRITICAL_CHANCE for a specific combat skill.
     * Filters rewards to only include those that apply (skill_tree source rewards
     * targeting this skill OR "all" combat).
     *
     * @param skills The player's skill component
     * @param combatSkill The combat skill identifier
     * @return The total critical chance (0.0-1.0, e.g., 0.10 = 10% crit chance)
     */
    public static double getCriticalChanceForSkill(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        return getFilteredCombatReward(skills, SkillRewardType.CRITICAL_CHANCE, combatSkill);
    }

    /**
     * Get the total LIFESTEAL for a specific combat skill.
     * Filters rewards to only include those that apply (skill_tree source rewards
     * targeting this skill OR "all" combat).
     *
     * @param skills The player's skill component
     * @param combatSkill The combat skill identifier
     * @return The total lifesteal percentage (0.0-1.0, e.g., 0.08 = 8% lifesteal)
     */
    public static double getLifestealForSkill(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        return getFilteredCombatReward(skills, SkillRewardType.LIFESTEAL, combatSkill);
    }

    /**
     * Get the total COMBO_DAMAGE bonus for a specific skill.
     * Filters rewards to only include those that apply (skill_tree source rewards
     * targeting this skill OR "all" combat).
     *
     * @param skills The player's skill component
     * @param skillId The skill identifier
     * @return The total combo damage bonus (0.0-1.0, e.g., 0.15 = +15% finisher damage)
     */
    public static double getComboFinisherBonusForSkill(
            @Nonnull SkillComponent skills,
            @Nonnull String skillId
    ) {
        return getFilteredRewardByName(skills, SkillRewardType.COMBO_DAMAGE, skillId);
    }

    // ===== Defensive Counter =====

    /**
     * Get the summed DODGE_COUNTERATTACK chance for a dodged ability. Matches the ability filter
     * ({@code appliesToAbility}); no combat-skill filter is applied.
     *
     * @param skills The player's skill component
     * @param abilityId The dodged ability id, or null
     * @return The total counterattack chance for this ability (0.0-1.0)
     */
    public static double getDodgeCounterattackBonus(
            @Nonnull SkillComponent skills, @Nullable String abilityId
    ) {
        return sumFilteredRewards(skills, r ->
                r.getType() == SkillRewardType.DODGE_COUNTERATTACK && r.appliesToAbility(abilityId));
    }

    // ===== Flat Combat Reward Calculation Methods =====

    /**
     * Pure fold for flat damage: sum claimed rewards + class passives matching
     * FLAT_DAMAGE / combat skill / ability under the HP condition. No live-player read.
     */
    static double legacyFlatDamageBonus(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId,
            double selfHpPct,
            double targetHpPct
    ) {
        // Sums every FLAT_DAMAGE reward that passes the HP gate, including unconditional ones.
        // Adding this to the substrate read in resolveFlatDamage would count unconditional flat
        // damage twice.
        return sumFlatDamageRewards(skills, combatSkill, abilityId,
                r -> r.appliesAtHp(selfHpPct, targetHpPct));
    }

    /**
     * Sum FLAT_DAMAGE rewards that are conditional — on HP (at_hp) or on an ability (ability_id) —
     * matching the combat skill. Unconditional flat damage is written into {@code MMO_DamageFlat} by
     * {@link #rebuildStatSubstrate} and read via {@link #resolveFlatDamage}; this residual keeps the
     * two paths disjoint so flat damage is never counted twice.
     *
     * @param selfHpPct attacker current-HP%
     * @param targetHpPct victim current-HP%
     */
    public static double getFlatDamageResidual(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId,
            double selfHpPct,
            double targetHpPct
    ) {
        // Only conditional rewards are included, namely those with an HP constraint or an ability
        // filter. Unconditional ones are already in MMO_DamageFlat or the per-skill flat id.
        return sumFlatDamageRewards(skills, combatSkill, abilityId, r ->
                !unconditionalFlatDamage(r) && r.appliesAtHp(selfHpPct, targetHpPct));
    }

    /**
     * Flat damage from ability-filtered rewards without an HP condition, for the given ability.
     * Returns 0 when no ability id is given.
     */
    public static double getUnconditionalAbilityFlatDamage(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId
    ) {
        // An ability-filtered reward needs an ability id to match, so a null or empty id can match
        // nothing.
        if (abilityId == null || abilityId.isEmpty()) {
            return 0.0;
        }
        return sumFlatDamageRewards(skills, combatSkill, abilityId, r ->
                r.hasAbilityIdFilter()
                        && !r.hasHpConstraint());
    }

    /**
     * Sum FLAT_DAMAGE rewards (claimed skill rewards + class passives) matching the given combat skill
     * and ability under an extra caller-supplied gate.
     *
     * @param atHpGate per-reward predicate supplied by the caller
     */
    private static double sumFlatDamageRewards(
            @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill,
            @Nullable String abilityId,
            @Nonnull Predicate<SkillReward> atHpGate
    ) {
        // The single predicate is applied to claimed rewards and class passives alike, so both
        // sources filter identically.
        Predicate<SkillReward> flatDamageFilter = r ->
                r.getType() == SkillRewardType.FLAT_DAMAGE
                        && r.appliesToCombatSkill(combatSkill)
                        && r.appliesToAbility(abilityId)
                        && atHpGate.test(r);
        return sumFilteredRewards(skills, flatDamageFilter)
                + sumClassPassives(skills, flatDamageFilter);
    }

    /**
     * Get the total flat lifesteal from active rewards applicable to a specific combat skill.
     * Lifesteal heals the player by this fixed amount per hit.
     *
     * @param skills The player's skill component
     * @param combatSkill The combat skill identifier
     * @return The total flat lifesteal amount per hit applicable to this combat skill
     */
    public static double getFlatLifestealBonus(
        @Nonnull SkillComponent skills,
        @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill,
        double selfHpPct,
        double targetHpPct
    ) {
        double fromTree = sumFilteredRewards(skills,
                r -> r.getType() == SkillRewardType.FLAT_LIFESTEAL &&
                     r.appliesToCombatSkill(combatSkill) &&
                     r.appliesAtHp(selfHpPct, targetHpPct));
        return fromTree + sumClassPassives(skills,
                r -> r.getType() == SkillRewardType.FLAT_LIFESTEAL &&
                     r.appliesToCombatSkill(combatSkill) &&
                     r.appliesAtHp(selfHpPct, targetHpPct));
    }

    /**
     * Get the total flat combo finisher bonus from active rewards applicable to a specific skill/ability.
     * Adds a fixed damage amount per combo finisher hit.
     *
     * @param skills The player's skill component
     * @param skillId The skill identifier
     * @param abilityId The ability identifier used (required for proper filtering)
     * @return The total flat combo damage bonus per finisher hit
     */
    public static double getFlatComboFinisherBonus(
        @Nonnull SkillComponent skills,
        @Nonnull String skillId,
        @Nullable String abilityId,
        double selfHpPct,
        double targetHpPct
    ) {
        double fromTree = sumFilteredRewards(skills,
                r -> r.getType() == SkillRewardType.FLAT_COMBO_DAMAGE &&
                     r.appliesToCombatSkillByName(skillId) &&
                     r.appliesToAbility(abilityId) &&
                     r.appliesAtHp(selfHpPct, targetHpPct));
        return fromTree + sumClassPassives(skills,
                r -> r.getType() == SkillRewardType.FLAT_COMBO_DAMAGE &&
                     r.appliesToCombatSkillByName(skillId) &&
                     r.appliesToAbility(abilityId) &&
                     r.appliesAtHp(selfHpPct, targetHpPct));
    }

    /**
     * Sum the values of the player's class-passive combat rewards
     * ({@link ClassService#getPassiveCombatRewards}) matching a predicate — the same
     * filter-and-sum shape as {@link #sumFilteredRewards}.
     */
    private static double sumClassPassives(
            @Nonnull SkillComponent skills,
            @Nonnull Predicate<SkillReward> filter) {
        List<SkillReward> passives = ClassService.getInstance().getPassiveCombatRewards(skills);
        if (passives.isEmpty()) return 0.0;
        double sum = 0.0;
        for (SkillReward r : passives) {
            if (filter.test(r)) sum += r.getValue();
        }
        return sum;
    }

    /**
     * Backfill the unlocked-ability list from the claimed rewards a character already holds:
     * every claimed id that resolves in the {@link AbilityCatalog} and is not yet unlocked gets
     * unlocked. Idempotent.
     *
     * @return the number of ability IDs newly unlocked (0 when already in sync)
     */
    public static int backfillUnlockedAbilities(@Nonnull SkillComponent skills) {
        int count = 0;
        AbilityCatalog cfg = AbilityCatalog.getInstance();
        // Reads the raw stored claims, not the gated cache, so abilities can be restored even
        // though their gated rewards are currently hidden.
        for (Map.Entry<String, List<String>> entry : skills.claimedRewards.entrySet()) {
            for (String tierStr : entry.getValue()) {
                if (tierStr == null || tierStr.isEmpty()) continue;
                // Each stored value is a comma-joined list of reward ids
                for (String rewardId : tierStr.split(",")) {
                    if (rewardId != null && !rewardId.isEmpty() && cfg.getAbility(rewardId) != null
                            && !skills.hasUnlockedAbility(rewardId)) {
                        skills.unlockAbility(rewardId);
                        count++;
                    }
                }
            }
        }
        return count;
    }

    /**
     * Get the total cooldown reduction from active rewards for a specific ability.
     * Uses the rewards of the skill the ability is placed in; when the ability has no tree
     * placement, only global combat rewards count.
     *
     * @param skills The player's skill component
     * @param abilityId The ability identifier
     * @return The total cooldown reduction as a percentage (0.0-1.0, e.g., 0.20 = 20% reduction)
     */
    public static double getCooldownReductionForAbility(
            @Nonnull SkillComponent skills,
            @Nonnull String abilityId
    ) {
        AbilityPlacement placement = findAbilityPlacement(abilityId);
        if (placement != null) {
            return getFilteredRewardByName(
                    skills, SkillRewardType.COOLDOWN_REDUCTION, placement.skillId());
        }
        return sumFilteredRewards(skills, r ->
                r.getType() == SkillRewardType.COOLDOWN_REDUCTION && isGlobalCombatReward(r));
    }

    /**
     * Get the total effect duration bonus from active rewards.
     *
     * @param skills The player's skill component
     * @return The total duration bonus (0.0-1.0, e.g., 0.25 = +25% duration)
     */
    public static double getEffectDurationBonus(@Nonnull SkillComponent skills) {
        return getActiveRewards(skills).getOrDefault(SkillRewardType.EFFECT_DURATION, 0.0);
    }

    // ===== Helper Methods =====

    /**
     * Get the total value for a specific reward type applicable to a specific skill.
     *
     * This ensures that combat skill rewards (e.g., "strength" combat skill on a sword)
     * only apply to that specific skill, not to unrelated skill trees like "magic".
     *
     * @param skills The player's skill component
     * @param rewardType The reward type to sum
     * @param skillId Skill ID
     * @return Total value for the reward type if it applies to the specified skill
     */
    private static double getFilteredRewardByName(
            @Nonnull SkillComponent skills,
            @Nonnull SkillRewardType rewardType,
            @Nonnull String skillId
    ) {
        return sumFilteredRewards(skills, r ->
            r.getType() == rewardType && r.appliesToCombatSkillByName(skillId));
    }

    /**
     * Get the total value for a specific reward type applicable to a combat skill.
     * Unified filtering for combat rewards (parry effects, crit, lifesteal, damage).
     *
     * This ensures that combat skill rewards (e.g., "strength" combat skill lifesteal)
     * only apply to that specific combat skill, not to all combat.
     *
     * @param skills The player's skill component
     * @param rewardType The reward type to sum
     * @param combatSkill The combat skill identifier
     * @return Total value for the reward type if it applies to the specified combat skill
     */
    private static double getFilteredCombatReward(
            @Nonnull SkillComponent skills,
            @Nonnull SkillRewardType rewardType,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill
    ) {
        return sumFilteredRewards(skills, r ->
            r.getType() == rewardType && r.appliesToCombatSkill(combatSkill));
    }

    // ============== COMBAT STAT BREAKDOWN HELPERS ==============

    /**
     * Breakdown of combat stat bonuses by source category.
     * Categories are mutually exclusive - each stat goes in exactly one category.
     */
    public static class CombatStatBreakdown {
        /** Bonus from skill-tree reward targeting THIS specific weapon skill */
        public final double skillSpecific;

        /** Bonus from skill-tree reward targeting ALL combat */
        public final double allCombat;

        /** Bonus from skill-tree reward targeting a category (MELEE or RANGED) */
        public final double category;

        /** Sum of all categories (skillSpecific + allCombat + category) */
        public final double total;

        public CombatStatBreakdown(double skillSpecific, double allCombat, double category, double total) {
            this.skillSpecific = skillSpecific;
            this.allCombat = allCombat;
            this.category = category;
            this.total = total;
        }
    }

    /**
     * Get combat stat breakdown from all sources (skill-tree).
     *
     * <p>Returns mutually exclusive categories:</p>
     * <ol>
     *   <li><b>Skill-specific:</b> Targeting the exact weapon being used</li>
     *   <li><b>All Combat:</b> Targeting ALL combat types</li>
     *   <li><b>Category:</b> Targeting MELEE or RANGED category</li>
     * </ol>
     *
     * <p>These categories do NOT overlap. A stat granted to "all_combat" goes
     * ONLY in the all_combat category, not in a weapon-specific slot.</p>
     *
     * @param skills The player's skill component
     * @param rewardType The stat type (STAT_DAMAGE, CRITICAL_CHANCE, LIFESTEAL)
     * @param combatSkill The specific weapon/combat skill being used
     * @return Breakdown by category plus the total
     */
    @Nonnull
    public static CombatStatBreakdown getCombatStatBreakdown(
            @Nonnull SkillComponent skills,
            @Nonnull SkillRewardType rewardType,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill) {

        // Each reward is placed in exactly one slot: custom ids and exact enum matches count as
        // skill-specific, ALL as all-combat, and MELEE or RANGED as category. Ranged is checked
        // first.
        String skillName = combatSkill.getSkillId();

        // 1. Skill-specific: Use CombatTarget enum or custom ID matching
        CombatTarget exactTarget = CombatTarget.fromString(skillName);
        double skillSpecific = 0.0;
        if (exactTarget != null) {
            skillSpecific = getCombatRewardByExactTarget(skills, rewardType, exactTarget);
        }

        // 1b. Skill-specific: Also match custom combat target IDs
        skillSpecific += sumFilteredRewards(skills, r ->
            r.getType() == rewardType &&
            r.hasCustomCombatTarget() &&
            r.getCustomCombatTargetId().equalsIgnoreCase(skillName)
        );

        // 2. All Combat: ALL_COMBAT only
        double allCombat = getCombatRewardByExactTarget(skills, rewardType, CombatTarget.ALL);

        // 3. Category: MELEE or RANGED based on skill name
        double category = 0.0;
        if (CombatTarget.isRangedSkill(skillName)) {
            category = getCombatRewardByExactTarget(skills, rewardType, CombatTarget.RANGED);
        } else if (CombatTarget.isMeleeSkill(skillName)) {
            category = getCombatRewardByExactTarget(skills, rewardType, CombatTarget.MELEE);
        }

        double total = skillSpecific + allCombat + category;

        return new CombatStatBreakdown(skillSpecific, allCombat, category, total);
    }

    /**
     * Get combat reward value matching an exact CombatTarget type.
     * Only includes rewards WITHOUT a custom combat target ID.
     * Sums all matching rewards. Used by the breakdown object for category classification.
     *
     * <p>Note: Rewards with custom combat target IDs are handled separately by the
     * caller.</p>
     *
     * @param skills The player's skill component
     * @param rewardType The reward type (STAT_DAMAGE, CRITICAL_CHANCE, LIFESTEAL)
     * @param exactTarget The exact CombatTarget to match
     * @return Sum of matching rewards
     */
    public static double getCombatRewardByExactTarget(
            @Nonnull SkillComponent skills,
            @Nonnull SkillRewardType rewardType,
            @Nonnull CombatTarget exactTarget) {

        // Rewards with a custom target are excluded here so they are not also counted under an
        // enum slot.
        return sumFilteredRewards(skills, r ->
            r.getType() == rewardType &&
            !r.hasCustomCombatTarget() &&
            r.getCombatTarget() == exactTarget
        );
    }

    /**
     * Central iteration seam for all claimed-reward aggregation and queries.
     *
     * Walks the component's claimed-reward cache and delivers each claimed reward to the action.
     * Rewards with a non-null {@code ability_id} filter are skipped unless the named ability is
     * currently unlocked ({@link SkillComponent#hasUnlockedAbility}) — so an ability-gated
     * reward does nothing until its ability node is claimed.
     *
     * Every per-reward fold (the reward-sum getters, {@link #getActiveRewards},
     * {@link #getClaimedRewardsForAbility}, the stat-substrate contributions) routes through this,
     * so every fold observes the same gated reward set.
     */
    public static void forEachClaimedReward(
            @Nonnull SkillComponent skills,
            @Nonnull Consumer<SkillReward> action
    ) {
        // Every fold reads through this gate. An ability_id-filtered reward counts only while its
        // ability is unlocked, so locking an ability immediately removes its rewards from every
        // sum and from the next substrate rebuild.
        for (SkillReward reward : skills.getClaimedRewardsCache()) {
            if (reward.hasAbilityIdFilter() && !skills.hasUnlockedAbility(reward.getAbilityIdFilter())) {
                continue; // gated ability not currently unlocked
            }
            action.accept(reward);
        }
    }

    /**
     * Sum reward values for all claimed rewards matching the filter.
     * Unified helper for all sum-based filtered queries.
     *
     * @param skills The player's skill component
     * @param filter Predicate to filter rewards
     * @return Sum of all matching reward values
     */
    private static double sumFilteredRewards(
            @Nonnull SkillComponent skills,
            @Nonnull Predicate<SkillReward> filter
    ) {
        // A single-element array lets the lambda accumulate, because locals captured by a lambda
        // must be effectively final.
        double[] total = {0.0};
        forEachClaimedReward(skills, reward -> {
            if (filter.test(reward)) {
                total[0] += reward.getValue();
            }
        });
        return total[0];
    }

    // ===== STAT SUBSTRATE =====

    /**
     * Check if a reward is a global combat reward.
     * Centralizes the common pattern of checking both "no custom ID" and "ALL combat".
     *
     * @param r The reward to check
     * @return true if the reward applies to all combat
     */
    private static boolean isGlobalCombatReward(@Nonnull SkillReward r) {
        return !r.hasCustomCombatTarget() && r.getCombatTarget() == CombatTarget.ALL;
    }

    // Which rewards of each type are folded into the global stat ids.
    private static boolean migratedDefense(@Nonnull SkillReward r) {
        return true;
    }

    private static boolean migratedFall(@Nonnull SkillReward r) {
        return true;
    }

    private static boolean migratedEffectDuration(@Nonnull SkillReward r) {
        return true;
    }

    private static boolean migratedCrit(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r);
    }

    private static boolean migratedLifesteal(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r);
    }

    private static boolean migratedCombo(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r);
    }

    private static boolean migratedCooldown(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r);
    }

    private static boolean migratedLuck(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r);
    }

    private static boolean migratedBonusXp(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r);
    }

    private static boolean migratedDamage(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r);
    }

    public static final double FULL_CRIT_CHANCE = 1.0;

    /**
     * Per-skill residual families: the reward type, the per-skill stat id it is written to,
     * whether the summed fraction is scaled to a percent, and which rewards are eligible.
     */
    private record ResidualFamily(SkillRewardType type, Function<String, String> channelIdFn,
                                  boolean percent,
                                  Predicate<SkillReward> eligible) {
        static ResidualFamily percent(SkillRewardType type, Function<String, String> channelIdFn) {
            return new ResidualFamily(type, channelIdFn, true, r -> true);
        }
    }

    /**
     * Order matters: foldResidualContributions indexes its sums array by position in this list.
     * FLAT_DAMAGE is the only non-percent family and admits only unconditional rewards, which
     * matches the residual split used at resolve time.
     */
    private static final List<ResidualFamily> RESIDUAL_FAMILIES = List.of(
            ResidualFamily.percent(SkillRewardType.CRITICAL_CHANCE, MmoStats::critChanceStatId),
            ResidualFamily.percent(SkillRewardType.LIFESTEAL, MmoStats::lifestealStatId),
            ResidualFamily.percent(SkillRewardType.COMBO_DAMAGE, MmoStats::comboDamageStatId),
            ResidualFamily.percent(SkillRewardType.COOLDOWN_REDUCTION, MmoStats::cooldownReductionStatId),
            ResidualFamily.percent(SkillRewardType.LUCK, MmoStats::luckStatId),
            ResidualFamily.percent(SkillRewardType.BONUS_XP, MmoStats::bonusXpStatId),
            ResidualFamily.percent(SkillRewardType.STAT_DAMAGE, MmoStats::damageStatId),
            new ResidualFamily(SkillRewardType.FLAT_DAMAGE, MmoStats::damageFlatStatId, false,
                    SkillTreeService::unconditionalFlatDamage));

    /**
     * Per-skill residual fold over claimed rewards: non-global rewards that apply to each given
     * skill are summed into that skill's per-skill stat ids.
     */
    public static Map<String, Double> computeTreeResidualContributions(
            @Nonnull SkillComponent skills,
            @Nonnull Collection<String> skillIds) {
        // Returns an empty map for a null component, so writers then clear every row.
        if (skills == null) return new HashMap<>();
        return foldResidualContributions(claimedWalk(skills), skillIds);
    }

    /** Class-passive rewards contribute their per-skill residual rows too. */
    public static Map<String, Double> computeClassResidualContributions(
            @Nonnull SkillComponent skills,
            @Nonnull Collection<String> skillIds) {
        if (skills == null) return new HashMap<>();
        return foldResidualContributions(classPassiveWalk(skills), skillIds);
    }

    /**
     * Per-skill residual fold. For each skill id, the non-global rewards that apply to that skill
     * are summed into one slot per ResidualFamily. Global rewards are skipped because the global
     * fold already counts them. Null or empty skill ids are ignored, and a null walk or null id
     * list yields an empty map.
     */
    static Map<String, Double> foldResidualContributions(@Nullable RewardWalk walk,
                                                         @Nonnull Collection<String> skillIds) {
        Map<String, Double> out = new HashMap<>();
        if (walk == null || skillIds == null) return out;
        for (String skillId : skillIds) {
            if (skillId == null || skillId.isEmpty()) continue;
            // Holds one slot per family, indexed the same as RESIDUAL_FAMILIES. The array is
            // re-created for each skill so sums never carry over from one skill to the next.
            double[] sums = new double[RESIDUAL_FAMILIES.size()];
            walk.forEach(r -> {
                if (isGlobalCombatReward(r)) return; // global rewards are handled by the global fold
                if (!r.appliesToCombatSkillByName(skillId)) return;
                for (int i = 0; i < RESIDUAL_FAMILIES.size(); i++) {
                    ResidualFamily f = RESIDUAL_FAMILIES.get(i);
                    if (r.getType() == f.type() && f.eligible().test(r)) {
                        sums[i] += r.getValue();
                    }
                }
            });
            for (int i = 0; i < RESIDUAL_FAMILIES.size(); i++) {
                ResidualFamily fam = RESIDUAL_FAMILIES.get(i);
                // Zero sums are left out of the map. Writers treat a missing entry as 0 and remove
                // the modifier.
                if (sums[i] == 0.0) continue;
                // Percent families are scaled by PCT. For example, a sword-only crit reward of
                // 0.04 is stored as 4.0 on that skill's crit id, while flat damage of 7 is stored
                // as 7.
                out.put(fam.channelIdFn().apply(skillId), fam.percent() ? sums[i] * PCT : sums[i]);
            }
        }
        return out;
    }

    /** Per-skill residual writer for tree-sourced rewards. */
    public static void mirrorTreeResiduals(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull SkillComponent skills) {
        if (store == null || ref == null || skills == null) return;
        Collection<String> skillIds = SkillRegistry.getInstance().allSkillIds();
        mirrorResiduals(store, ref, skillIds,
                computeTreeResidualContributions(skills, skillIds), "mmoskilltree:residual");
    }

    /**
     * Class-passive writer: mirrors the global class contributions onto the tree-writer stat ids
     * and the per-skill class residuals onto the per-skill ids, under the class key.
     */
    public static void mirrorClassPassives(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                           @Nonnull SkillComponent skills) {
        // Class passives go under the "mmoskilltree:class" key on the same ids the tree writer
        // owns, so the two layers stack instead of replacing each other.
        if (store == null || ref == null || skills == null) return;
        Map<String, Double> globals = computeClassStatContributions(skills);
        // Loops over the full owned domain for the same reason as the tree rebuild: a class change
        // that drops a passive must remove its old row.
        for (String statId : treeWriterStats()) {
            double amount = globals.getOrDefault(statId, 0.0);
            if (amount != 0.0) {
                StatMirror.set(store, ref, statId, "mmoskilltree:class", amount);
            } else {
                StatMirror.remove(store, ref, statId, "mmoskilltree:class");
            }
        }
        Collection<String> skillIds = SkillRegistry.getInstance().allSkillIds();
        mirrorResiduals(store, ref, skillIds,
                computeClassResidualContributions(skills, skillIds), "mmoskilltree:class");
    }

    /**
     * Sweeps every family id for every skill under the given key, writing nonzero amounts and
     * removing zero ones. A skill that has lost all of its residual rewards is cleared as a
     * result.
     */
    private static void mirrorResiduals(Store<EntityStore> store, Ref<EntityStore> ref,
                                        Collection<String> skillIds,
                                        Map<String, Double> contributions, String key) {
        for (String skillId : skillIds) {
            if (skillId == null || skillId.isEmpty()) continue;
            for (ResidualFamily fam : RESIDUAL_FAMILIES) {
                String channelId = fam.channelIdFn().apply(skillId);
                double amount = contributions.getOrDefault(channelId, 0.0);
                if (amount != 0.0) {
                    StatMirror.set(store, ref, channelId, key, amount);
                } else {
                    StatMirror.remove(store, ref, channelId, key);
                }
            }
        }
    }

    /**
     * Rebuilds the tree layer for every owned stat id: a nonzero sum is written under the tree key
     * and a zero sum removes the key. A reward that was revoked or whose config value fell to zero
     * therefore leaves no stale modifier behind. Null store, ref or skills make this a no-op.
     */
    public static void rebuildStatSubstrate(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                            @Nonnull SkillComponent skills) {
        if (store == null || ref == null || skills == null) {
            return;
        }
        // Walks the gated claimed-reward set, so an ability-filtered reward whose ability is
        // locked contributes nothing here.
        Map<String, Double> contrib = computeTreeStatContributions(skills);
        // Sweeps the whole owned domain rather than only the ids in the map. Iterating just the
        // map would leave old modifiers on ids whose contribution dropped to zero.
        for (String statId : treeWriterStats()) {
            double amount = contrib.getOrDefault(statId, 0.0);
            if (amount != 0.0) {
                StatModifierUtil.putModifier(store, ref, statId, "mmoskilltree:tree", amount);
            } else {
                StatModifierUtil.removeModifier(store, ref, statId, "mmoskilltree:tree");
            }
        }
        // Per-skill rows are written after the globals and under their own key, so the global and
        // residual layers never overwrite each other.
        mirrorTreeResiduals(store, ref, skills);
        // Class passives are written under their own key, separate from the tree layer.
        mirrorClassPassives(store, ref, skills);
    }

    /**
     * Source of rewards for a fold — lets the folds run over claimed rewards or class passives.
     */
    @FunctionalInterface
    interface RewardWalk {
        void forEach(Consumer<SkillReward> action);
    }

    /** Every claimed reward of the player. */
    private static RewardWalk claimedWalk(SkillComponent skills) {
        return action -> forEachClaimedReward(skills, action);
    }

    /** The player's class-passive combat rewards. */
    private static RewardWalk classPassiveWalk(SkillComponent skills) {
        return action -> {
            for (SkillReward r : ClassService.getInstance().getPassiveCombatRewards(skills)) {
                action.accept(r);
            }
        };
    }

    /**
     * Global stat contributions of the claimed rewards, keyed by stat id. Percent types are scaled
     * by {@link #PCT}; flat types are summed raw.
     */
    public static Map<String, Double> computeTreeStatContributions(@Nonnull SkillComponent skills) {
        return foldGlobalContributions(claimedWalk(skills));
    }

    /**
     * The class counterpart: the player's class-passive rewards ({@link ClassService#getPassiveCombatRewards})
     * summed into the same stat ids.
     */
    public static Map<String, Double> computeClassStatContributions(@Nonnull SkillComponent skills) {
        return foldGlobalContributions(classPassiveWalk(skills));
    }

    /** Reward type → global stat id. Percent types are scaled by {@link #PCT}; flat types are added raw. */
    static Map<String, Double> foldGlobalContributions(RewardWalk walk) {
        // A single pass over the walk, merging each reward into its stat id. Percent types are
        // multiplied by PCT, so two CRITICAL_CHANCE rewards of 0.03 and 0.02 give MMO_CritChance
        // 5.0. Flat types add raw, so FLAT_DAMAGE rewards of 4 and 6 give MMO_DamageFlat 10.
        Map<String, Double> out = new HashMap<>();
        walk.forEach(r -> {
                    switch (r.getType()) {
                        case STAT_DEFENSE -> { if (migratedDefense(r)) out.merge("MMO_Defense", r.getValue() * PCT, Double::sum); }
                        case STAT_DAMAGE -> { if (migratedDamage(r)) out.merge("MMO_Damage", r.getValue() * PCT, Double::sum); }
                        // Only unconditional global flat damage lands here. HP-conditioned or
                        // ability-filtered flat damage stays in getFlatDamageResidual, so no
                        // reward is counted on both paths.
                        case FLAT_DAMAGE -> { if (migratedFlatDamage(r)) out.merge("MMO_DamageFlat", r.getValue(), Double::sum); }
                        case FALL_DAMAGE_REDUCTION -> { if (migratedFall(r)) out.merge("MMO_FallDamageReduction", r.getValue() * PCT, Double::sum); }
                        case EFFECT_DURATION -> { if (migratedEffectDuration(r)) out.merge("MMO_EffectDuration", r.getValue() * PCT, Double::sum); }
                        case CRITICAL_CHANCE -> { if (migratedCrit(r)) out.merge("MMO_CritChance", r.getValue() * PCT, Double::sum); }
                        case LIFESTEAL -> { if (migratedLifesteal(r)) out.merge("MMO_Lifesteal", r.getValue() * PCT, Double::sum); }
                        case COMBO_DAMAGE -> { if (migratedCombo(r)) out.merge("MMO_ComboDamage", r.getValue() * PCT, Double::sum); }
                        case COOLDOWN_REDUCTION -> { if (migratedCooldown(r)) out.merge("MMO_CooldownReduction", r.getValue() * PCT, Double::sum); }
                        case FLAT_LIFESTEAL -> { if (migratedFlatLifesteal(r)) out.merge("MMO_LifestealFlat", r.getValue(), Double::sum); }
                        case FLAT_COMBO_DAMAGE -> { if (migratedFlatCombo(r)) out.merge("MMO_ComboDamageFlat", r.getValue(), Double::sum); }
                        case LUCK -> { if (migratedLuck(r)) out.merge("MMO_Luck", r.getValue() * PCT, Double::sum); }
                        case BONUS_XP -> { if (migratedBonusXp(r)) out.merge("MMO_BonusXp", r.getValue() * PCT, Double::sum); }
                        // One school-resist reward can feed several stat ids, one for each id
                        // resistStatIds returns for its target string, each at value × PCT.
                        case SCHOOL_RESIST -> {
                            for (String statId : DamageSchools.resistStatIds(r.getTargetString())) {
                                out.merge(statId, r.getValue() * PCT, Double::sum);
                            }
                        }
                        // STAT_HEALTH, STAT_STAMINA, STAT_MANA, parry types and the rest are not
                        // written to the substrate by this fold.
                        default -> { }
                    }
                });
        return out;
    }

    /**
     * The stat ids the tree and class writers own — the domain swept on rebuild and removal.
     */
    private static List<String> treeWriterStats() {
        // The copy keeps the shared WRITER_STATS list from being mutated by the additions below.
        List<String> out = new ArrayList<>(MmoStats.WRITER_STATS);
        // Per-school resist ids join the sweep domain.
        for (String school : DamageSchools.ROSTER) {
            for (String statId : DamageSchools.resistStatIds(school)) {
                // The contains check stops a school id that is already listed, or shared by two
                // schools, from being swept twice.
                if (!out.contains(statId)) out.add(statId);
            }
        }
        return out;
    }

    /** Drop the tree and class stat substrate via a holder. */
    public static void removeTreeStatSubstrate(@Nullable Holder<EntityStore> holder) {
        // A missing holder means there is nothing to strip.
        if (holder == null) return;
        for (String statId : treeWriterStats()) {
            // Both keys are removed so that neither the tree layer nor the class layer is left on
            // the entity.
            StatModifierUtil.removeModifier(holder, statId, "mmoskilltree:tree");
            StatModifierUtil.removeModifier(holder, statId, "mmoskilltree:class");
        }
    }

    /** Drop the tree and class stat substrate. */
    public static void removeTreeStatSubstrate(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        if (store == null || ref == null) {
            return;
        }
        for (String statId : treeWriterStats()) {
            StatModifierUtil.removeModifier(store, ref, statId, "mmoskilltree:tree");
            StatModifierUtil.removeModifier(store, ref, statId, "mmoskilltree:class");
        }
    }

    /**
     * Rebuild the tree-stat substrate and the mastery substrate together, then sync damage
     * resistances.
     */
    public static void rebuildAllStatSubstrate(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                               @Nonnull SkillComponent skills) {
        // Order: tree layer first, then mastery, then resistances. The resistance sync reads the
        // stat values both rebuilds have just written.
        rebuildStatSubstrate(store, ref, skills);
        MasteryService.getInstance().rebuildStatSubstrate(store, ref, skills);
        // Resistances derive from the substrate just rebuilt.
        if (store != null && ref != null) {
            DamageResistReconciler.sync(store, ref);
        }
    }

    /** Combined removal of the tree and mastery substrates. */
    public static void removeAllStatSubstrate(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        removeTreeStatSubstrate(store, ref);
        MasteryService.getInstance().removeStatSubstrate(store, ref);
    }

    /** Holder twin of {@link #removeAllStatSubstrate(Store, Ref)}. */
    public static void removeAllStatSubstrate(@Nullable Holder<EntityStore> holder) {
        removeTreeStatSubstrate(holder);
        MasteryService.getInstance().removeStatSubstrate(holder);
    }

    /** Is this reward an unconditional global FLAT_DAMAGE — the case written to {@code MMO_DamageFlat}. */
    private static boolean migratedFlatDamage(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r) && unconditionalFlatDamage(r);
    }

    /** An unconditional flat reward has no at_hp / ability_id condition. */
    private static boolean unconditionalFlatDamage(@Nonnull SkillReward r) {
        return !r.hasHpConstraint()
                && !r.hasAbilityIdFilter();
    }

    /** Flat-lifesteal residual: the FLAT_LIFESTEAL rewards not written to the substrate. */
    public static double getFlatLifestealResidual(
            @Nonnull SkillComponent skills, @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill,
            double selfHpPct, double targetHpPct) {
        // Excludes exactly the rewards migratedFlatLifesteal puts on MMO_LifestealFlat, so the
        // resolve sum stays disjoint. Per-skill HP-free rewards are not excluded and still count
        // here.
        Predicate<SkillReward> filter = r -> r.getType() == SkillRewardType.FLAT_LIFESTEAL
                && !migratedFlatLifesteal(r) && r.appliesToCombatSkill(combatSkill)
                && r.appliesAtHp(selfHpPct, targetHpPct);
        return sumFilteredRewards(skills, filter) + sumClassPassives(skills, filter);
    }

    /** Flat-combo-damage residual: the FLAT_COMBO_DAMAGE rewards not written to the substrate,
     *  gated by finisher skill, ability and HP. */
    public static double getFlatComboFinisherResidual(
            @Nonnull SkillComponent skills, @Nonnull String skillId,
            @Nullable String abilityId, double selfHpPct, double targetHpPct) {
        // The exclusion mirrors migratedFlatCombo. Ability-filtered or HP-conditioned finisher
        // rewards stay here even when they are global.
        Predicate<SkillReward> filter = r -> r.getType() == SkillRewardType.FLAT_COMBO_DAMAGE
                && !migratedFlatCombo(r) && r.appliesToCombatSkillByName(skillId)
                && r.appliesToAbility(abilityId) && r.appliesAtHp(selfHpPct, targetHpPct);
        return sumFilteredRewards(skills, filter) + sumClassPassives(skills, filter);
    }

    /** Is this FLAT_LIFESTEAL fully on the substrate (global, no HP condition)? */
    private static boolean migratedFlatLifesteal(@Nonnull SkillReward r) {
        // Unlike flat damage, an ability filter does not keep flat lifesteal off the substrate.
        return isGlobalCombatReward(r) && !r.hasHpConstraint();
    }

    /** Is this FLAT_COMBO_DAMAGE fully on the substrate? (global, no HP condition, no ability filter) */
    private static boolean migratedFlatCombo(@Nonnull SkillReward r) {
        return isGlobalCombatReward(r)
                && !r.hasHpConstraint()
                && !r.hasAbilityIdFilter();
    }

    // ===== Substrate read accessors =====

    public static double resolveDefenseReduction(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                 @Nonnull SkillComponent skills) {
        return StatModifierUtil.getStatPercent(store, ref, "MMO_Defense");
    }

    public static double resolveFallDamageReduction(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull SkillComponent skills) {
        return StatModifierUtil.getStatPercent(store, ref, "MMO_FallDamageReduction");
    }

    public static double resolveEffectDurationBonus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                    @Nonnull SkillComponent skills) {
        return StatModifierUtil.getStatPercent(store, ref, "MMO_EffectDuration");
    }

    /** Percent read of a per-skill stat id for the combat skill, or 0 when there is none. */
    private static double perSkillChannelPercent(Store<EntityStore> store, Ref<EntityStore> ref,
                                                 @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
                                                 @Nonnull Function<String, String> statIdFn) {
        return combatSkill == null ? 0.0
                : StatModifierUtil.getStatPercent(store, ref, statIdFn.apply(combatSkill.getSkillId()));
    }

    private static double perSkillChannelPercent(Store<EntityStore> store, Ref<EntityStore> ref,
                                                 @Nullable String skillId,
                                                 @Nonnull Function<String, String> statIdFn) {
        return skillId == null ? 0.0 : StatModifierUtil.getStatPercent(store, ref, statIdFn.apply(skillId));
    }

    /** Flat read of a per-skill stat id for the combat skill, or 0 when there is none. */
    private static double perSkillChannelFlat(Store<EntityStore> store, Ref<EntityStore> ref,
                                              @Nullable CombatWeaponUtil.CombatSkillResult combatSkill,
                                              @Nonnull Function<String, String> statIdFn) {
        // Flat stat ids are read through getStatMax and percent ids through getStatPercent. Using
        // the wrong reader for an id returns the wrong unit.
        return combatSkill == null ? 0.0
                : StatModifierUtil.getStatMax(store, ref, statIdFn.apply(combatSkill.getSkillId()));
    }

    private static double perSkillChannelFlat(Store<EntityStore> store, Ref<EntityStore> ref,
                                              @Nullable String skillId,
                                              @Nonnull Function<String, String> statIdFn) {
        return skillId == null ? 0.0 : StatModifierUtil.getStatMax(store, ref, statIdFn.apply(skillId));
    }

    /**
     * Damage-bonus resolve: the global {@code MMO_Damage} plus the per-skill damage id of the combat skill.
     */
    public static double resolveDamageBonus(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                            @Nonnull SkillComponent skills,
                                            @Nullable CombatWeaponUtil.CombatSkillResult combatSkill) {
        return StatModifierUtil.getStatPercent(store, ref, "MMO_Damage")
                + perSkillChannelPercent(store, ref, combatSkill, MmoStats::damageStatId);
    }

    /**
     * Flat-damage resolve: {@code MMO_DamageFlat} + per-skill flat damage + the conditional residual.
     */
    public static double resolveFlatDamage(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill, @Nullable String abilityId,
            double selfHpPct, double targetHpPct) {
        // Three parts that never overlap: global unconditional, per-skill, and the conditional
        // residual from live rewards.
        return StatModifierUtil.getStatMax(store, ref, "MMO_DamageFlat")
                + perSkillChannelFlat(store, ref, combatSkill, MmoStats::damageFlatStatId)
                + getFlatDamageResidual(skills, combatSkill, abilityId, selfHpPct, targetHpPct);
    }

    /** The crit-chance ceiling. */
    public static double criticalChanceCeiling() {
        return FULL_CRIT_CHANCE;
    }

    /** Apply the crit ceiling. */
    static double capCriticalChance(double chance) {
        // Only the upper bound is capped. A sum of 0.7 global plus 0.5 per-skill gives 1.0, and
        // negative values pass through unchanged.
        return Math.min(chance, criticalChanceCeiling());
    }

    /** Uncapped summed crit chance: global + the attacking skill's per-skill id. */
    public static double summedCriticalChance(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill) {
        return StatModifierUtil.getStatPercent(store, ref, "MMO_CritChance")
                + perSkillChannelPercent(store, ref, combatSkill, MmoStats::critChanceStatId);
    }

    public static double resolveCriticalChance(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill) {
        return capCriticalChance(summedCriticalChance(store, ref, skills, combatSkill));
    }

    /** Crit-damage multiplier resolve — defaults to 150%. */
    public static double resolveCriticalMultiplier(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        // With no modifier present, the read falls back to 150, which is the base crit multiplier.
        return StatModifierUtil.getStatPercent(store, ref, "MMO_CritMultiplier", 150.0);
    }

    public static double resolveCriticalMultiplier(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                                   @Nullable CombatWeaponUtil.CombatSkillResult combatSkill) {
        return resolveCriticalMultiplier(store, ref)
                + perSkillChannelPercent(store, ref, combatSkill, MmoStats::critMultiplierStatId);
    }

    /** Percent lifesteal substrate resolve. */
    public static double resolveLifesteal(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill) {
        return StatModifierUtil.getStatPercent(store, ref, "MMO_Lifesteal")
                + perSkillChannelPercent(store, ref, combatSkill, MmoStats::lifestealStatId);
    }

    /** Combo-finisher bonus substrate resolve. */
    public static double resolveComboFinisher(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull String skillId) {
        return StatModifierUtil.getStatPercent(store, ref, "MMO_ComboDamage")
                + perSkillChannelPercent(store, ref, skillId, MmoStats::comboDamageStatId);
    }

    /** Flat-lifesteal composition: global + per-skill + {@link #getFlatLifestealResidual}. */
    public static double resolveFlatLifesteal(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull CombatWeaponUtil.CombatSkillResult combatSkill, double selfHpPct, double targetHpPct) {
        return StatModifierUtil.getStatMax(store, ref, "MMO_LifestealFlat")
                + perSkillChannelFlat(store, ref, combatSkill, MmoStats::lifestealFlatStatId)
                + getFlatLifestealResidual(skills, combatSkill, selfHpPct, targetHpPct);
    }

    /** Flat combo-finisher-damage composition: global + per-skill + {@link #getFlatComboFinisherResidual}. */
    public static double resolveFlatComboFinisher(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull String skillId, @Nullable String abilityId, double selfHpPct, double targetHpPct) {
        return StatModifierUtil.getStatMax(store, ref, "MMO_ComboDamageFlat")
                + perSkillChannelFlat(store, ref, skillId, MmoStats::comboDamageFlatStatId)
                + getFlatComboFinisherResidual(skills, skillId, abilityId, selfHpPct, targetHpPct);
    }

    /** Cooldown-reduction resolve: global + the per-skill id of the ability's placement skill. */
    public static double resolveCooldownReduction(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull String abilityId) {
        // An ability with no tree placement gets only the global reduction.
        AbilityPlacement placement = findAbilityPlacement(abilityId);
        String placementSkill = placement != null ? placement.skillId() : null;
        return StatModifierUtil.getStatPercent(store, ref, "MMO_CooldownReduction")
                + perSkillChannelPercent(store, ref, placementSkill, MmoStats::cooldownReductionStatId);
    }

    /** Luck chance resolve: global + per-skill luck. */
    public static double resolveLuckChance(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull String skillId) {
        // This reads the per-skill id directly with no null guard, unlike the perSkillChannel
        // helpers.
        return StatModifierUtil.getStatPercent(store, ref, "MMO_Luck")
                + StatModifierUtil.getStatPercent(store, ref, MmoStats.luckStatId(skillId));
    }

    /** Bonus-XP multiplier resolve (1.0 = no bonus): 1.0 + global + per-skill bonus XP. */
    public static double resolveBonusXpMultiplier(
            @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull SkillComponent skills,
            @Nonnull String skillId) {
        // Example: 5 on the global id and 10 on the per-skill id, as returned by getStatPercent,
        // are added to 1.0.
        return 1.0 + StatModifierUtil.getStatPercent(store, ref, "MMO_BonusXp")
                + StatModifierUtil.getStatPercent(store, ref, MmoStats.bonusXpStatId(skillId));
    }

    /**
     * Get the total health bonus from active rewards.
     *
     * @param skills The player's skill component
     * @return The total health bonus (e.g., 20.0 = +20 HP)
     */
    public static double getTotalHealthBonus(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.STAT_HEALTH, 0.0);
    }

    /**
     * Get the total stamina bonus from active rewards.
     *
     * @param skills The player's skill component
     * @return The total stamina bonus (e.g., 10.0 = +10 stamina)
     */
    public static double getTotalStaminaBonus(@Nonnull SkillComponent skills) {
        Map<SkillRewardType, Double> rewards = getActiveRewards(skills);
        return rewards.getOrDefault(SkillRewardType.STAT_STAMINA, 0.0);
    }

    /**
     * Reapply all stat-based rewards (health, stamina, mana) for a player.
     *
     * @param store The entity store
     * @param ref The player's reference
     * @param skills The player's skill component
     * @return Number of rewards that were reapplied
     */
    public static int reapplyStatRewards(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull SkillComponent skills
    ) {
        int reappliedCount = 0;
        SkillTreeConfig config = SkillTreeConfig.getInstance();

        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);
            RewardEffectContext ctx = new RewardEffectContext(store, ref, skills, skillId);

            for (SkillTreeNode node : nodes) {
                if (node == null) continue;
                int tier = node.getTier();
                List<String> rewardIds = skills.getClaimedRewardIdsByName(skillId, tier);
                if (rewardIds.isEmpty()) continue;

                for (String rewardId : rewardIds) {
                    SkillReward reward = node.getChoiceById(rewardId);
                    if (reward == null) continue;

                    SkillRewardType type = reward.getType();
                    // Only health, stamina and mana carry per-reward modifiers. All other types
                    // live on the rebuilt substrate.
                    if (type == SkillRewardType.STAT_HEALTH
                            || type == SkillRewardType.STAT_STAMINA
                            || type == SkillRewardType.STAT_MANA) {
                        // Removing the effect before applying it keeps the bonus from stacking
                        // when this runs more than once on the same player.
                        RewardEffectRegistry.getInstance().removeEffect(ctx, reward);
                        RewardEffectRegistry.getInstance().applyEffect(ctx, reward);
                        reappliedCount++;
                    }
                }
            }
        }

        if (reappliedCount > 0) {
            MMOSkillTreePlugin.getInstance().players()
                   .markDirty(store, ref, PlayerDataDomain.SKILLS);
        }
        return reappliedCount;
    }

    // ===== REWARD VALIDATION METHODS =====

    /**
     * Validate claimed rewards for one skill by skill name:
     * - Check each claimed tier still meets level requirement
     * - Revoke rewards that no longer meet requirements
     * - Rebuild the stat substrate with current config values
     *
     * @param store The entity store
     * @param ref The player's reference
     * @param skills The player's skill component
     * @param skillId The skill ID to validate
     * @return Number of rewards that were revoked
     */
    public static int validateAndRevokeRewardsByName(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull SkillComponent skills,
        @Nonnull String skillId
    ) {
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        int playerLevel = skills.getLevelByName(skillId);
        int revokedCount = 0;
        List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);

        for (SkillTreeNode node : nodes) {
            if (node == null) continue;
            int tier = node.getTier();

            // Check if this tier still meets level requirement
            if (!node.isUnlocked(playerLevel)) {
                List<String> claimedIds = skills.getClaimedRewardIdsByName(skillId, tier);
                if (!claimedIds.isEmpty()) {
                    // Tier no longer accessible - revoke all rewards in it
                    RewardEffectContext ctx = new RewardEffectContext(store, ref, skills, skillId);
                    // The loop iterates over a copy because the stored list is cleared right after
                    // and may be the live list.
                    for (String rewardId : new ArrayList<>(claimedIds)) {
                        SkillReward reward = node.getChoiceById(rewardId);
                        if (reward != null) {
                            RewardEffectRegistry.getInstance().removeEffect(ctx, reward);
                        } else {
                            // Reward no longer in config - remove its stat modifiers and lock the ability id
                            removeOrphanedStatModifiers(store, ref, rewardId);
                            skills.lockAbility(rewardId);
                        }
                        revokedCount++;
                    }
                    // Clear claimed rewards for this tier
                    skills.clearClaimedRewardsForTierByName(skillId, tier);
                }
            }
        }

        // Remove claimed reward ids that no longer exist in the config
        revokedCount += cleanupOrphanedRewardsByName(store, ref, skills, skillId);

        // Lock abilities that are no longer backed by a valid claim
        reconcileAbilityState(skills);

        // Rebuild stats with potentially changed config values
        rebuildAllStatSubstrate(store, ref, skills);

        MMOSkillTreePlugin.getInstance().players()
               .markDirty(store, ref, PlayerDataDomain.SKILLS);

        return revokedCount;
    }

    /**
     * Validate all claimed rewards for a player across all skills.
     *
     * @param store The entity store
     * @param ref The player's reference
     * @param skills The player's skill component
     * @return Total number of rewards that were revoked
     */
    public static int validateAllRewards(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull SkillComponent skills
    ) {
        int totalRevoked = 0;

        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            totalRevoked += validateAndRevokeRewardsByName(store, ref, skills, skillId);
        }

        // Run once more after all skills are done. Each per-skill pass reconciles before later
        // skills have been cleaned, so only this pass sees the final claim set.
        reconcileAbilityState(skills);

        return totalRevoked;
    }

    /**
     * Reconcile a character's ability state against the current skill tree: collects the ability ids
     * backed by a claimed ABILITY_UNLOCK reward that still names a live ability, then locks every
     * unlocked, cooling-down or slot-bound ability id that is not in that set.
     */
    public static void reconcileAbilityState(@Nonnull SkillComponent skills) {
        if (skills == null) return;
        SkillTreeConfig tree = SkillTreeConfig.getInstance();
        AbilityCatalog abilities = AbilityCatalog.getInstance();
        // Ids are compared in lower case so a difference in case between a claim and a stored
        // ability id does not lock a valid ability.
        Set<String> valid = new HashSet<>(); // claimed, live ability ids (lower case)
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            Map<Integer, List<String>> claimed = skills.getAllClaimedRewardsByName(skillId);
            if (claimed == null || claimed.isEmpty()) continue;
            List<SkillTreeNode> nodes = tree.getSkillTreeByName(skillId);
            if (nodes == null) continue;
            for (SkillTreeNode node : nodes) {
                if (node == null) continue;
                List<String> ids = claimed.get(node.getTier());
                if (ids == null) continue;
                for (String rewardId : ids) {
                    SkillReward reward = node.getChoiceById(rewardId);
                    // Only an ABILITY_UNLOCK id that also names a live ability is a real ability claim.
                    if (reward != null && reward.getType() == SkillRewardType.ABILITY_UNLOCK
                            && abilities.getAbility(rewardId) != null) {
                        valid.add(rewardId.toLowerCase(Locale.ROOT));
                    }
                }
            }
        }

        // Lock every ability id (unlocked, cooldowns, slot bindings) that is not validly claimed.
        Set<String> stranded = new HashSet<>();
        for (String id : skills.getUnlockedAbilities().keySet()) {
            if (id != null && !valid.contains(id.toLowerCase(Locale.ROOT))) stranded.add(id);
        }
        for (String id : skills.getCooldownAbilityIds()) {
            if (id != null && !valid.contains(id.toLowerCase(Locale.ROOT))) stranded.add(id);
        }
        for (String boundId : skills.getMmoSlotBindings().values()) {
            if (boundId != null && !valid.contains(boundId.toLowerCase(Locale.ROOT))) {
                stranded.add(boundId);
            }
        }
        for (String id : stranded) {
            skills.lockAbility(id);
        }
    }

    /**
     * Re-run reward validation and stat rebuilds for every player in the admin's world, so config
     * edits apply to online characters.
     *
     * @param adminPlayer The admin player whose world is revalidated
     */
    public static void revalidateOnlinePlayers(
            @Nonnull Store<EntityStore> store,
            @Nonnull Player adminPlayer) {
        World world = adminPlayer.getWorld();
        if (world == null) return;

        for (PlayerRef pRef : world.getPlayerRefs()) {
            Ref<EntityStore> targetRef = pRef.getReference();
            if (targetRef == null) continue;
            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, targetRef);
            if (skills == null) continue;

            // drop skill-tree stat modifiers under the old config...
            removeAllStatModifiers(store, targetRef, skills);

            // ...and the mastery stat sacrifices
            MasteryService.getInstance().removeAllStatSacrifices(store, targetRef, skills);

            // ...then revalidate skill tree rewards under the new config
            validateAllRewards(store, targetRef, skills);

            // reapply stat rewards from the post-validation state
            reapplyStatRewards(store, targetRef, skills);

            MasteryService.getInstance().reapplyStatSacrifices(store, targetRef, skills);

            rebuildAllStatSubstrate(store, targetRef, skills);
        }

        SkillService.setSkillTreeConfigChanged(true);
    }

    /**
     * Cleanup orphaned rewardIds for a skill by skill name that no longer exist in the config.
     * Handles ability renames, reward ID changes, and removed tiers.
     *
     * This method checks STORED rewardIds directly against the current config,
     * so it handles ALL orphaned rewards regardless of unlock level.
     *
     * @param store The entity store
     * @param ref The player's reference
     * @param skills The player's skill component
     * @param skillId Skill ID
     * @return Number of orphaned rewards that were cleaned up
     */
    public static int cleanupOrphanedRewardsByName(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull SkillComponent skills,
        @Nonnull String skillId
    ) {
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);
        int cleanedCount = 0;

        Map<Integer, List<String>> allClaimed = skills.getAllClaimedRewardsByName(skillId);
        if (allClaimed == null || allClaimed.isEmpty()) {
            return 0;
        }

        // Build a map of tier -> node for quick lookup
        Map<Integer, SkillTreeNode> nodesByTier = new HashMap<>();
        for (SkillTreeNode node : nodes) {
            if (node != null) {
                nodesByTier.put(node.getTier(), node);
            }
        }

        // Check each claimed tier
        for (Map.Entry<Integer, List<String>> entry : new HashMap<>(allClaimed).entrySet()) {
            int tier = entry.getKey();
            List<String> rewardIds = entry.getValue();
            SkillTreeNode node = nodesByTier.get(tier);

            if (node == null) {
                // Entire tier no longer exists - lock all rewards
                for (String rewardId : rewardIds) {
                    // The whole tier is gone, so every id in it is treated as orphaned, and each
                    // one counts toward the total.
                    removeOrphanedStatModifiers(store, ref, rewardId);
                    skills.lockAbility(rewardId);
                }
                skills.clearClaimedRewardsForTierByName(skillId, tier);
                cleanedCount += rewardIds.size();
                continue;
            }

            // Check each claimed rewardId against current node's choices
            for (String rewardId : new ArrayList<>(rewardIds)) {
                SkillReward reward = node.getChoiceById(rewardId);
                if (reward == null) {
                    // Reward ID no longer exists in config - it was renamed or deleted
                    removeOrphanedStatModifiers(store, ref, rewardId);
                    skills.lockAbility(rewardId);
                    skills.removeClaimedRewardByName(skillId, tier, rewardId);
                    cleanedCount++;
                }
            }
        }

        return cleanedCount;
    }

    /**
     * Remove health, stamina and mana bonus modifiers associated with an orphaned rewardId.
     */
    private static void removeOrphanedStatModifiers(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull String rewardId
    ) {
        StatModifierUtil.removeHealthBonus(store, ref, rewardId);
        StatModifierUtil.removeStaminaBonus(store, ref, rewardId);
        StatModifierUtil.removeManaBonus(store, ref, rewardId);
    }

    /**
     * Remove health, stamina and mana bonus modifiers from a player for all claimed rewards.
     *
     * @param store The entity store
     * @param ref The player's reference
     * @param skills The player's skill component
     */
    public static void removeAllStatModifiers(
        @Nonnull Store<EntityStore> store,
        @Nonnull Ref<EntityStore> ref,
        @Nonnull SkillComponent skills
    ) {
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            Map<Integer, List<String>> allClaimed = skills.getAllClaimedRewardsByName(skillId);
            if (allClaimed == null || allClaimed.isEmpty()) {
                continue;
            }

            for (List<String> rewardIds : allClaimed.values()) {
                for (String rewardId : rewardIds) {
                    StatModifierUtil.removeHealthBonus(store, ref, rewardId);
                    StatModifierUtil.removeStaminaBonus(store, ref, rewardId);
                    StatModifierUtil.removeManaBonus(store, ref, rewardId);
                }
            }
        }
    }

    /**
     * Remove health, stamina and mana bonus modifiers for all claimed rewards via a Holder.
     *
     * @param holder The player's holder for component access
     * @param skills The player's skill component
     */
    public static void removeAllStatModifiers(
        @Nonnull Holder<EntityStore> holder,
        @Nonnull SkillComponent skills
    ) {
        // Works on an offline holder without a Ref. An absent stat map means there is nothing to
        // remove.
        EntityStatMap stats = holder.getComponent(EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;

        int healthIndex = DefaultEntityStatTypes.getHealth();
        int staminaIndex = DefaultEntityStatTypes.getStamina();
        int manaIndex = DefaultEntityStatTypes.getMana();

        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            Map<Integer, List<String>> allClaimed = skills.getAllClaimedRewardsByName(skillId);
            if (allClaimed == null || allClaimed.isEmpty()) continue;

            for (List<String> rewardIds : allClaimed.values()) {
                for (String rewardId : rewardIds) {
                    String key = StatModifierUtil.getModifierKey(rewardId);
                    // Remove from all stat types - each is wrapped to handle potential exceptions
                    try {
                        stats.removeModifier(healthIndex, key);
                    } catch (Exception ignored) {}
                    try {
                        stats.removeModifier(staminaIndex, key);
                    } catch (Exception ignored) {}
                    try {
                        stats.removeModifier(manaIndex, key);
                    } catch (Exception ignored) {}
                }
            }
        }
    }

    // ===== REWARD RESET METHODS =====

    /**
     * Reset all rewards for a skill by skill name with notifications and full cleanup.
     * Revokes all active stat modifiers via removeEffect, clears claimed data,
     * and sends reset notifications.
     *
     * @param store The entity store
     * @param ref The player's reference
     * @param skills The player's skill component
     * @param skillId Skill ID to reset
     */
    public static void resetRewardsByName(
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull SkillComponent skills,
            @Nonnull String skillId
    ) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);

        // Before clearing, collect all claimed rewards and remove their effects
        List<SkillReward> claimedRewards = getClaimedRewardsForSkillByName(skills, skillId);
        RewardEffectContext ctx = new RewardEffectContext(store, ref, skills, skillId);
        for (SkillReward reward : claimedRewards) {
            RewardEffectRegistry.getInstance().removeEffect(ctx, reward);
        }

        skills.resetRewardsByName(skillId);

        notifyRewardsResetByName(playerRef, skills, skillId);

        rebuildAllStatSubstrate(store, ref, skills);

        MMOSkillTreePlugin.getInstance().players()
               .markDirtyAndFlush(playerRef, PlayerDataDomain.SKILLS);
    }

    /**
     * Get all claimed rewards for a specific skill by skill name.
     *
     * @param skills The player's skill component
     * @param skillId Skill ID
     * @return List of claimed rewards in this tree
     */
    @Nonnull
    public static List<SkillReward> getClaimedRewardsForSkillByName(
            @Nonnull SkillComponent skills,
            @Nonnull String skillId
    ) {
        List<SkillReward> rewards = new ArrayList<>();
        SkillTreeConfig config = SkillTreeConfig.getInstance();
        List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);

        for (SkillTreeNode node : nodes) {
            if (node == null) continue;
            int tier = node.getTier();
            List<String> rewardIds = skills.getClaimedRewardIdsByName(skillId, tier);
            if (rewardIds.isEmpty()) continue;

            for (String rewardId : rewardIds) {
                SkillReward reward = node.getChoiceById(rewardId);
                if (reward != null) {
                    rewards.add(reward);
                }
            }
        }

        return rewards;
    }

    /**
     * Claimed rewards relevant to the given ability — two scopes:
     * <ul>
     *   <li>Any claimed reward with a non-null {@code ability_id} that <em>targets this ability</em>.</li>
     *   <li>Ability-relevant combat rewards (damage, flat damage, critical chance, lifesteal,
     *       combo finisher bonus, cooldown reduction) applying to the ability's primary skill
     *       (first non-empty non-HELD entry in the asset's {@code XpRouting.skills}).</li>
     * </ul>
     */
    @Nonnull
    public static List<SkillReward> getClaimedRewardsForAbility(
            @Nonnull SkillComponent skills,
            @Nonnull AbilityAsset asset
    ) {
        if (asset == null) return List.of();
        AbilityAsset.XpRouting xp = asset.getXpRouting();
        List<String> abilitySkills = xp != null && xp.getSkills() != null
                ? Arrays.asList(xp.getSkills())
                : null;
        return getClaimedRewardsForAbility(skills, asset.getId(), abilitySkills);
    }

    /**
     * Worker for {@link #getClaimedRewardsForAbility(SkillComponent, AbilityAsset)} taking the
     * ability's skill list directly.
     */
    @Nonnull
    private static List<SkillReward> getClaimedRewardsForAbility(
            @Nonnull SkillComponent skills,
            @Nullable String abilityId,
            @Nullable List<String> abilitySkills
    ) {
        String primarySkillId = null;
        if (abilitySkills != null) {
            for (String s : abilitySkills) {
                // HELD entries are skipped, so the primary skill is the first concrete skill. If
                // none exists, only ability-filtered rewards are returned.
                if (s == null || s.isEmpty() || "HELD".equalsIgnoreCase(s)) continue;
                primarySkillId = s;
                break;
            }
        }
        final String pSkill = primarySkillId;
        List<SkillReward> out = new ArrayList<>();
        forEachClaimedReward(skills, r -> {
            // A reward with an ability filter is judged only by its ability. It is never included
            // through the skill path.
            if (r.hasAbilityIdFilter()) {
                if (r.appliesToAbility(abilityId)) out.add(r);
            } else if (pSkill != null
                    && isAbilityRelevantRewardType(r.getType())
                    && r.appliesToCombatSkillByName(pSkill)) {
                out.add(r);
            }
        });
        return out;
    }

    /**
     * Claimed rewards carrying an {@code ability_id} filter that targets the given ability.
     * Returns an empty list for a null or empty ability id.
     */
    @Nonnull
    public static List<SkillReward> getClaimedRewardsForAbility(
            @Nonnull SkillComponent skills,
            @Nonnull String abilityId
    ) {
        if (abilityId == null || abilityId.isEmpty()) return List.of();
        List<SkillReward> out = new ArrayList<>();
        forEachClaimedReward(skills, r -> {
            if (r.hasAbilityIdFilter() && r.appliesToAbility(abilityId)) out.add(r);
        });
        return out;
    }

    private static boolean isAbilityRelevantRewardType(@Nonnull SkillRewardType type) {
        return switch (type) {
            case STAT_DAMAGE,
                    FLAT_DAMAGE,
                    CRITICAL_CHANCE,
                    LIFESTEAL,
                    COMBO_DAMAGE,
                    COOLDOWN_REDUCTION,
                    FLAT_LIFESTEAL,
                    FLAT_COMBO_DAMAGE -> true;
            default -> false;
        };
    }

    /**
     * Location of an ability inside the skill tree — the node whose {@code ABILITY_UNLOCK}
     * choice grants it.
     *
     * @param skillId       Skill id (upper case, e.g., "HUNTING")
     * @param tier          Tree tier index (0-based)
     * @param levelRequired Level requirement of the placement node
     */
    public record AbilityPlacement(@Nonnull String skillId, int tier, int levelRequired) {
    }

    /**
     * Find where an ability lives in the skill tree by scanning every loaded skill
     * + tier for an {@code ABILITY_UNLOCK} choice whose id matches (case-insensitive).
     *
     * @return the placement, or null when no tree node grants the ability
     */
    @Nullable
    public static AbilityPlacement findAbilityPlacement(@Nullable String abilityId) {
        if (abilityId == null || abilityId.isEmpty()) {
            return null;
        }

        SkillTreeConfig config = SkillTreeConfig.getInstance();
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            List<SkillTreeNode> nodes = config.getSkillTreeByName(skillId);
            // The tier reported is the node's position in the list, not node.getTier().
            for (int tier = 0; tier < nodes.size(); tier++) {
                SkillTreeNode node = nodes.get(tier);
                if (node == null) {
                    continue;
                }
                for (SkillReward choice : node.getChoices()) {
                    if (choice.getType() == SkillRewardType.ABILITY_UNLOCK
                            && abilityId.equalsIgnoreCase(choice.getId())) {
                        // The skill id is upper-cased to match the AbilityPlacement convention.
                        // The first match in registry order wins.
                        return new AbilityPlacement(
                                skillId.toUpperCase(Locale.ROOT),
                                tier,
                                node.getLevelRequired());
                    }
                }
            }
        }
        return null;
    }

    // ===== NOTIFICATION HELPERS =====

    /**
     * Send notification about new skill rewards available by skill name.
     */
    private static void notifyNewRewards(
            @Nullable PlayerRef playerRef,
            @Nonnull SkillComponent skills,
            @Nonnull String skillId,
            @Nonnull List<Integer> tiers
    ) {
        // Throttled, so repeated unlock checks do not flood the player. The pending list is still
        // updated even when no notice is sent.
        if (!NotificationThrottle.shouldAnnounceRewardsAvailable(playerRef)) {
            return;
        }
        // Several tiers unlocked at once use the plural message key.
        String key = tiers.size() > 1
                ? "notify.rewards_available_many"
                : "notify.rewards_available";
        Message message = Msg.tr(key, Messages.skillNameMsg(skillId))
                .color(Color.YELLOW);
        Message hint = Msg.tr("notify.rewards_hint").color(Color.WHITE);
        MmoNotify.send(skills, playerRef,
                NotificationCategory.SKILL_TREE_REWARD, message, hint);
    }

    /**
     * Send notification when a skill tree reward is claimed (by skill name).
     */
    private static void notifyRewardClaimedByName(
            @Nullable PlayerRef playerRef,
            @Nonnull SkillComponent skills,
            @Nonnull String skillId,
            @Nonnull SkillReward reward
    ) {
        // With no PlayerRef there is no connection to send to.
        if (playerRef == null) {
            return;
        }

        PacketHandler packetHandler = playerRef.getPacketHandler();
        Message message = Msg.tr("notify.reward_claimed",
                Messages.skillNameMsg(skillId),
                Messages.rewardDisplayMsg(reward, skillId)).color(Color.GREEN);

        NotificationUtil.sendNotification(packetHandler, message);
    }

    /**
     * Send notification when rewards are reset by skill name.
     */
    private static void notifyRewardsResetByName(
            @Nullable PlayerRef playerRef,
            @Nonnull SkillComponent skills,
            @Nonnull String skillId
    ) {
        if (playerRef == null) {
            return;
        }

        PacketHandler packetHandler = playerRef.getPacketHandler();
        Message message = Msg.tr("notify.rewards_reset",
                Messages.skillNameMsg(skillId)).color(Color.ORANGE);
        Message hint = Msg.tr("notify.rewards_reset_hint").color(Color.WHITE);

        NotificationUtil.sendNotification(packetHandler, message, hint);
    }

}
