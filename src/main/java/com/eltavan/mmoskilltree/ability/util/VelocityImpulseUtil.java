package com.eltavan.mmoskilltree.ability.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.entity.movement.MovementStatesComponent;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Primitives for imposing a scalar velocity impulse on an entity.
 *
 * <p>Reads {@link MovementStatesComponent} so the entity's on-ground state decides whether the
 * horizontal speed is used as-is (on ground) or scaled by an air multiplier (airborne).
 */
public final class VelocityImpulseUtil {

    /**
     * Static-only holder; never instantiated.
     */
    private VelocityImpulseUtil() {}

    /**
     * Replace the entity's engine {@link Velocity} instructions with a single {@code Set} instruction
     * expressing a scalar impulse along {@code direction} (horizontal magnitude
     * {@code horizontalSpeed}, vertical magnitude {@code verticalSpeed}). While the entity is
     * airborne the horizontal leg is multiplied by {@code airMultiplier}; an entity without movement
     * states counts as on ground. Returns {@code false} if the entity has no {@link Velocity}
     * component or the write fails.
     */
    public static boolean applyImpulse(@Nonnull Store<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull Vector3d direction,
                                       float horizontalSpeed,
                                       float verticalSpeed,
                                       float airMultiplier) {
        try {
            Velocity velocity = store.getComponent(ref, Velocity.getComponentType());
            if (velocity == null) return false;
            MovementStatesComponent ms = store.getComponent(ref, MovementStatesComponent.getComponentType());
            // An entity with no movement-state component is treated as grounded, so the air
            // multiplier is not applied.
            boolean onGround = ms == null || ms.getMovementStates().onGround;
            // Pending instructions are cleared first so that the single Set is the only queued
            // change; anything queued earlier this tick is discarded.
            velocity.getInstructions().clear();
            velocity.addInstruction(impulseVelocity(direction, horizontalSpeed, verticalSpeed,
                    airMultiplier, onGround), null, ChangeVelocityType.Set);
            return true;
        } catch (Throwable t) {
            SafeLog.fine("VelocityImpulseUtil.applyImpulse failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * The pure impulse-vector math behind {@link #applyImpulse}, testable without an ECS
     * {@link Store}. The horizontal leg is the XZ component of {@code direction} normalized
     * and scaled by {@code horizontalSpeed}, then multiplied by {@code airMultiplier} while airborne;
     * the vertical leg is {@code verticalSpeed} verbatim. A near-zero horizontal component is left
     * unnormalized, so the impulse is effectively purely vertical.
     */
    @Nonnull
    static Vector3d impulseVelocity(@Nonnull Vector3d direction,
                                    float horizontalSpeed,
                                    float verticalSpeed,
                                    float airMultiplier,
                                    boolean onGround) {
        double dx = direction.x;
        double dz = direction.z;
        double horizLen = Math.sqrt(dx * dx + dz * dz);
        // Below the threshold, dividing would blow up tiny noise into a full-speed direction;
        // leaving it unnormalized keeps the horizontal leg near zero.
        if (horizLen > 1e-6) {
            dx /= horizLen;
            dz /= horizLen;
        }
        // Example: speed 10 with air multiplier 0.5 gives 5 while airborne and 10 on ground.
        float effectiveSpeed = onGround ? horizontalSpeed : horizontalSpeed * airMultiplier;
        // The vertical leg ignores direction.y and the air multiplier entirely.
        return new Vector3d(dx * effectiveSpeed, verticalSpeed, dz * effectiveSpeed);
    }
}
