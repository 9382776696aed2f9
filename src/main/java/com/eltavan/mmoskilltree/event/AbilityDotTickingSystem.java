package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.AbstractWorldFrameSystem;
import com.eltavan.mmoskilltree.ability.effect.AbilityDeployableQueue;
import com.eltavan.mmoskilltree.ability.effect.AbilityDotService;
import com.eltavan.mmoskilltree.ability.effect.AbilityGroundZoneService;
import com.eltavan.mmoskilltree.ability.effect.AbilityHealService;
import com.eltavan.mmoskilltree.ability.effect.AbilityProjectileQueue;
import com.eltavan.mmoskilltree.ability.effect.BeamChannelService;
import com.eltavan.mmoskilltree.ability.effect.DashWindupQueue;

import javax.annotation.Nonnull;

/**
 * The ability-side frame drainers, on one cadence: the DOT tick
 * ([com.eltavan.mmoskilltree.ability.effect.AbilityDotService]), the heal-over-time
 * scheduler ([com.eltavan.mmoskilltree.ability.effect.AbilityHealService]), the
 * ground-zone scheduler ([com.eltavan.mmoskilltree.ability.effect.AbilityGroundZoneService]),
 * the beam channel ([com.eltavan.mmoskilltree.ability.effect.BeamChannelService]),
 * the projectile spawn queue ([com.eltavan.mmoskilltree.ability.effect.AbilityProjectileQueue]),
 * the deployable spawn queue ([com.eltavan.mmoskilltree.ability.effect.AbilityDeployableQueue]),
 * and the dash-windup queue ([com.eltavan.mmoskilltree.ability.effect.DashWindupQueue]).
 * <p>
 * A [com.eltavan.common.cast.AbstractWorldFrameSystem]: this class only gathers WHICH
 * drainers it ticks; each drainer owns its own frame work.
 */
public class AbilityDotTickingSystem extends AbstractWorldFrameSystem {

    /**
     * Attaches every drainer at construction.
     */
    public AbilityDotTickingSystem() {
        // Each drainer is attached once here, so constructing a second instance attaches them all
        // again.
        AbilityDotService.getInstance().attachDrainer();
        AbilityHealService.getInstance().attachDrainer();
        AbilityGroundZoneService.getInstance().attachDrainer();
        BeamChannelService.getInstance().attachDrainer();
        AbilityProjectileQueue.getInstance().attachDrainer();
        AbilityDeployableQueue.getInstance().attachDrainer();
        DashWindupQueue.getInstance().attachDrainer();
    }

    /**
     * Order within a frame is fixed: DOT, heal, ground zone, beam, then the projectile, deployable
     * and dash queues. Moving a drainer changes what it sees from the ones before it in the same
     * frame.
     */
    @Override
    protected void drainFrame(@Nonnull World world, @Nonnull Store<EntityStore> store,
                              @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Runs each drainer once per frame, in a fixed order. Heal ticks and the dash
        // flip take no CommandBuffer.
        AbilityDotService.getInstance().tickFrameOnce(world, store, commandBuffer);
        // Heal and dash take no command buffer, so any entity changes they make do not go through
        // this frame's buffer.
        AbilityHealService.getInstance().tickFrameOnce(world, store);
        AbilityGroundZoneService.getInstance().tickFrameOnce(world, store, commandBuffer);
        BeamChannelService.getInstance().tickFrameOnce(world, store, commandBuffer);
        AbilityProjectileQueue.getInstance().drainFrameOnce(world, store, commandBuffer);
        AbilityDeployableQueue.getInstance().drainFrameOnce(world, store, commandBuffer);
        DashWindupQueue.getInstance().drainFrameOnce(world, store);
    }
}
