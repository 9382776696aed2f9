// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.builtin.deployables;

import com.hypixel.hytale.builtin.deployables.component.DeployableComponent;
import com.hypixel.hytale.builtin.deployables.config.DeployableConfig;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Places deployables. */
public final class DeployablesUtils {

    private DeployablesUtils() {
    }

    /**
     * Adds a deployable entity owned by {@code owner} at the position: a transform, a UUID and the
     * {@link DeployableComponent}. Returns its reference. (No turret/zone behaviour runs in this
     * stand-in; the entity only holds what was placed.)
     */
    @Nonnull
    public static Ref<EntityStore> spawnDeployable(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                                   @Nonnull Store<EntityStore> store, @Nonnull DeployableConfig config,
                                                   @Nonnull Ref<EntityStore> owner, @Nonnull Vector3d position,
                                                   @Nonnull Rotation3f rotation, @Nullable String spawnFace) {
        UUIDComponent ownerId = owner.isValid() ? store.getComponent(owner, UUIDComponent.getComponentType()) : null;
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation.toVector()));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.addComponent(DeployableComponent.getComponentType(),
                new DeployableComponent(config, owner, ownerId != null ? ownerId.getUuid() : null));
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        System.out.println("[deployable] " + config.getClass().getSimpleName() + " placed at " + position
                + " for " + owner + " (face " + spawnFace + ", lives " + config.getLiveDuration() + " s) -> " + ref);
        return ref;
    }
}
