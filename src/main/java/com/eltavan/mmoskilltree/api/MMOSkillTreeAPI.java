/*
 * Static entry point other code calls to read and change a player's skill XP and levels, power
 * level, HUD visibility, parry bonuses, achievements and statistics for an entity in an
 * EntityStore. Most readers fetch the SkillComponent through getSkillComponent and return a
 * default (0 XP, level 1, 0.0, empty map) when the entity has no skill data. The class also holds
 * process-wide static hook registries: mob-kill XP multipliers whose results are multiplied
 * together, a single kill-rarity provider, and PlayerGainXpEvent listeners. Each hook call is
 * wrapped so a hook that throws is logged and skipped rather than aborting the caller. The
 * deprecated SkillType overloads forward to the string-id methods using the enum constant's name.
 */
package com.eltavan.mmoskilltree.api;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.store.ZigAchievementStore;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.playerstats.PlayerStatsComponent;
import com.eltavan.common.settings.PlayerSettings;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.cast.NpcAbilityCastService;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.achievement.MmoAchievementSubject;
import com.eltavan.mmoskilltree.api.events.PlayerGainXpEvent;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.content.gate.CombatLevel;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.data.SkillType;
import com.eltavan.mmoskilltree.feedback.HudKey;
import com.eltavan.mmoskilltree.power.PowerLevelService;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;
import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MMOSkillTreeAPI {

    /**
     * Copy-on-write lists let hooks be added or removed while fireXpEvent or mobKillXpMultiplier
     * is iterating; each loop walks a snapshot, so a change made mid-loop only takes effect on the
     * next call. Duplicates are allowed: registering the same object twice makes it run twice, and
     * one remove call drops only one of the copies.
     */
    private static final CopyOnWriteArrayList<Consumer<PlayerGainXpEvent>> xpListeners = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<MobKillXpMultiplier> mobKillXpMultipliers = new CopyOnWriteArrayList<>();

    @FunctionalInterface
    public interface MobKillXpMultiplier {
        /**
         * The returned value is used as a factor on kill XP; a negative or NaN result is ignored
         * by mobKillXpMultiplier, while 0.0 is applied and zeroes the product.
         */
        double multiplier(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> victimRef, @Nonnull Ref<EntityStore> killerRef);
    }

    public static void registerMobKillXpMultiplier(@Nonnull MobKillXpMultiplier provider) {
        mobKillXpMultipliers.add(provider);
    }

    public static boolean removeMobKillXpMultiplier(@Nonnull MobKillXpMultiplier provider) {
        return mobKillXpMultipliers.remove(provider);
    }

    /**
     * Multiplies every provider's factor starting from 1.0, so with no usable providers the result
     * is 1.0. Example: providers returning 1.5, 2.0 and -1.0 give 1.5 * 2.0 = 3.0, because the
     * negative value is skipped.
     */
    public static double mobKillXpMultiplier(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> victimRef,
                                             @Nonnull Ref<EntityStore> killerRef) {
        if (mobKillXpMultipliers.isEmpty()) return 1.0;
        double product = 1.0;
        for (MobKillXpMultiplier provider : mobKillXpMultipliers) {
            try {
                double m = provider.multiplier(store, victimRef, killerRef);
                // Skipping here leaves the product unchanged, the same as a factor of 1.0;
                // positive infinity is not filtered and passes straight into the product.
                if (m < 0.0 || Double.isNaN(m)) continue;
                product *= m;
            } catch (Throwable t) {
                SafeLog.warn("MobKillXpMultiplier provider threw, ignoring: " + t.getMessage());
            }
        }
        return product;
    }

    /**
     * Only one rarity provider is active at a time; volatile makes a newly registered provider
     * visible to threads calling killRarity without extra locking.
     */
    private static volatile KillRarityProvider killRarityProvider;

    @FunctionalInterface
    public interface KillRarityProvider {
        @Nullable
        String rarity(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> victimRef);
    }

    /**
     * The last registration wins. A warning is logged only when a different provider is displaced;
     * registering the same instance again changes nothing and logs nothing.
     */
    public static void registerKillRarityProvider(@Nonnull KillRarityProvider provider) {
        KillRarityProvider current = killRarityProvider;
        if (current != null && current != provider) {
            SafeLog.warn("KillRarityProvider replaced: " + current.getClass().getName()
                    + " -> " + provider.getClass().getName());
        }
        killRarityProvider = provider;
    }

    /**
     * Compared by identity, so a provider that has already been replaced by another one returns
     * false and leaves the current provider in place.
     */
    public static boolean removeKillRarityProvider(@Nonnull KillRarityProvider provider) {
        if (killRarityProvider == provider) {
            killRarityProvider = null;
            return true;
        }
        return false;
    }

    @Nullable
    public static String killRarity(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> victimRef) {
        // The volatile field is read once into a local, so a concurrent removal between the null
        // check and the call cannot cause a NullPointerException.
        KillRarityProvider provider = killRarityProvider;
        if (provider == null) return null;
        try {
            String rarity = provider.rarity(store, victimRef);
            // Blank strings are turned into null, so callers only need a null check to treat a
            // kill as having no rarity.
            return (rarity == null || rarity.isBlank()) ? null : rarity;
        } catch (Throwable t) {
            SafeLog.warn("KillRarityProvider threw, treating the kill as unqualified: " + t.getMessage());
            return null;
        }
    }

    public static void addXpListener(@Nonnull Consumer<PlayerGainXpEvent> listener) {
        xpListeners.add(listener);
    }

    public static boolean removeXpListener(@Nonnull Consumer<PlayerGainXpEvent> listener) {
        return xpListeners.remove(listener);
    }

    /**
     * Listeners run synchronously on the caller's thread in registration order; a listener that
     * throws is logged and the remaining listeners still receive the event.
     */
    public static void fireXpEvent(@Nonnull PlayerGainXpEvent event) {
        for (Consumer<PlayerGainXpEvent> listener : xpListeners) {
            try {
                listener.accept(event);
            } catch (Throwable t) {
                SafeLog.warn("PlayerGainXpEvent listener threw: " + t.getMessage());
            }
        }
    }

    /**
     * Null store or ref gives null instead of throwing. When the plugin instance exists, lookup
     * goes through its player registry; otherwise it reads the component straight from the store.
     */
    public static SkillComponent getSkillComponent(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null) return null;
        MMOSkillTreePlugin plugin = MMOSkillTreePlugin.getInstance();
        if (plugin != null) return plugin.players().peekComponent(store, ref);
        return store.getComponent(ref, SkillComponent.TYPE);
    }

    /**
     * Unlike getSkillComponent, there are no null checks here. On the fallback path a fresh
     * component is queued on the command buffer and that same instance is returned, so the caller
     * can fill it in before the buffer is applied.
     */
    public static SkillComponent getOrCreateSkillComponent(Store<EntityStore> store, CommandBuffer<EntityStore> commandBuffer, Ref<EntityStore> ref) {
        MMOSkillTreePlugin plugin = MMOSkillTreePlugin.getInstance();
        if (plugin != null) return plugin.players().getOrCreateComponent(store, commandBuffer, ref);
        SkillComponent skills = store.getComponent(ref, SkillComponent.TYPE);
        if (skills == null) {
            skills = new SkillComponent();
            commandBuffer.addComponent(ref, SkillComponent.TYPE, skills);
        }
        return skills;
    }

    /**
     * Returns 0 for an entity without skill data; otherwise the value comes from CombatLevel.max
     * over the component.
     */
    public static int getCombatLevel(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        SkillComponent skills = getSkillComponent(store, ref);
        return skills == null ? 0 : CombatLevel.max(skills);
    }

    /**
     * The key must exactly match a StatSourceAggregator.StatKey constant name, case included; an
     * unknown name yields 0.0 instead of an exception. The sum is taken with a null third
     * argument.
     */
    public static double statRewardSum(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull String statKey) {
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null || statKey == null) return 0.0;
        StatSourceAggregator.StatKey key;
        try {
            key = StatSourceAggregator.StatKey.valueOf(statKey);
        } catch (IllegalArgumentException e) {
            return 0.0;
        }
        return StatSourceAggregator.sum(skills, key, null);
    }

    /**
     * Without skill data this reports the configured minimum power rather than 0, so the result
     * stays within the service's min/max range.
     */
    public static double getPowerLevel(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        SkillComponent skills = getSkillComponent(store, ref);
        PowerLevelService service = PowerLevelService.getInstance();
        if (skills == null) return service.minPower();
        return service.getOrCompute(store, ref, skills);
    }

    public static double getPowerLevelMin() {
        return PowerLevelService.getInstance().getSettings().minPower();
    }

    public static double getPowerLevelMax() {
        return PowerLevelService.getInstance().getSettings().maxPower();
    }

    /**
     * Unknown keys count as visible. The quest HUD is the one key decided by the "Quest_Tracker"
     * player setting instead of the skill component; any other key uses the component's flag, or
     * the key's default when the player has no skill data.
     */
    public static boolean isHudVisible(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String hudKey) {
        HudKey key = HudKey.byKey(hudKey);
        if (key == null) return true;
        if (key == HudKey.QUEST) {
            return PlayerSettings.shown(store, ref, "Quest_Tracker");
        }
        SkillComponent skills = getSkillComponent(store, ref);
        return skills == null ? key.defaultVisible : skills.isHudVisible(key);
    }

    public static long getXp(Store<EntityStore> store, Ref<EntityStore> ref, String skillId) {
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills != null && skillId != null) return skills.getXpByName(skillId);
        return 0;
    }

    @Deprecated
    public static long getXp(Store<EntityStore> store, Ref<EntityStore> ref, SkillType skill) {
        return skill != null ? getXp(store, ref, skill.name()) : 0;
    }

    /**
     * A missing player or null id reports level 1, not 0, matching the default used by the other
     * level readers.
     */
    public static int getLevel(Store<EntityStore> store, Ref<EntityStore> ref, String skillId) {
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills != null && skillId != null) return skills.getLevelByName(skillId);
        return 1;
    }

    @Deprecated
    public static int getLevel(Store<EntityStore> store, Ref<EntityStore> ref, SkillType skill) {
        return skill != null ? getLevel(store, ref, skill.name()) : 1;
    }

    public static long getTotalXp(Store<EntityStore> store, Ref<EntityStore> ref) {
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null) return 0;
        return skills.getTotalXp();
    }

    public static int getTotalLevel(Store<EntityStore> store, Ref<EntityStore> ref) {
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null) return 1;
        return skills.getSummedTotalLevel();
    }

    /**
     * Returns a new HashMap in every case, so a caller can modify the result without touching the
     * component's xpMap.
     */
    public static Map<String, Long> getAllXpByName(Store<EntityStore> store, Ref<EntityStore> ref) {
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null) return new HashMap<>();
        return new HashMap<>(skills.xpMap);
    }

    /**
     * Entries whose names do not map to a SkillType are dropped, so skills without an enum
     * constant never appear in this map.
     */
    @Deprecated
    public static Map<SkillType, Long> getAllXp(Store<EntityStore> store, Ref<EntityStore> ref) {
        Map<SkillType, Long> result = new HashMap<>();
        for (Map.Entry<String, Long> entry : getAllXpByName(store, ref).entrySet()) {
            SkillType type = SkillType.fromString(entry.getKey());
            if (type != null) result.put(type, entry.getValue());
        }
        return result;
    }

    /**
     * Iterates the registry's skill ids rather than the component's stored XP, so every registered
     * skill appears, with level 1 when there is no skill data, and ids held only in the component
     * are left out.
     */
    public static Map<String, Integer> getAllLevelsByName(Store<EntityStore> store, Ref<EntityStore> ref) {
        Map<String, Integer> levels = new HashMap<>();
        SkillComponent skills = getSkillComponent(store, ref);
        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            levels.put(skillId, skills == null ? 1 : skills.getLevelByName(skillId));
        }
        return levels;
    }

    /**
     * Every SkillType constant gets an entry, using level 1 when the name-keyed map has no value
     * for it.
     */
    @Deprecated
    public static Map<SkillType, Integer> getAllLevels(Store<EntityStore> store, Ref<EntityStore> ref) {
        Map<String, Integer> byName = getAllLevelsByName(store, ref);
        Map<SkillType, Integer> levels = new HashMap<>();
        for (SkillType skill : SkillType.values()) {
            Integer level = byName.get(skill.name());
            levels.put(skill, level != null ? level : 1);
        }
        return levels;
    }

    public static boolean addXp(Store<EntityStore> store, Ref<EntityStore> ref, String skillId, long amount) {
        return addXp(store, ref, skillId, amount, false);
    }

    /**
     * Returns false without changing anything for null arguments, a non-positive amount, missing
     * skill data, or a skill already at or above its max-level XP. Example: a max-level threshold
     * of 1000 with 950 current XP and an amount of 100 adds only 50, and the notification reports
     * 50.
     */
    public static boolean addXp(Store<EntityStore> store, Ref<EntityStore> ref, String skillId, long amount, boolean showNotification) {
        if (store == null || ref == null || skillId == null || amount <= 0) return false;
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null) return false;
        int maxLevel = CustomSkillsConfig.getInstance().getMaxLevel(skillId);
        long maxXp = SkillComponent.getXpForLevel(maxLevel);
        long currentXp = skills.getXpByName(skillId);
        if (currentXp >= maxXp) return false;
        // Clamp so the skill never goes past its max-level XP
        if (currentXp + amount > maxXp) amount = maxXp - currentXp;
        skills.addByName(skillId, amount);
        if (showNotification) {
            // The notification receives the clamped amount, so the player sees the XP actually
            // added.
            PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
            SkillService.notifyXpGain(playerRef, skills, skillId, amount);
        }
        return true;
    }

    @Deprecated
    public static boolean addXp(Store<EntityStore> store, Ref<EntityStore> ref, SkillType skill, long amount) {
        return skill != null && addXp(store, ref, skill.name(), amount);
    }

    /**
     * Unlike addXp, no clamping is done here; the result and any lower bound are whatever
     * removeByName returns and enforces.
     */
    public static boolean removeXp(Store<EntityStore> store, Ref<EntityStore> ref, String skillId, long amount) {
        if (store == null || ref == null || skillId == null || amount <= 0) return false;
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null) return false;
        return skills.removeByName(skillId, amount);
    }

    @Deprecated
    public static boolean removeXp(Store<EntityStore> store, Ref<EntityStore> ref, SkillType skill, long amount) {
        return skill != null && removeXp(store, ref, skill.name(), amount);
    }

    /**
     * Zero is accepted, which allows a full reset; only negative amounts are rejected. The
     * max-level cap that addXp applies is not checked here.
     */
    public static boolean setXp(Store<EntityStore> store, Ref<EntityStore> ref, String skillId, long amount) {
        if (store == null || ref == null || skillId == null || amount < 0) return false;
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null) return false;
        skills.setXpByName(skillId, amount);
        return true;
    }

    @Deprecated
    public static boolean setXp(Store<EntityStore> store, Ref<EntityStore> ref, SkillType skill, long amount) {
        return skill != null && setXp(store, ref, skill.name(), amount);
    }

    public static int calculateLevelFromXp(long xp) {
        return SkillComponent.calculateLevel(xp);
    }

    public static long getXpRequiredForLevel(int level) {
        return SkillComponent.getXpForLevel(level);
    }

    /**
     * Fraction of the way from the current level's XP threshold to the next one. Example:
     * thresholds 300 and 500 with 400 XP give (400 - 300) / (500 - 300) = 0.5. Equal thresholds
     * return 1.0, which avoids dividing by zero.
     */
    public static double getLevelProgress(Store<EntityStore> store, Ref<EntityStore> ref, String skillId) {
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null || skillId == null) return 0.0;
        long xp = skills.getXpByName(skillId);
        int currentLevel = skills.getLevelByName(skillId);
        long currentLevelXp = SkillComponent.getXpForLevel(currentLevel);
        long nextLevelXp = SkillComponent.getXpForLevel(currentLevel + 1);
        if (nextLevelXp == currentLevelXp) return 1.0;
        return (double)(xp - currentLevelXp) / (double)(nextLevelXp - currentLevelXp);
    }

    @Deprecated
    public static double getLevelProgress(Store<EntityStore> store, Ref<EntityStore> ref, SkillType skill) {
        return skill != null ? getLevelProgress(store, ref, skill.name()) : 0.0;
    }

    public static double getParryCounterattackBonus(Store<EntityStore> store, Ref<EntityStore> ref) {
        return getParryBonus(store, ref, SkillTreeService::getParryCounterattackForSkill);
    }

    public static double getParryReflectBonus(Store<EntityStore> store, Ref<EntityStore> ref) {
        return getParryBonus(store, ref, SkillTreeService::getParryReflectForSkill);
    }

    public static double getParryStaminaDrainBonus(Store<EntityStore> store, Ref<EntityStore> ref) {
        return getParryBonus(store, ref, SkillTreeService::getParryStaminaDrainForSkill);
    }

    public static double getParryStunDamageBonus(Store<EntityStore> store, Ref<EntityStore> ref) {
        return getParryBonus(store, ref, SkillTreeService::getParryStunDamageForSkill);
    }

    /**
     * Lets the four public parry getters share one lookup and differ only in which
     * SkillTreeService method reads the bonus.
     */
    @FunctionalInterface
    private interface ParrySkillResolver {
        double resolve(SkillComponent skills, CombatWeaponUtil.CombatSkillResult combatSkill);
    }

    /**
     * With no skill data the bonus is 0.0. Otherwise the combat skill is resolved for the same
     * entity and passed with its skills to the resolver, so the bonus depends on what
     * CombatWeaponUtil resolves at call time.
     */
    private static double getParryBonus(Store<EntityStore> store, Ref<EntityStore> ref, ParrySkillResolver resolver) {
        SkillComponent skills = getSkillComponent(store, ref);
        if (skills == null) return 0.0;
        CombatWeaponUtil.CombatSkillResult combatSkill = CombatWeaponUtil.resolveCombatSkill(store, ref);
        return resolver.resolve(skills, combatSkill);
    }

    public static boolean hasSkillData(Store<EntityStore> store, Ref<EntityStore> ref) {
        return getSkillComponent(store, ref) != null;
    }

    @Deprecated
    public static SkillType[] getSkillTypes() {
        return SkillType.values();
    }

    /**
     * Same plugin-or-store lookup as getSkillComponent, but for the ZigProgressComponent that
     * holds achievement state.
     */
    public static ZigProgressComponent getAchievementComponent(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null) return null;
        MMOSkillTreePlugin plugin = MMOSkillTreePlugin.getInstance();
        if (plugin != null) return plugin.players().peekComponent(store, ref, ZigProgressComponent.TYPE);
        return store.getComponent(ref, ZigProgressComponent.TYPE);
    }

    public static boolean isAchievementUnlocked(Store<EntityStore> store, Ref<EntityStore> ref, String achievementId) {
        ZigProgressComponent comp = getAchievementComponent(store, ref);
        return comp != null && comp.achievementStatus(achievementId).isUnlocked();
    }

    /**
     * Reads the progress of the achievement's criterion at index 0 only, keyed through
     * AchievementService.progressKeyOf; 0 when the player has no achievement component.
     */
    public static long getAchievementProgress(Store<EntityStore> store, Ref<EntityStore> ref, String achievementId) {
        ZigProgressComponent comp = getAchievementComponent(store, ref);
        return comp == null ? 0 : ZigAchievementStore.INSTANCE.criterionProgress(
                MmoAchievementSubject.of(comp).toSubject(), achievementId,
                AchievementService.progressKeyOf(achievementId, 0));
    }

    public static int getAchievementPoints(Store<EntityStore> store, Ref<EntityStore> ref) {
        ZigProgressComponent comp = getAchievementComponent(store, ref);
        return comp != null ? AchievementService.getInstance().getTotalPoints(comp) : 0;
    }

    public static boolean pinAchievement(Store<EntityStore> store, Ref<EntityStore> ref, String achievementId) {
        ZigProgressComponent comp = getAchievementComponent(store, ref);
        return comp != null && AchievementService.getInstance().pin(comp, achievementId);
    }

    public static boolean unpinAchievement(Store<EntityStore> store, Ref<EntityStore> ref, String achievementId) {
        ZigProgressComponent comp = getAchievementComponent(store, ref);
        return comp != null && AchievementService.getInstance().unpin(comp, achievementId);
    }

    /**
     * With no achievement component the result is an immutable empty list, so callers should not
     * try to add to it.
     */
    public static List<String> getPinnedAchievements(Store<EntityStore> store, Ref<EntityStore> ref) {
        ZigProgressComponent comp = getAchievementComponent(store, ref);
        return comp != null ? AchievementService.getInstance().getPinned(comp) : Collections.emptyList();
    }

    /**
     * Returns a StatisticsComponent view built over the player's PlayerStatsComponent record, or
     * null when the record or either argument is missing.
     */
    public static StatisticsComponent getStatistics(Store<EntityStore> store, Ref<EntityStore> ref) {
        if (store == null || ref == null) return null;
        PlayerStatsComponent record = PlayerStatsComponent.peek(store, ref);
        return record == null ? null : StatisticsComponent.viewOf(record.view());
    }

    public static long getStatTotal(Store<EntityStore> store, Ref<EntityStore> ref, String canonicalKey) {
        StatisticsComponent comp = getStatistics(store, ref);
        return comp != null ? comp.getTotal(canonicalKey) : 0L;
    }

    /**
     * Claims are looked up by achievement id alone; no player is involved, and the answer comes
     * from the shared ServerFirstClaimStore instance.
     */
    public static ServerFirstClaimStore.Claim getServerFirstClaim(String achievementId) {
        return ServerFirstClaimStore.getInstance().getClaim(achievementId);
    }

    /**
     * Delegates directly; the boolean result is whatever NpcAbilityCastService.cast reports for
     * this caster and ability id.
     */
    public static boolean castNpcAbility(Store<EntityStore> store, Ref<EntityStore> casterRef, String abilityId) {
        return NpcAbilityCastService.cast(store, casterRef, abilityId);
    }
}
