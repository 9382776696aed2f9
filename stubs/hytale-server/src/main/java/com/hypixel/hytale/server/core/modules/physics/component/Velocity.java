// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.physics.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import org.joml.Vector3d;

import java.util.ArrayList;
import java.util.List;

/**
 * An entity's velocity and the changes queued for it this tick; the world applies the queued
 * changes in order on its next tick ({@link #applyInstructions()}).
 */
public class Velocity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, Velocity> TYPE =
            EntityStore.REGISTRY.registerComponent(Velocity.class, Velocity::new);

    /** One queued change. */
    public record Instruction(Vector3d velocity, VelocityConfig config, ChangeVelocityType type) {
    }

    private final Vector3d velocity = new Vector3d();
    private final List<Instruction> instructions = new ArrayList<>();

    public static ComponentType<EntityStore, Velocity> getComponentType() {
        return TYPE;
    }

    public Vector3d getVelocity() {
        return velocity;
    }

    public double getX() {
        return velocity.x;
    }

    public double getZ() {
        return velocity.z;
    }

    public void set(Vector3d v) {
        velocity.set(v);
    }

    public void addInstruction(Vector3d v, VelocityConfig config, ChangeVelocityType type) {
        instructions.add(new Instruction(new Vector3d(v), config, type));
    }

    public List<Instruction> getInstructions() {
        return instructions;
    }

    /** Applies and clears the queued changes: Set replaces the velocity, Add adds to it. */
    public void applyInstructions() {
        for (Instruction i : instructions) {
            if (i.type() == ChangeVelocityType.Set) velocity.set(i.velocity());
            else velocity.add(i.velocity());
        }
        instructions.clear();
    }
}
