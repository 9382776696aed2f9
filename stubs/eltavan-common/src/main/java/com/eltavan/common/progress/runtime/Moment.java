// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.runtime;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Something a player did that the shared producers saw (a block broken, an item picked up, a craft, a placed block,
 * a kill): the kind, who did it (store/ref, plus the command buffer of the system that saw it), the target id, an
 * optional qualifier, and the kind's payload with the game's own event.
 */
public final class Moment {

    private final String kindId;
    private final Store<EntityStore> store;
    private final CommandBuffer<EntityStore> commandBuffer;
    private final Ref<EntityStore> ref;
    private final String target;
    private final String qualifier;
    private final Object payload;

    public Moment(@Nonnull String kindId, @Nonnull Store<EntityStore> store, @Nullable CommandBuffer<EntityStore> commandBuffer,
                  @Nonnull Ref<EntityStore> ref, @Nonnull String target, @Nullable String qualifier, @Nullable Object payload) {
        this.kindId = kindId;
        this.store = store;
        this.commandBuffer = commandBuffer;
        this.ref = ref;
        this.target = target;
        this.qualifier = qualifier;
        this.payload = payload;
    }

    @Nonnull public String kindId() { return kindId; }
    @Nonnull public Store<EntityStore> store() { return store; }
    @Nullable public CommandBuffer<EntityStore> commandBuffer() { return commandBuffer; }
    @Nonnull public Ref<EntityStore> ref() { return ref; }
    @Nonnull public String target() { return target; }
    @Nullable public String qualifier() { return qualifier; }

    /** The payload when it is of the asked type, else null. */
    @Nullable
    public <T> T payload(@Nonnull Class<T> type) {
        return type.isInstance(payload) ? type.cast(payload) : null;
    }

    @Override
    public String toString() {
        return "Moment[" + kindId + " " + target + (qualifier == null ? "" : " (" + qualifier + ")") + "]";
    }
}
