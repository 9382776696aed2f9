package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Value key for a player, wrapping the player's uuid.
 */
public record PlayerId(@Nonnull UUID uuid) {

    /**
     * Lift an engine {@link PlayerRef} to a {@link PlayerId}, or {@code null} when the ref is
     * absent or carries no uuid.
     */
    @Nullable
    public static PlayerId of(@Nullable PlayerRef playerRef) {
        // Null in, null out, so callers can chain PlayerId.of on a missing ref without checking
        // first.
        if (playerRef == null) {
            return null;
        }
        UUID uuid = playerRef.getUuid();
        // Never builds a PlayerId around a null uuid, which would break the @Nonnull component.
        return uuid == null ? null : new PlayerId(uuid);
    }
}
