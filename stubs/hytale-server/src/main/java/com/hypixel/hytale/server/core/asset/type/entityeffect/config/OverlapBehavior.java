// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

/** What applying an effect that is already active does. */
public enum OverlapBehavior {
    /** Adds the new duration to the time left. */
    EXTEND,
    /** Replaces the running effect (the time left becomes the new duration). */
    OVERWRITE,
    /** Keeps the running effect as it is. */
    IGNORE
}
