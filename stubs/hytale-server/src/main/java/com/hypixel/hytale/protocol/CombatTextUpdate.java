// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol;

/** A combat-text popup shown over an entity. */
public class CombatTextUpdate {
    public float hitAngleDeg;
    public String text;
    public Color color;

    @Override
    public String toString() {
        return "CombatTextUpdate[" + text + " @" + hitAngleDeg + (color != null ? " " + color : "") + "]";
    }
}
