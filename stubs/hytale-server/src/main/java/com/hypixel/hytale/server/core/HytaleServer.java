// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core;

import com.hypixel.hytale.event.EventBus;

/** The running server: here just its event bus. */
public class HytaleServer {
    private static final HytaleServer INSTANCE = new HytaleServer();

    private final EventBus eventBus = new EventBus();

    public static HytaleServer get() {
        return INSTANCE;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
