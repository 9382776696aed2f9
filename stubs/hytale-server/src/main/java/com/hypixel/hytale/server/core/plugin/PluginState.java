// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.plugin;

/** Where a plug-in is in its life. */
public enum PluginState {
    NONE,
    SETUP,
    START,
    ENABLED,
    SHUTDOWN,
    DISABLED
}
