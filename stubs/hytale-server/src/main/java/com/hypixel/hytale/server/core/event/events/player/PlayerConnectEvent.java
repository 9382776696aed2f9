// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A player connected; its entity is still being built in {@link #getHolder()}. */
public class PlayerConnectEvent implements IEvent<Void> {
    private final PlayerRef playerRef;
    private final Holder<EntityStore> holder;

    public PlayerConnectEvent(PlayerRef playerRef, Holder<EntityStore> holder) {
        this.playerRef = playerRef;
        this.holder = holder;
    }

    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    public Holder<EntityStore> getHolder() {
        return holder;
    }
}
