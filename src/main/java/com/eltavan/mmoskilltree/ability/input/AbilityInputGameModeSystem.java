/*
 * Re-runs AbilityInputOverrides.reconcile for a player entity after its game mode changes. The
 * handler only captures the entity ref and the store, then queues the work on the world's task
 * queue. When the task runs, it re-checks the ref, reads the player's SkillComponent and
 * reconciles. A failure at either stage is logged rather than thrown.
 */
package com.eltavan.mmoskilltree.ability.input;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.event.events.ecs.ChangeGameModeEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Re-reconciles a player's ability input overrides after a game-mode change,
 * via {@link AbilityInputOverrides#reconcile}.
 */
public final class AbilityInputGameModeSystem extends EntityEventSystem<EntityStore, ChangeGameModeEvent> {

    public AbilityInputGameModeSystem() {
        // Subscribes to ChangeGameModeEvent; handle is called once for each matching entity.
        super(ChangeGameModeEvent.class);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        // Using the PlayerRef component type as the query means only player entities reach handle.
        return PlayerRef.getComponentType();
    }

    @Override
    public void handle(
            int index,
            @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
            @Nonnull Store<EntityStore> store,
            @Nonnull CommandBuffer<EntityStore> commandBuffer,
            @Nonnull ChangeGameModeEvent event) {
        // The ref is taken from the chunk during this call, because the queued task later uses
        // only the ref and the store.
        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        // Deferred onto the world's task queue rather than reconciled inline.
        World world = store.getExternalData().getWorld();
        execute(world, () -> {
            try {
                // The entity may be removed between the event and the task running, so a stale ref
                // ends the task without doing anything.
                if (!ref.isValid()) return;
                SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                        .peekComponent(store, ref, SkillComponent.TYPE);
                // The skills value goes to reconcile as it was read, with no null check here.
                AbilityInputOverrides.reconcile(store, ref, skills);
            } catch (Throwable t) {
                // Only the exception's class name and message are logged, with no stack trace.
                SafeLog.warn("AbilityInputGameModeSystem: reconcile after a game-mode change failed: "
                        + t.getClass().getSimpleName() + ": " + t.getMessage());
            }
        });
    }

    /**
     * Queues the task on the world; a refusal is logged and otherwise ignored so
     * the game-mode change itself is never broken.
     */
    private static void execute(@Nonnull World world, @Nonnull Runnable task) {
        try {
            world.execute(task);
        } catch (Throwable t) {
            // A refusal is logged at fine level and the task is dropped; nothing retries it.
            SafeLog.fine("AbilityInputGameModeSystem: the world refused the reconcile: "
                    + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }
}
