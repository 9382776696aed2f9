// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.builtin.deployables.component;

import com.hypixel.hytale.builtin.deployables.config.DeployableConfig;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nullable;

/** Marks an entity as a deployable: its config and who placed it. */
public class DeployableComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, DeployableComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(DeployableComponent.class, () -> null);

    private final DeployableConfig config;
    @Nullable
    private final Ref<EntityStore> owner;
    @Nullable
    private final UUID ownerUUID;

    public DeployableComponent(DeployableConfig config, @Nullable Ref<EntityStore> owner, @Nullable UUID ownerUUID) {
        this.config = config;
        this.owner = owner;
        this.ownerUUID = ownerUUID;
    }

    public static ComponentType<EntityStore, DeployableComponent> getComponentType() {
        return TYPE;
    }

    public DeployableConfig getConfig() {
        return config;
    }

    @Nullable
    public Ref<EntityStore> getOwner() {
        return owner;
    }

    @Nullable
    public UUID getOwnerUUID() {
        return ownerUUID;
    }
}
