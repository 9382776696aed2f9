// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.dependency;

/** Whether a system runs before or after the one it names. */
public enum Order {
    BEFORE,
    AFTER
}
