// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** The part of an entity effect the client applies, as sent to it. */
public class ApplicationEffects {
    public float horizontalSpeedMultiplier = 1f;
    public MovementEffects movementEffects;
}
