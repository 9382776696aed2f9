package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.stats.EquipStatBridge;
import com.eltavan.mmoskilltree.ability.effect.MmoSummonComponent;
import com.eltavan.mmoskilltree.ability.input.AbilityInputGameModeSystem;
import com.eltavan.mmoskilltree.ability.modifier.GearAbilityModSource;
import com.eltavan.mmoskilltree.achievement.AchievementComponent;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.quest.QuestComponent;
import com.eltavan.mmoskilltree.reward.MmoStats;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Startup wiring for ECS components + systems.
 */
public final class SystemBootstrap {

    /**
     * Holds static methods only, so it is never instantiated.
     */
    private SystemBootstrap() {}

    /**
     * Register the persisted + transient components. {@link SkillComponent}, {@link QuestComponent},
     * {@link AchievementComponent} and {@link StatisticsComponent} are registered with a codec for
     * persistence; {@link MmoSummonComponent} is registered without one. Each registration failure is
     * logged and doesn't stop the others. Returns the {@code MmoSummonComponent} type, or null if its
     * registration threw.
     */
    @Nullable
    public static ComponentType<EntityStore, MmoSummonComponent> registerComponentTypes(@Nonnull JavaPlugin plugin) {
        // Register SkillComponent with codec for persistence
        try {
            // On failure TYPE keeps its earlier value, which may be null, and code that reads
            // SkillComponent.TYPE would then get nothing back; RegenTickingSystem reads it.
            ComponentType<EntityStore, SkillComponent> result =
                    plugin.getEntityStoreRegistry().registerComponent(SkillComponent.class, "mmoskilltree:skills", SkillComponent.CODEC);
            SafeLog.info("registerComponent returned: " + result);
            // Static TYPE fields are the handles other systems use to look components up, so they
            // must be set before any system ticks.
            SkillComponent.TYPE = result;
            SafeLog.info("SkillComponent.TYPE registered with codec for persistence");
        } catch (Exception e) {
            SafeLog.severe("Failed to register SkillComponent: " + e.getMessage());
        }

        // Register QuestComponent with codec for persistence
        try {
            // The string ids are the persistence keys; renaming one stops data saved under the old
            // id from loading.
            ComponentType<EntityStore, QuestComponent> questResult =
                    plugin.getEntityStoreRegistry().registerComponent(QuestComponent.class, "mmoskilltree:quests", QuestComponent.CODEC);
            QuestComponent.TYPE = questResult;
            SafeLog.info("QuestComponent.TYPE registered with codec for persistence");
        } catch (Exception e) {
            SafeLog.severe("Failed to register QuestComponent: " + e.getMessage());
        }

        // Register AchievementComponent with codec for persistence
        try {
            ComponentType<EntityStore, AchievementComponent> achResult =
                    plugin.getEntityStoreRegistry().registerComponent(AchievementComponent.class, "mmoskilltree:achievements", AchievementComponent.CODEC);
            AchievementComponent.TYPE = achResult;
            SafeLog.info("AchievementComponent.TYPE registered with codec for persistence");
        } catch (Exception e) {
            SafeLog.severe("Failed to register AchievementComponent: " + e.getMessage());
        }

        // Register StatisticsComponent with codec for persistence.
        try {
            ComponentType<EntityStore, StatisticsComponent> statsResult =
                    plugin.getEntityStoreRegistry().registerComponent(StatisticsComponent.class, "mmoskilltree:statistics", StatisticsComponent.CODEC);
            StatisticsComponent.TYPE = statsResult;
            SafeLog.info("StatisticsComponent.TYPE registered with codec for persistence");
        } catch (Exception e) {
            SafeLog.severe("Failed to register StatisticsComponent: " + e.getMessage());
        }

        // Register MmoSummonComponent (transient, no codec). Left null if registration fails.
        ComponentType<EntityStore, MmoSummonComponent> summonComponentType = null;
        try {
            // Registered with a constructor instead of a codec, so this component is not saved.
            summonComponentType = plugin.getEntityStoreRegistry().registerComponent(
                    MmoSummonComponent.class, MmoSummonComponent::new);
            SafeLog.info("MmoSummonComponent type registered (transient, no codec)");
        } catch (Exception e) {
            SafeLog.severe("Failed to register MmoSummonComponent: " + e.getMessage());
        }
        // Null here tells the caller that summons have no component type.
        return summonComponentType;
    }

    /**
     * Call this after registerComponentTypes, since the systems read the static TYPE fields set
     * there.
     */
    public static void registerSystems(@Nonnull JavaPlugin plugin, @Nullable EquipStatBridge equipStatBridge) {
        // Bind the equip-stat bridge to the MmoStats key segments when one is available.
        if (equipStatBridge != null) {
            // Without a bridge the key segments are left unbound.
            MmoStats.KeySegments.bindBridge(equipStatBridge);
        }

        // Block breaking XP system, ordered against the shared BREAK_BLOCK producer when possible.
        registerBreakBlockSystem(plugin);
        // Systems are added in the order written. Unlike the component registrations, nothing here
        // is wrapped in a try, so any failure stops every system after it from registering.
        plugin.getEntityStoreRegistry().registerSystem(new CombatDamageEventSystem());
        // Gear ability-modifier recompute triggers.
        plugin.getEntityStoreRegistry().registerSystem(new GearAbilityModSource.ActiveSlotTrigger() {});
        plugin.getEntityStoreRegistry().registerSystem(new GearAbilityModSource.ContentChangeTrigger() {});
        plugin.getEntityStoreRegistry().registerSystem(new GearAbilityModSource.UtilityContentChangeTrigger() {});
        plugin.getEntityStoreRegistry().registerSystem(new CombatXpEventSystem());
        plugin.getEntityStoreRegistry().registerSystem(new PlayerDeathEventSystem());
        // Passive regeneration ticking system (health/mana regen, health paused after damage)
        plugin.getEntityStoreRegistry().registerSystem(new RegenTickingSystem());
        // Movement-XP ticking system (sprint/swim distance, landing quality)
        plugin.getEntityStoreRegistry().registerSystem(new MovementXpTickingSystem());
        plugin.getEntityStoreRegistry().registerSystem(new AbilityDotTickingSystem());
        plugin.getEntityStoreRegistry().registerSystem(new AbilityHudTickingSystem());
        plugin.getEntityStoreRegistry().registerSystem(new AbilityInputGameModeSystem());
        plugin.getEntityStoreRegistry().registerSystem(new ConsumeItemEventSystem());
        plugin.getEntityStoreRegistry().registerSystem(new com.eltavan.mmoskilltree.event.XpTokenAutoPickupEventSystem());
        // Region-enter objective ticker (REACH_LOCATION).
        plugin.getEntityStoreRegistry().registerSystem(new ReachLocationTickingSystem());
    }

    /**
     * Register the block-break XP system. If registering it ordered against the shared
     * {@code BREAK_BLOCK} producer throws IllegalArgumentException, log a warning and register
     * the unordered variant instead.
     */
    private static void registerBreakBlockSystem(@Nonnull JavaPlugin plugin) {
        // The ordered constructor throws IllegalArgumentException when the shared producer is
        // missing, and that exception is the signal to fall back.
        try {
            plugin.getEntityStoreRegistry().registerSystem(new BreakBlockEventSystem());
        } catch (IllegalArgumentException noSharedProducer) {
            SafeLog.warn("The shared BREAK_BLOCK producer is not registered, so block breaks run"
                    + " unordered against it: a break refused for an unmet requirement may still"
                    + " credit a quest. " + noSharedProducer.getMessage());
            // The false argument selects the unordered variant; any other exception from the first
            // attempt is not caught and propagates.
            plugin.getEntityStoreRegistry().registerSystem(new BreakBlockEventSystem(false));
        }
    }
}
