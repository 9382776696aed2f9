// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.protocol.GameMode;

/** A player's game mode is about to change. */
public class ChangeGameModeEvent extends CancellableEcsEvent {
    private final GameMode gameMode;

    public ChangeGameModeEvent(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public GameMode getGameMode() {
        return gameMode;
    }
}
