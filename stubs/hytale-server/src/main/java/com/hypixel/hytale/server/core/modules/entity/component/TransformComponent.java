// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;
import org.joml.Vector3f;

/** An entity's position and body rotation (pitch, yaw, roll in radians). */
public class TransformComponent implements Component<EntityStore> {
    private static final ComponentType<EntityStore, TransformComponent> TYPE =
            EntityStore.REGISTRY.registerComponent(TransformComponent.class, TransformComponent::new);

    private final Vector3d position = new Vector3d();
    private final Vector3f rotation = new Vector3f();

    public TransformComponent() {
    }

    public TransformComponent(Vector3d position, Vector3f rotation) {
        this.position.set(position);
        this.rotation.set(rotation);
    }

    public static ComponentType<EntityStore, TransformComponent> getComponentType() {
        return TYPE;
    }

    public Vector3d getPosition() {
        return position;
    }

    public void setPosition(Vector3d position) {
        this.position.set(position);
    }

    public Vector3f getRotation() {
        return rotation;
    }

    public void setRotation(Vector3f rotation) {
        this.rotation.set(rotation);
    }
}
