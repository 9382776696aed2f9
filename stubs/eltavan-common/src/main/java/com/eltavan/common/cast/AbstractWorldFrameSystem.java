// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * A store ticking system that hands each world frame to {@link #drainFrame} with a command buffer, applied
 * once the frame's work is done.
 */
public abstract class AbstractWorldFrameSystem extends TickingSystem<EntityStore> {

    @Override
    public void tick(float dt, Store<EntityStore> store) {
        World world = WorldEvictors.worldOf(store);
        CommandBuffer<EntityStore> buffer = new CommandBuffer<>(store);
        try {
            drainFrame(world, store, buffer);
        } finally {
            buffer.consume();
        }
    }

    protected abstract void drainFrame(@Nonnull World world, @Nonnull Store<EntityStore> store,
                                       @Nonnull CommandBuffer<EntityStore> commandBuffer);
}
