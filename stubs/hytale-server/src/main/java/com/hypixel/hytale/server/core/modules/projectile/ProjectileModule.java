// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.projectile;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3f;

/** Spawns projectiles. */
public class ProjectileModule {
    private static final ProjectileModule INSTANCE = new ProjectileModule();

    public static ProjectileModule get() {
        return INSTANCE;
    }

    /**
     * Adds a projectile entity at the position, moving along {@code direction} at the config's
     * launch force: a transform, a velocity and an active physics state. Returns its reference.
     */
    @Nonnull
    public Ref<EntityStore> spawnProjectile(@Nonnull Ref<EntityStore> creator, @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                            @Nonnull ProjectileConfig config, @Nonnull Vector3d position,
                                            @Nonnull Vector3d direction) {
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), new Vector3f()));
        Velocity velocity = new Velocity();
        velocity.set(new Vector3d(direction).normalize().mul(config.getLaunchForce()));
        holder.addComponent(Velocity.getComponentType(), velocity);
        holder.addComponent(StandardPhysicsProvider.getComponentType(), new StandardPhysicsProvider());
        Ref<EntityStore> ref = commandBuffer.getStore().addEntity(holder, AddReason.SPAWN);
        System.out.println("[projectile] " + config.getId() + " launched by " + creator + " from " + position
                + " towards " + direction + " -> " + ref);
        return ref;
    }
}
