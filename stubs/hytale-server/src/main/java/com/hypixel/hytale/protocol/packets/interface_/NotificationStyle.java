// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol.packets.interface_;

/** How the client styles a notification toast. */
public enum NotificationStyle {
    Default,
    Danger,
    Warning,
    Success
}
