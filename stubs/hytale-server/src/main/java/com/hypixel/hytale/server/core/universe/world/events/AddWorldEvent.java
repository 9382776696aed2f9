// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.World;

/** A world was added to the universe. */
public class AddWorldEvent implements IEvent<String> {
    private final World world;

    public AddWorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
