// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.entity.knockback;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.modules.physics.component.VelocityConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

/** Knockback waiting to be applied: the world turns it into a velocity change on its next tick. */
public class KnockbackComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, KnockbackComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(KnockbackComponent.class, KnockbackComponent::new);

    private final Vector3d velocity = new Vector3d();
    private ChangeVelocityType velocityType = ChangeVelocityType.Add;
    private VelocityConfig velocityConfig;
    private float duration;

    public static ComponentType<EntityStore, KnockbackComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getVelocity() {
        return velocity;
    }

    public void setVelocity(Vector3d velocity) {
        this.velocity.set(velocity);
    }

    public ChangeVelocityType getVelocityType() {
        return velocityType;
    }

    public void setVelocityType(ChangeVelocityType velocityType) {
        this.velocityType = velocityType;
    }

    public VelocityConfig getVelocityConfig() {
        return velocityConfig;
    }

    public void setVelocityConfig(VelocityConfig velocityConfig) {
        this.velocityConfig = velocityConfig;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }
}
