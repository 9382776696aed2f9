// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

import javax.annotation.Nullable;

/** When an entity was last damaged. */
public class DamageDataComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DamageDataComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DamageDataComponent.class, DamageDataComponent::new);

    @Nullable
    private Instant lastDamageTime;

    public static ComponentType<EntityStore, DamageDataComponent> getComponentType() {
        return TYPE;
    }

    /** The time of the last damage taken, or null when never damaged. */
    @Nullable
    public Instant getLastDamageTime() {
        return lastDamageTime;
    }

    public void setLastDamageTime(@Nullable Instant lastDamageTime) {
        this.lastDamageTime = lastDamageTime;
    }
}
