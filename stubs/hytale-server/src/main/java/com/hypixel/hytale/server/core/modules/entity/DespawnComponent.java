// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

/** When an entity is to be removed; the world removes it on the first tick at or after that time. */
public class DespawnComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DespawnComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DespawnComponent.class, () -> null);

    private final Instant despawnAt;

    public DespawnComponent(Instant despawnAt) {
        this.despawnAt = despawnAt;
    }

    public static ComponentType<EntityStore, DespawnComponent> getComponentType() {
        return TYPE;
    }

    public static DespawnComponent despawnInSeconds(TimeResource time, float seconds) {
        return new DespawnComponent(time.getNow().plusNanos((long) (seconds * 1_000_000_000L)));
    }

    public static DespawnComponent despawnInMilliseconds(TimeResource time, long millis) {
        return new DespawnComponent(time.getNow().plusMillis(millis));
    }

    public Instant getDespawn() {
        return despawnAt;
    }
}
