// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol.packets.interface_;

/** The built-in page a player sees; {@link #None} closes any page. */
public enum Page {
    None
}
