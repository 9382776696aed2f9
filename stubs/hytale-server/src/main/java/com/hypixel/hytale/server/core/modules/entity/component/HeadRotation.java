// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3f;

/**
 * Where an entity is looking: pitch (x), yaw (y) and roll (z) in radians. Yaw 0 looks along +Z,
 * yaw pi/2 along +X; positive pitch looks up.
 */
public class HeadRotation implements Component<EntityStore> {
    private static final ComponentType<EntityStore, HeadRotation> TYPE =
            EntityStore.REGISTRY.registerComponent(HeadRotation.class, HeadRotation::new);

    private final Vector3f rotation = new Vector3f();

    public static ComponentType<EntityStore, HeadRotation> getComponentType() {
        return TYPE;
    }

    public Vector3f getRotation() {
        return rotation;
    }

    /** The unit vector the entity looks along. */
    public Vector3d getDirection() {
        double pitch = rotation.x;
        double yaw = rotation.y;
        return new Vector3d(Math.sin(yaw) * Math.cos(pitch), Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }
}
