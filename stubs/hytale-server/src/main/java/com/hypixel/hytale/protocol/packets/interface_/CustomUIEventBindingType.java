// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol.packets.interface_;

/** What a UI element reports: a click/press, or a changed value. */
public enum CustomUIEventBindingType {
    Activating,
    ValueChanged
}
