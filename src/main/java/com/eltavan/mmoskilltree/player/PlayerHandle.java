package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;

import javax.annotation.Nullable;

/**
 * Caller-held handle to a player: a {@link PlayerId} plus, optionally, a live engine
 * anchor (ref + store + command buffer). The anchor is absent for offline targets.
 */
public record PlayerHandle(
    @Nullable PlayerId id,
    @Nullable Ref<EntityStore> ref,
    @Nullable Store<EntityStore> store,
    @Nullable CommandBuffer<EntityStore> cmd
) {
    /** True when the handle carries a ref and store. */
    public boolean isOnline() {
        // Only ref and store are checked; cmd may still be null on an online handle.
        return ref != null && store != null;
    }

    /**
     * The live {@link PlayerRef} for this anchored player, or {@code null} when the handle is
     * offline or its ref is no longer valid.
     */
    @Nullable
    public PlayerRef playerRef() {
        // A stale ref yields null instead of asking PlayerAccess for a player that has left.
        return isOnline() && ref.isValid() ? PlayerAccess.playerRef(store, ref) : null;
    }

    /** Online handle from a store + command buffer + ref. */
    public static PlayerHandle online(Store<EntityStore> store,
                                      CommandBuffer<EntityStore> cmd,
                                      Ref<EntityStore> ref) {
        // A missing or invalid ref yields no id.
        PlayerRef playerRef = (store != null && ref != null && ref.isValid())
            ? PlayerAccess.playerRef(store, ref) : null;
        // The id may be null here; the ref, store and cmd are kept as given even when no id could
        // be resolved.
        return new PlayerHandle(PlayerId.of(playerRef), ref, store, cmd);
    }

    /** Offline handle keyed by id only. */
    public static PlayerHandle offline(PlayerId id) {
        // No anchor, so isOnline is false and playerRef always returns null.
        return new PlayerHandle(id, null, null, null);
    }
}
