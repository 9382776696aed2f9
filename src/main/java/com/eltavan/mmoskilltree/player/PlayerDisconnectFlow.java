package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerDisconnectEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.effect.AbilityDotService;
import com.eltavan.mmoskilltree.ability.effect.AbilityGroundZoneService;
import com.eltavan.mmoskilltree.ability.effect.AbilityMarkService;
import com.eltavan.mmoskilltree.ability.effect.AbilityProjectileQueue;
import com.eltavan.mmoskilltree.ability.effect.AbilityStateService;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.event.ConsumeItemEventSystem;
import com.eltavan.mmoskilltree.event.MovementXpTickingSystem;
import com.eltavan.mmoskilltree.event.ReachLocationTickingSystem;
import com.eltavan.mmoskilltree.feedback.NotificationThrottle;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skill.SkillGauges;
import com.eltavan.mmoskilltree.skilltree.ComboStateService;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.statistics.StatisticsService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Disconnect-time teardown: clears per-player in-memory state across services, strips this
 * plugin's stat modifiers from the leaving player, marks their skills dirty and hands the
 * session to the repository's disconnect cleanup.
 */
public final class PlayerDisconnectFlow {

    private PlayerDisconnectFlow() {}

    /**
     * Register the disconnect handler. Entity cleanup runs on the player's world thread; the
     * repository's {@code onDisconnect} is called on every path that knows the player's id.
     */
    public static void register(@Nonnull MMOSkillTreePlugin plugin) {
        // The handler body is wrapped in a catch-all so no throwable from cleanup ever reaches the
        // event bus.
        plugin.getEventRegistry().register(PlayerDisconnectEvent.class, event -> {
            try {
                PlayerRef playerRef = event.getPlayerRef();
                // Runs before the uuid check, so it happens even for a ref without a uuid.
                NotificationThrottle.removePlayer(playerRef);

                UUID playerId = playerRef.getUuid();
                if (playerId != null) {
                    // safeCleanup: a throwable escaping one service must not skip the remaining
                    // clears or reach the event bus; a swallowed throwable is logged.
                    safeCleanup("ComboStateService", () -> ComboStateService.getInstance().clearPlayer(playerId));
                    // Each step is wrapped separately, so one failing service does not skip the
                    // ones after it.
                    safeCleanup("MovementXpTickingSystem", () -> MovementXpTickingSystem.clearPlayer(playerId));
                    safeCleanup("AbilityStateService", () -> AbilityStateService.getInstance().clearPlayer(playerId));
                    // Drop dots this player applied that are still ticking.
                    safeCleanup("AbilityDotService", () -> AbilityDotService.getInstance().clearMatching(null, playerId));
                    safeCleanup("AbilityMarkService", () -> AbilityMarkService.getInstance().clearPlayer(playerId));
                    // Drop their ground zones and queued projectiles.
                    safeCleanup("AbilityGroundZoneService", () -> AbilityGroundZoneService.getInstance().clearForPlayer(playerId));
                    safeCleanup("AbilityProjectileQueue", () -> AbilityProjectileQueue.getInstance().clearForPlayer(playerId));
                    safeCleanup("ReachLocationTickingSystem", () -> ReachLocationTickingSystem.clearPlayer(playerId));
                    safeCleanup("ConsumeItemEventSystem", () -> ConsumeItemEventSystem.clearPlayer(playerId));
                    safeCleanup("StatisticsService", () -> StatisticsService.getInstance().clearPlayer(playerId));
                    safeCleanup("SkillGauges", () -> SkillGauges.clearPlayer(playerId));
                }
                // Keyed by username, not uuid, so it runs even when the uuid is missing.
                PermissionUtil.clearLevelCapCache(playerRef.getUsername());

                // Without a live world there are no entity components to clean, but the session
                // still goes through the repository's disconnect cleanup.
                UUID worldUuid = playerRef.getWorldUuid();
                if (worldUuid == null) {
                    if (playerId != null) {
                        // Without a world no world-thread task runs, so onDisconnect must be
                        // called here or it would never run for this player.
                        plugin.players().onDisconnect(new PlayerId(playerId));
                    }
                    // Returning here skips the stat-modifier cleanup, since there is no entity to
                    // strip.
                    return;
                }
                World world = Universe.get().getWorld(worldUuid);
                if (world == null || !world.isAlive()) {
                    // Same as the null-world branch above.
                    if (playerId != null) {
                        // A dead or missing world cannot run the task below, so the session is
                        // released immediately instead.
                        plugin.players().onDisconnect(new PlayerId(playerId));
                    }
                    return;
                }

                // Captured here for use on the world thread.
                final PlayerId disconnectId = playerId != null ? new PlayerId(playerId) : null;
                // Entity components may only be touched on the world's own thread; the rest of the
                // cleanup runs there later.
                world.execute(() -> {
                    try {
                        // Resolve the player's Ref when the task runs, not at dispatch time.
                        Ref<EntityStore> ref = playerRef.getReference();
                        // A live ref means the entity is still in the store; otherwise cleanup
                        // falls back to the holder.
                        if (ref != null) {
                            Store<EntityStore> store = ref.getStore();
                            Player discPlayer = store.getComponent(ref, Player.getComponentType());
                            if (discPlayer != null) {
                                discPlayer.getHudManager().removeCustomHud(
                                    playerRef, "mmoskilltree.ability_cooldown");
                            }
                            // Peek, never create: no component is attached for a player being removed.
                            SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                                .peekComponent(store, ref, SkillComponent.TYPE);
                            // This return still runs the finally block below, so onDisconnect is
                            // reached even without skills.
                            if (skills == null) {
                                return;
                            }
                            // Stamped before finalizing gauges and stripping modifiers, so the
                            // disconnect time is recorded with the rest of the data.
                            skills.lastSeenMs = System.currentTimeMillis();
                            UUID leavingId = playerRef.getUuid();
                            if (leavingId != null) {
                                SkillGauges.finalizePlayer(leavingId, playerRef.getUsername(), skills);
                            }
                            // Strip this plugin's skill-tree stat modifiers, mastery sacrifices and
                            // stat substrate from the entity.
                            SkillTreeService.removeAllStatModifiers(store, ref, skills);
                            MasteryService.getInstance().removeAllStatSacrifices(store, ref, skills);
                            SkillTreeService.removeAllStatSubstrate(store, ref);
                            try {
                                // Class passives are guarded separately, so a failure there does
                                // not skip marking the skills dirty.
                                ClassService.getInstance().removeClassPassiveModifiers(store, ref, skills);
                            } catch (Throwable t) {
                                SafeLog.warn("Failed to remove class passives on disconnect: " + t.getMessage());
                            }
                            MMOSkillTreePlugin.getInstance().players()
                                .markDirty(store, ref, PlayerDataDomain.SKILLS);
                            return;
                        }
                        // No live ref: clean up through the player's holder instead.
                        Holder<EntityStore> holder = playerRef.getHolder();
                        if (holder == null) {
                            return;
                        }
                        SkillComponent skills = holder.getComponent(SkillComponent.TYPE);
                        if (skills == null) {
                            return;
                        }
                        skills.lastSeenMs = System.currentTimeMillis();
                        UUID leavingId = playerRef.getUuid();
                        if (leavingId != null) {
                            SkillGauges.finalizePlayer(leavingId, playerRef.getUsername(), skills);
                        }
                        // Mirror of the live-ref path above, on the holder.
                        SkillTreeService.removeAllStatModifiers(holder, skills);
                        MasteryService.getInstance().removeAllStatSacrifices(holder, skills);
                        SkillTreeService.removeAllStatSubstrate(holder);
                        // Remove class passive stat bonuses directly by stat name and "class:<id>" key.
                        try {
                            ClassService cs = ClassService.getInstance();
                            if (cs.isAvailable()) {
                                for (SkillReward r : cs.getEffectiveGrants(skills).getPassiveRewards()) {
                                    // Only health, stamina and mana rewards become stat modifiers;
                                    // other passive types have nothing to remove here.
                                    String statName = switch (r.getType()) {
                                        case STAT_HEALTH -> "HEALTH";
                                        case STAT_STAMINA -> "STAMINA";
                                        case STAT_MANA -> "MANA";
                                        default -> null;
                                    };
                                    if (statName != null) {
                                        // The "class:" + reward id key must match the key used
                                        // when the bonus was applied, or nothing is removed.
                                        StatModifierUtil.removeStatBonusByName(holder, statName, "class:" + r.getId());
                                    }
                                }
                            }
                        } catch (Throwable t) {
                            SafeLog.warn("Holder-path class passive cleanup failed: " + t.getMessage());
                        }
                        // The holder cleanup mutated the skills; mark the session dirty.
                        if (disconnectId != null) {
                            PlayerSession ds = plugin.players().get(disconnectId);
                            if (ds != null) {
                                // The holder path has no store/ref to resolve, so the session is
                                // looked up by the captured id.
                                ds.markDirty(PlayerDataDomain.SKILLS);
                            }
                        }
                    } catch (Exception e) {
                        SafeLog.warn("Error removing modifiers on world thread: " + e.getMessage());
                    } finally {
                        // Runs on every world-thread path, after the skills were marked dirty.
                        if (disconnectId != null) {
                            // onDisconnect runs after the dirty marks, so the released session
                            // still carries the SKILLS change; it also runs after an exception.
                            plugin.players().onDisconnect(disconnectId);
                        }
                    }
                });
            } catch (Throwable t) {
                // An unhandled throwable must never reach the event bus; log it instead.
                SafeLog.warn(
                        "Error in PlayerDisconnectEvent handler: " + t);
            }
        });
    }

    /** Run one named disconnect-cleanup step, logging (never propagating) a throwable. */
    private static void safeCleanup(String name, Runnable cleanup) {
        try {
            cleanup.run();
        } catch (Throwable t) {
            // Logs the whole throwable, not just its message, so the exception type shows in the
            // log.
            SafeLog.warn("Disconnect cleanup '" + name + "' failed: " + t);
        }
    }
}
