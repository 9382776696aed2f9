/*
 * Holds one resolved online player as its PlayerRef, entity reference and Player component, built
 * by PlayerLookupUtil's findByUsername and runForOnlineTarget once a username match is found.
 */
package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

public class TargetPlayer {
    public final PlayerRef playerRef;
    public final Ref<EntityStore> entityRef;
    /**
     * findByUsername skips matches whose Player resolves to null.
     */
    public final Player player;

    public TargetPlayer(PlayerRef playerRef, Ref<EntityStore> entityRef, Player player) {
        this.playerRef = playerRef;
        this.entityRef = entityRef;
        this.player = player;
    }

    /**
     * Read from playerRef on each call; no name is stored here.
     */
    public String getUsername() {
        return playerRef.getUsername();
    }
}
