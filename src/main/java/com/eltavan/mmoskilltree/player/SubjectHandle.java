package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nullable;

/**
 * An entity that may carry a player: always an optional PlayerRef, and a Player component only for
 * holders that back one.
 */
public interface SubjectHandle {

    /** The {@link PlayerRef} bound to this entity, or {@code null}. */
    @Nullable PlayerRef playerRef();

    /**
     * The {@link Player} component on this entity, or {@code null} when the
     * holder backs none.
     */
    @Nullable
    default Player player() {
        // Holders override this when they have a Player component; the default reports none.
        return null;
    }
}
