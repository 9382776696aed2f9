// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** Movement flags of an entity. */
public class MovementStates {
    public boolean onGround;
    public boolean swimming;
    public boolean sprinting;
    public boolean falling;
    public boolean horizontalIdle = true;
}
