/*
 * Hooks two PlayerReadyEvent handlers, and each one defers its work to the player's world thread
 * via world.execute. Each handler returns early when the entity ref or PlayerRef is gone. The
 * FIRST-priority handler hydrates the player into the player-data registry and runs the one-time
 * state migrations, marking the data domains they touch as dirty. The default-priority handler
 * then rebuilds live state from the SkillComponent: offline XP resets, pending rewards, gauges,
 * stat modifiers under the world's rules, class passives and onboarding, ability unlocks and the
 * cooldown HUD, ending with a skill validation. Exceptions are logged with only their message, and
 * the class and HUD steps have their own catches so a failure there does not abort the steps after
 * them.
 */
package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.EventPriority;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerReadyEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.WorldEvictors;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.npc.placement.runtime.NpcPlacementReconciler;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.input.AbilityInputMigration;
import com.eltavan.mmoskilltree.ability.input.AbilityInputOverrides;
import com.eltavan.mmoskilltree.achievement.AchievementComponent;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.commandreward.CommandRewardService;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.config.ClassOnboardingConfig;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.content.reward.RewardExecutor;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.integration.stations.RpgStationsBridge;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.pages.classes.ClassHubPage;
import com.eltavan.mmoskilltree.quest.QuestComponent;
import com.eltavan.mmoskilltree.skill.PendingXpResetStore;
import com.eltavan.mmoskilltree.skill.SkillGauges;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.ui.hud.AbilityCooldownHud;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.validation.ContentAudit;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Wires the player-data coordinator into the {@link PlayerReadyEvent}. A {@link EventPriority#FIRST} handler hydrates
 * the player's data into the registry and runs the one-time state migrations; a second handler then replays the
 * player's skill state (pending XP resets, reward delivery, gauges, stat modifiers, class passives, ability HUD) on
 * the world thread.
 */
public final class PlayerReadyFlow {

    private static final AtomicBoolean assetEnumerationLogged = new AtomicBoolean(false);

    private PlayerReadyFlow() {
    }

    /**
     * Each call invokes registerGlobal twice, so calling this more than once adds a second pair of
     * handlers that run the whole flow again per ready event.
     */
    public static void register(@Nonnull MMOSkillTreePlugin plugin) {
        // FIRST priority lets this handler run before the default-priority one registered below,
        // so its world task is queued ahead of the replay task and the migrations are marked
        // before the skill state is replayed.
        plugin.getEventRegistry().registerGlobal(EventPriority.FIRST, PlayerReadyEvent.class, event -> {
            try {
                Player player = event.getPlayer();
                World world = player.getWorld();
                // With no world there is no thread to run on, so this player is skipped entirely,
                // including hydration and migrations.
                if (world == null) return;
                // All component reads and writes happen inside the world task, because the store
                // is only touched from the world thread here.
                world.execute(() -> {
                    try {
                        Ref<EntityStore> ref = player.getReference();
                        // The ref is read inside the task because the player may have left between
                        // the event firing and the task running.
                        if (ref == null) return;
                        Store<EntityStore> store = ref.getStore();
                        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
                        if (playerRef == null) return;
                        PlayerId pid = PlayerId.of(playerRef);
                        // Warm the registry with this player's data on the world thread.
                        if (pid != null) {
                            // Hydration happens before any peekComponent call below, so the
                            // migrations read the registry's view of this player; when PlayerId.of
                            // returns null the hydration is skipped but the migrations still run.
                            plugin.players().hydrate(new PlayerHandle(pid, ref, store, null));
                        }
                        // One-time statistics state migration.
                        StatisticsStateMigration.migrateOnce(store, ref, playerRef.getUsername());
                        // One-time commerce state migration.
                        SkillComponent skills = plugin.players().peekComponent(store, ref, SkillComponent.TYPE);
                        // The commerce migration receives the live Player component alongside the
                        // skills component peeked just above.
                        CommerceStateMigration.migrateOnce(playerRef,
                                store.getComponent(ref, Player.getComponentType()), skills);
                        // One-time import of the quest and achievement components into the PROGRESS domain.
                        ZigProgressComponent progress = plugin.players().peekComponent(store, ref,
                                ZigProgressComponent.TYPE);
                        // Quest and achievement components are imported into the shared progress
                        // component, and the Result reports through wrote() whether anything was
                        // written.
                        ProgressStateMigration.Result progressMove = ProgressStateMigration.migrateOnce(
                                playerRef,
                                plugin.players().peekComponent(store, ref, QuestComponent.TYPE),
                                plugin.players().peekComponent(store, ref, AchievementComponent.TYPE),
                                progress);
                        // Achievement key sweep runs after the move so it sees the imported keys.
                        int rekeyed = AchievementKeySweep.sweep(playerRef, progress);
                        // PROGRESS is marked once when either the import wrote or the sweep
                        // re-keyed at least one achievement; for example, no import write but 2
                        // re-keyed keys still marks it.
                        if (progressMove.wrote() || rekeyed > 0) {
                            plugin.players().markDirty(playerRef, PlayerDataDomain.PROGRESS);
                        }
                        // One-time move of settings out of PlayerSettingsComponent (skipped when that type is absent).
                        SettingsStateMigration.Result settingsMove = SettingsStateMigration.move(skills,
                                PlayerSettingsComponent.TYPE == null ? null
                                        : plugin.players().peekComponent(store, ref,
                                                PlayerSettingsComponent.TYPE));
                        // A single settings move can set both flags, in which case both HUD and
                        // SKILLS are marked dirty.
                        if (settingsMove.moved()) {
                            plugin.players().markDirty(playerRef, PlayerDataDomain.HUD);
                        }
                        if (settingsMove.resetSkills()) {
                            plugin.players().markDirty(playerRef, PlayerDataDomain.SKILLS);
                        }
                        // Persist only when the ability-input migration changed something.
                        if (AbilityInputMigration.migrateOnReady(playerRef, skills)) {
                            // Unlike the other migrations, which only mark domains dirty, an
                            // ability-input change is flushed at once.
                            plugin.players().markDirtyAndFlush(playerRef, PlayerDataDomain.SKILLS);
                        }
                    } catch (Exception e) {
                        // Catches failures inside the world task; only the message is logged, so a
                        // null-message exception logs as "null".
                        SafeLog.warn("Error in the player-data PlayerReadyEvent pass: " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                // Covers failures before the task is queued, such as reading the player or world.
                SafeLog.warn("Error in the player-data PlayerReadyEvent handler: " + e.getMessage());
            }
        });

        // Registered without a priority, so it runs after the FIRST-priority handler above on the
        // event thread.
        plugin.getEventRegistry().registerGlobal(PlayerReadyEvent.class, event -> {
            try {
                // These two calls run on the event thread on every ready event, outside the world
                // task.
                RpgStationsBridge.ensureInstalled();
                ContentAudit.runStartupAuditOnce();

                Player player = event.getPlayer();
                World world = player.getWorld();
                // The world is not null-checked here; a null world throws and is logged by the
                // outer catch, so the whole replay is skipped.
                world.execute(() -> {
                    try {
                        Ref<EntityStore> ref = player.getReference();
                        if (ref == null) return;
                        Store<EntityStore> store = ref.getStore();
                        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
                        if (playerRef == null) return;
                        SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                                .peekComponent(store, ref, SkillComponent.TYPE);
                        // Without a skills component nothing below runs, including pending reward
                        // delivery and the HUD.
                        if (skills == null) return;

                        // Quest-completion feats are back-filled before any XP is changed in this
                        // pass.
                        AchievementService.getInstance().backfillQuestCompletionFeats(store, ref);

                        NpcPlacementReconciler.requestSweep(world, store);

                        // The username is read once and reused by the XP-reset log line and the
                        // gauge publish.
                        String readyUsername = playerRef.getUsername();

                        // Apply XP resets queued while the player was offline.
                        if (PendingXpResetStore.getInstance().hasPending(playerRef.getUuid())) {
                            // Resets are applied in the order drained, so a later entry overwrites
                            // an earlier one for the same skill; for example, ("all", 0) then
                            // ("mining", 500) leaves every registered skill at 0 except MINING at
                            // 500.
                            List<PendingXpResetStore.PendingXpReset> resets =
                                    PendingXpResetStore.getInstance().drainResets(playerRef.getUuid());
                            for (PendingXpResetStore.PendingXpReset reset : resets) {
                                // "all" matches case-insensitively and writes the value to every
                                // id from allSkillIds as returned, without upper-casing.
                                if ("all".equalsIgnoreCase(reset.skill)) {
                                    for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
                                        skills.setXpByName(skillId, reset.value);
                                    }
                                } else if (SkillRegistry.getInstance().isKnownSkill(reset.skill)) {
                                    // The known-skill check gets the raw name; only the write uses
                                    // the upper-cased id, with Locale.ROOT so case mapping does
                                    // not depend on the server locale.
                                    skills.setXpByName(reset.skill.toUpperCase(java.util.Locale.ROOT), reset.value);
                                }
                            }
                            // XP changes can move levels, so skill-tree and command rewards are
                            // revalidated against the new values before the domain is marked.
                            SkillTreeService.validateAllRewards(store, ref, skills);
                            CommandRewardService.validateAllCommandRewards(skills);
                            MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.SKILLS);
                            MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.SKILLS);
                            // The count is of drained entries, so an entry naming an unknown skill
                            // is skipped yet still counted.
                            SafeLog.info("Applied " + resets.size() + " pending XP reset(s) for " + readyUsername);
                        }

                        // Deliver rewards persisted while this player was offline.
                        RewardExecutor.deliverPendingRewards(playerRef);

                        // Publish skill-XP gauges for this player.
                        if (playerRef.getUuid() != null) {
                            // Gauges are published only when the player has a UUID.
                            SkillGauges.publish(playerRef.getUuid(), readyUsername, skills);
                        }

                        // Stat bonuses follow the world's rules: reapply them where enabled, strip them where disabled.
                        boolean statBonuses = WorldScope.rulesFor(store).statBonusesEnabled();
                        // The same flag later decides whether class passives are applied or
                        // removed, so skill-tree, mastery and class bonuses all follow one world
                        // rule.
                        if (statBonuses) {
                            int reapplied = SkillTreeService.reapplyStatRewards(store, ref, skills);
                            if (reapplied > 0) {
                                SafeLog.info("Reapplied " + reapplied + " stat modifier(s) for " + playerRef.getUsername() + " on ready");
                            }
                            int sacReapplied = MasteryService.getInstance().reapplyStatSacrifices(store, ref, skills);
                            if (sacReapplied > 0) {
                                SafeLog.info("Reapplied " + sacReapplied + " mastery stat sacrifice(s) for "
                                        + playerRef.getUsername() + " on ready");
                            }
                        } else {
                            // Both skill-tree stat modifiers and mastery stat sacrifices are
                            // stripped, and the log line names the world resolved from the store.
                            SkillTreeService.removeAllStatModifiers(store, ref, skills);
                            MasteryService.getInstance().removeAllStatSacrifices(store, ref, skills);
                            SafeLog.info("World '" + WorldEvictors.worldOf(store).getName()
                                    + "' disables stat bonuses; stripped stat modifiers for "
                                    + playerRef.getUsername() + " on ready");
                        }

                        // Runs in both branches, after modifiers are reapplied or stripped.
                        SkillTreeService.rebuildAllStatSubstrate(store, ref, skills);

                        AbilityInputOverrides.reconcile(store, ref, skills);

                        try {
                            ClassService cs = ClassService.getInstance();
                            // One of three cases applies only when the class service is available:
                            // a matched class gets passives and an advancement recheck, an
                            // orphaned class only logs, and a classless player who has not seen
                            // the welcome may get the hub.
                            if (cs.isAvailable() && skills.hasClass() && !cs.isCurrentClassOrphaned(skills)) {
                                if (statBonuses) {
                                    cs.applyClassPassiveModifiers(store, ref, skills);
                                } else {
                                    cs.removeClassPassiveModifiers(store, ref, skills);
                                }
                                Player readyPlayerForClass = store.getComponent(ref,
                                        Player.getComponentType());
                                // The gate context is built after passives are applied or removed,
                                // from the Player component read just above.
                                GateSubject ctx = cs.buildContext(store, ref, readyPlayerForClass, skills);
                                // Only the number of newly unlocked advancements is logged; the
                                // ids themselves are not used here.
                                List<String> newAdv = cs.recheckAdvancements(store, ref, skills, ctx);
                                if (!newAdv.isEmpty()) {
                                    SafeLog.info("Unlocked " + newAdv.size() + " class advancement(s) for "
                                            + playerRef.getUsername() + " on ready");
                                }
                            } else if (cs.isAvailable() && skills.hasClass() && cs.isCurrentClassOrphaned(skills)) {
                                // The player has a class id that no loaded class pack matches: grant nothing.
                                SafeLog.info("Player " + playerRef.getUsername() + " has class id '"
                                        + skills.getCurrentClassId() + "' but no loaded class pack matches - "
                                        + "grants suspended until pack returns");
                            } else if (cs.isAvailable() && !skills.hasClass() && !skills.hasSeenClassWelcome()
                                    && ClassOnboardingConfig.getInstance().shouldAutoOpenOnFirstReady()) {
                                // First-ready auto-open of the class hub for a player without a class.
                                try {
                                    // Throwable is caught so a failure opening the page stays
                                    // inside this branch and does not reach the class catch below.
                                    Player readyPlayerForHub = store.getComponent(ref,
                                            Player.getComponentType());
                                    if (readyPlayerForHub != null) {
                                        readyPlayerForHub.getPageManager().openCustomPage(ref, store,
                                                new ClassHubPage(playerRef, true));
                                        SafeLog.info("Opened first-time ClassHubPage for "
                                                + playerRef.getUsername());
                                    }
                                } catch (Throwable t) {
                                    SafeLog.warn("Failed to auto-open ClassHubPage for "
                                            + playerRef.getUsername() + ": " + t.getMessage());
                                }
                            }
                        } catch (Exception e) {
                            SafeLog.warn("Failed to apply class passives for "
                                    + playerRef.getUsername() + ": " + e.getMessage());
                        }

                        // Back-fill ability unlocks from already claimed rewards.
                        int backfilled = SkillTreeService.backfillUnlockedAbilities(skills);
                        // Runs after the class step, so it still runs when that step fails.
                        if (backfilled > 0) {
                            SafeLog.info("Back-filled " + backfilled
                                    + " ability unlock(s) from claimed rewards for " + playerRef.getUsername());
                        }

                        // Install the ability cooldown HUD when abilities are enabled for this player.
                        try {
                            Player readyPlayer = store.getComponent(ref, Player.getComponentType());
                            // The HUD is added only when the Player component exists and ability
                            // settings enable it for that player.
                            if (readyPlayer != null && AbilitySettingsConfig.getInstance().isEnabledFor(readyPlayer)) {
                                AbilityCooldownHud hud = new AbilityCooldownHud(playerRef);
                                readyPlayer.getHudManager().addCustomHud(playerRef, hud);
                                // An update is pushed right after the HUD is added, so it shows
                                // the current cooldown state from the start.
                                hud.pushUpdate(skills, true);
                            }
                        } catch (Exception e) {
                            SafeLog.warn("Failed to install ability cooldown HUD for "
                                    + playerRef.getUsername() + ": " + e.getMessage());
                        }

                        // Skill validation is the last step and sees every change made earlier in
                        // this pass.
                        SkillService.validateOnReady(store, ref, skills);
                    } catch (Exception e) {
                        // Any exception before the class step aborts the rest of this pass, and
                        // only its message is logged.
                        SafeLog.warn("Error in PlayerReadyEvent world.execute: " + e.getMessage());
                    }
                });
            } catch (Exception e) {
                SafeLog.warn("Error in PlayerReadyEvent handler: " + e.getMessage());
            }
        });
    }
}
