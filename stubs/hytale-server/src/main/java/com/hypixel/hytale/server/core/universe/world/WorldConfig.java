// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe.world;

/** A world's settings: here, the gameplay config it runs with. */
public class WorldConfig {
    private final String gameplayConfig;

    public WorldConfig(String gameplayConfig) {
        this.gameplayConfig = gameplayConfig;
    }

    /** The id of the gameplay config asset the world uses. */
    public String getGameplayConfig() {
        return gameplayConfig;
    }
}
