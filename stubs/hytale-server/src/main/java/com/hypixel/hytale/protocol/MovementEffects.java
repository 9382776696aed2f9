// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** Movement changes an entity effect applies to a player, as sent to the client. */
public class MovementEffects {
    public Float speedMultiplier;

    public MovementEffects() {
    }

    public MovementEffects(Float speedMultiplier) {
        this.speedMultiplier = speedMultiplier;
    }
}
