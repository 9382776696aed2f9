// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Duration;
import java.time.Instant;

/** The game clock of a world: starts at the wall-clock time the world is made, advanced by ticks. */
public class TimeResource implements Resource<EntityStore> {
    private static final ResourceType<EntityStore, TimeResource> TYPE =
            EntityStore.REGISTRY.registerResource(TimeResource.class, TimeResource::new);

    private Instant now = Instant.now();

    public static ResourceType<EntityStore, TimeResource> getResourceType() {
        return TYPE;
    }

    public Instant getNow() {
        return now;
    }

    /** Moves the clock on by one tick's time. */
    public void advance(float dtSeconds) {
        now = now.plus(Duration.ofNanos((long) (dtSeconds * 1_000_000_000L)));
    }
}
