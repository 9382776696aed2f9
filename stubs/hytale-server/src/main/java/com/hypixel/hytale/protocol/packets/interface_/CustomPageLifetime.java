// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol.packets.interface_;

/** Whether the player may close a custom page on their own. */
public enum CustomPageLifetime {
    CantClose,
    CanDismiss,
    CanDismissOrCloseThroughInteraction
}
