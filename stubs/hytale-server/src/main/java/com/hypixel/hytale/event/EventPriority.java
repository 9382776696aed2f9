// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.event;

/** When a listener runs relative to the others of the same event. */
public enum EventPriority {
    FIRST,
    EARLY,
    NORMAL,
    LATE,
    LAST
}
