package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A player-only entity-ticking system: a thin adapter over
 * [EntityTickingSystem] that queries the {@link PlayerRef} component type,
 * skips invalid refs, non-player entities and entities without a
 * {@link SkillComponent}, and hands the subclass a per-player tick.
 */
public abstract class AbstractPlayerTickingSystem extends EntityTickingSystem<EntityStore> {

    @Nullable
    @Override
    public final Query<EntityStore> getQuery() {
        // The query matches every entity with a PlayerRef; the remaining filtering happens per
        // entity in the tick.
        return PlayerRef.getComponentType();
    }

    /**
     * Final so every subclass keeps the same filters; subclasses override the player tick instead.
     */
    @Override
    public final void tick(float dt, int index,
                           @Nonnull ArchetypeChunk<EntityStore> chunk,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        Ref<EntityStore> ref = chunk.getReferenceTo(index);
        // A ref can be invalid by the time its chunk is ticked, for example after removal earlier
        // in the frame, so it is dropped before any lookup.
        if (!ref.isValid()) {
            return;
        }
        // The PlayerRef is resolved through the player access helper and a null result skips the
        // entity, even though the query already selected on that component.
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) return;
        SkillComponent skills = store.getComponent(ref, SkillComponent.TYPE);
        // Players without skill data are skipped silently, so the player tick never receives a
        // null component.
        if (skills == null) return;
        tickPlayer(dt, store, commandBuffer, ref, skills);
    }

    /**
     * The per-player tick body. Runs only when the entity reference is valid, resolves
     * to a player, and carries a {@link SkillComponent}.
     *
     * @param dt       game delta time
     * @param store    this tick's entity store
     * @param commands this tick's command buffer
     * @param ref      the player entity ref
     * @param skills   the player's {@link SkillComponent}
     */
    protected abstract void tickPlayer(float dt, @Nonnull Store<EntityStore> store,
                                       @Nonnull CommandBuffer<EntityStore> commands,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull SkillComponent skills);
}
