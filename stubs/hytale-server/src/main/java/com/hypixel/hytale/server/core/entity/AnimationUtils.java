// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.AnimationSlot;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Plays animations on entities (the clients animate; the server prints what was asked). */
public final class AnimationUtils {

    private AnimationUtils() {
    }

    /** Plays {@code animationId} of the animation set {@code itemAnimationsId} in the slot. */
    public static void playAnimation(@Nonnull Ref<EntityStore> entity, @Nonnull AnimationSlot slot,
                                     @Nullable String itemAnimationsId, @Nonnull String animationId, boolean sendToSelf,
                                     @Nonnull ComponentAccessor<EntityStore> accessor) {
        System.out.println("[animation] " + entity + " plays " + animationId + " of "
                + (itemAnimationsId != null ? itemAnimationsId : "the held item set") + " in slot " + slot
                + (sendToSelf ? "" : " (not to itself)"));
    }
}
