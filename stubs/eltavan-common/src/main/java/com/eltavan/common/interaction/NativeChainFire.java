// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Fires a native interaction chain (a RootInteraction id, or a single Interaction id) on an entity as if its input
 * was used, after the decorator prepared the context. Returns whether the chain resolved and was started.
 */
public final class NativeChainFire {

    private NativeChainFire() {}

    public static boolean fire(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entity,
                               @Nullable String rootId, @Nonnull InteractionType type) {
        return fire(store, entity, rootId, type, null, false);
    }

    public static boolean fire(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entity,
                               @Nullable String rootId, @Nonnull InteractionType type,
                               @Nullable Consumer<InteractionContext> decorator) {
        return fire(store, entity, rootId, type, decorator, false);
    }

    /**
     * @param clientClock whether the chain runs on the client's clock (the stand-in runs every chain to its end
     *                    at once, and only reports it)
     */
    public static boolean fire(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entity,
                               @Nullable String rootId, @Nonnull InteractionType type,
                               @Nullable Consumer<InteractionContext> decorator, boolean clientClock) {
        if (rootId == null || rootId.isBlank() || !entity.isValid()) return false;
        if (RootInteraction.getAssetMap().getAsset(rootId) == null && Interaction.getAssetMap().getAsset(rootId) == null) {
            return false;
        }
        if (clientClock) System.out.println("[chain] " + rootId + " fires on the client clock for " + entity);
        InteractionManager.runInteraction(store, entity, type, rootId, decorator);
        return true;
    }
}
