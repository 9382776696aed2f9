// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** Put on an entity when it dies; carries the killing blow. */
public class DeathComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DeathComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DeathComponent.class, () -> new DeathComponent(null));

    private final Damage deathInfo;

    public DeathComponent(@Nullable Damage deathInfo) {
        this.deathInfo = deathInfo;
    }

    public static ComponentType<EntityStore, DeathComponent> getComponentType() {
        return TYPE;
    }

    /** The damage that killed the entity, or null when it died of no recorded blow. */
    @Nullable
    public Damage getDeathInfo() {
        return deathInfo;
    }
}
