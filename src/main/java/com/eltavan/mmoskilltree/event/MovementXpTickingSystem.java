/*
 * Awards ACROBATICS movement triggers on each player tick. While the player sprints on the ground
 * or swims, horizontal speed times dt goes to two places: the statistics service, whose positive
 * committed count fires objectives, and per-player accumulators, which fire one trigger per
 * configured threshold crossed. A landing is found by comparing this tick with the previous tick's
 * on-ground flag and fall distance. That snapshot lives in a static map keyed by player UUID and
 * shared by every instance; entries persist until clearPlayer removes them.
 */
package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.MovementStates;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skill.TriggerType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.statistics.StatisticsService;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Movement-XP detector (sprint distance, swim distance, landing quality) built on
 * {@link AbstractPlayerTickingSystem}. Distance statistics and objectives are only tracked
 * while the player may gain ACROBATICS XP; per-player threshold accumulators live until
 * {@link #clearPlayer} is called.
 */
public class MovementXpTickingSystem extends AbstractPlayerTickingSystem {
    private static final String SKILL_ID = "ACROBATICS";

    /**
     * Concurrent map holding one MovementState per player, created lazily on that player's first
     * tick.
     */
    private static final Map<UUID, MovementState> STATE = new ConcurrentHashMap<>();

    /** Drop a player's accumulators on session end. */
    public static void clearPlayer(@Nonnull UUID playerId) {
        STATE.remove(playerId);
    }

    @Override
    protected void tickPlayer(float dt,
                              @Nonnull Store<EntityStore> store,
                              @Nonnull CommandBuffer<EntityStore> commandBuffer,
                              @Nonnull Ref<EntityStore> ref,
                              @Nonnull SkillComponent comp) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) return;
        UUID playerId = playerRef.getUuid();
        if (playerId == null) return;

        MovementStatesComponent statesComp = store.getComponent(ref, MovementStatesComponent.getComponentType());
        if (statesComp == null) return;
        MovementStates states = statesComp.getMovementStates();
        if (states == null) return;

        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return;

        // Without permission, no distance statistics, objectives or triggers are produced and the
        // accumulators keep their current values.
        if (!PermissionUtil.canGainSkillXpByName(player, SKILL_ID)) {
            // Keep the landing snapshot current so a fall taken without permission isn't credited later.
            MovementState mutableState = STATE.computeIfAbsent(playerId, id -> new MovementState());
            mutableState.prevOnGround = states.onGround;
            mutableState.prevFallDistance = player.getCurrentFallDistance();
            return;
        }

        MovementState state = STATE.computeIfAbsent(playerId, id -> new MovementState());
        SkillConfig cfg = SkillConfig.getInstance();
        double sprintThreshold = cfg.getAcrobaticsSprintThresholdMeters();
        double swimThreshold = cfg.getAcrobaticsSwimThresholdMeters();
        double safeLandingThreshold = cfg.getAcrobaticsSafeLandingThresholdBlocks();

        // ---- Movement objective stats + Sprint distance / Swim distance triggers ----
        double horizontalSpeed = 0.0;
        Velocity velocity = store.getComponent(ref, Velocity.getComponentType());
        if (velocity != null) {
            double vx = velocity.getX();
            double vz = velocity.getZ();
            // Vertical velocity is ignored, so only ground-plane distance counts. For example, vx
            // 3 and vz 4 give 5 m/s, and with dt 0.05 that adds 0.25 m.
            horizontalSpeed = Math.sqrt(vx * vx + vz * vz);
        }
        // Sprinting while airborne, falling or in water earns nothing here, so a tick never counts
        // as both sprint and swim distance.
        if (states.sprinting && states.onGround && !states.falling && !states.swimming) {
            double meters = horizontalSpeed * dt;
            long committed = StatisticsService.getInstance().accumulateSprintDistance(store, ref, playerId, meters);
            if (committed > 0L) {
                ProgressEvents.fireObjectivesOnly(store, commandBuffer, ref, ObjectiveType.SPRINT_DISTANCE, "", null, committed);
            }
            state.sprintDistanceAccum += meters;
            // The loop fires once per whole threshold contained in the accumulator, keeping the
            // remainder. For example, with a threshold of 10, an accumulator of 9.8 plus 0.25
            // gives 10.05, which fires one trigger and leaves 0.05.
            while (state.sprintDistanceAccum >= sprintThreshold) {
                state.sprintDistanceAccum -= sprintThreshold;
                SkillService.processTrigger(store, commandBuffer, ref, "Sprint", TriggerType.MOVEMENT_SPRINT);
            }
        }
        if (states.swimming) {
            double meters = horizontalSpeed * dt;
            long committed = StatisticsService.getInstance().accumulateSwimDistance(store, ref, playerId, meters);
            if (committed > 0L) {
                ProgressEvents.fireObjectivesOnly(store, commandBuffer, ref, ObjectiveType.SWIM_DISTANCE, "", null, committed);
            }
            state.swimDistanceAccum += meters;
            while (state.swimDistanceAccum >= swimThreshold) {
                state.swimDistanceAccum -= swimThreshold;
                SkillService.processTrigger(store, commandBuffer, ref, "Swim", TriggerType.MOVEMENT_SWIM);
            }
        }

        // ---- Safe Landing + Dangerous-Fall-Survived ----
        double currentFallDistance = player.getCurrentFallDistance();
        boolean currentOnGround = states.onGround;
        // Land transition: previous fall was meaningful AND we just hit the ground.
        if (currentOnGround && !state.prevOnGround && state.prevFallDistance >= safeLandingThreshold) {
            double reduction = SkillTreeService.resolveFallDamageReduction(store, ref, comp);
            // Reduction is floored to a whole percent. For example, 0.375 becomes 37, while
            // anything under 0.01 becomes 0 and fires no safe-landing trigger.
            int reductionPercent = (int) Math.floor(reduction * 100.0);
            if (reductionPercent > 0) {
                SkillService.processTrigger(store, commandBuffer, ref, "SafeLanding",
                        TriggerType.MOVEMENT_SAFE_LANDING, reductionPercent);
            }
            // This check is independent of the percent check, so a reduction of 1.0 or more fires
            // both triggers: safe landing with at least 100, then the dangerous-fall trigger.
            if (reduction >= 1.0) {
                SkillService.processTrigger(store, commandBuffer, ref, "DangerousFallSurvived",
                        TriggerType.MOVEMENT_DANGEROUS_FALL_SURVIVED);
            }
        }

        // The snapshot is written only after the landing check has read the old values; writing it
        // earlier would make a landing never detectable.
        state.prevOnGround = currentOnGround;
        state.prevFallDistance = currentFallDistance;
    }

    /** Per-player accumulators + landing snapshot. */
    private static final class MovementState {
        double sprintDistanceAccum;
        double swimDistanceAccum;
        /**
         * Starts true so a player's first recorded tick can never be treated as a landing.
         */
        boolean prevOnGround = true;
        double prevFallDistance;
    }
}
