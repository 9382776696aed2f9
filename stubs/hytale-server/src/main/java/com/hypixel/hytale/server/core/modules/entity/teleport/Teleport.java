// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

/** A teleport the world carries out on its next tick (it moves the entity, then removes this). */
public class Teleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Teleport> TYPE =
            EntityStore.REGISTRY.registerComponent(Teleport.class, () -> null);

    private final Vector3d position;
    private final Rotation3f rotation;

    public Teleport(Vector3d position, Rotation3f rotation) {
        this.position = new Vector3d(position);
        this.rotation = rotation;
    }

    public static ComponentType<EntityStore, Teleport> getComponentType() {
        return TYPE;
    }

    /** A teleport of a player to a position, facing the given rotation. */
    public static Teleport createForPlayer(Vector3d position, Rotation3f rotation) {
        return new Teleport(position, rotation);
    }

    public Vector3d getPosition() {
        return position;
    }

    public Rotation3f getRotation() {
        return rotation;
    }
}
