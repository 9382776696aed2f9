// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** One clip of an item animation set: the animation file per view. */
public class ItemAnimation {
    public String thirdPerson;
    public String thirdPersonMoving;
    public String thirdPersonFace;
    public String firstPerson;
}
