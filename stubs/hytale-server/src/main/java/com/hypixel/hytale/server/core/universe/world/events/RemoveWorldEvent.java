// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.World;

/** A world is being removed from the universe; it is still readable while listeners run. */
public class RemoveWorldEvent implements IEvent<String> {
    private final World world;

    public RemoveWorldEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }
}
