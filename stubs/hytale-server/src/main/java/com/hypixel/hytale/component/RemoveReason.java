// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

/** Why an entity leaves a store. */
public enum RemoveReason {
    REMOVE,
    UNLOAD
}
