// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

/** Why an entity enters a store. */
public enum AddReason {
    SPAWN,
    LOAD
}
