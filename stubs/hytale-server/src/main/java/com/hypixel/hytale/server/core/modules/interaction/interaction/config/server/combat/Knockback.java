// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.protocol.ChangeVelocityType;
import com.hypixel.hytale.server.core.modules.physics.component.VelocityConfig;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The push a hit gives its victim. {@code "Type": "Point"} pushes away from the attacker (a negative
 * {@code Force} pulls in); {@code "Type": "Directional"} pushes along the attacker's facing.
 */
public abstract class Knockback {

    private static final BuilderCodec<VelocityConfig> VELOCITY_CONFIG_CODEC =
            BuilderCodec.builder(VelocityConfig.class, VelocityConfig::new).build();

    /** The fields of every knockback type. */
    public static final BuilderCodec<Knockback> BASE_CODEC = BuilderCodec.builder(Knockback.class, null)
            .append(new KeyedCodec<>("Force", Codec.FLOAT), (k, v) -> k.force = v, k -> k.force).add()
            .append(new KeyedCodec<>("Duration", Codec.FLOAT), (k, v) -> k.duration = v, k -> k.duration).add()
            .append(new KeyedCodec<>("VelocityType", Codec.STRING), (k, v) -> k.velocityType = ChangeVelocityType.valueOf(v),
                    k -> k.velocityType.name()).add()
            .append(new KeyedCodec<>("VelocityConfig", VELOCITY_CONFIG_CODEC), (k, v) -> k.velocityConfig = v,
                    k -> k.velocityConfig).add()
            .build();

    public static final CodecMapCodec<Knockback> CODEC = new CodecMapCodec<>();

    static {
        CODEC.register("Point", PointKnockback.class, PointKnockback.CODEC);
        CODEC.register("Directional", DirectionalKnockback.class, DirectionalKnockback.CODEC);
    }

    protected float force;
    protected float duration;
    protected ChangeVelocityType velocityType = ChangeVelocityType.Add;
    @Nullable
    protected VelocityConfig velocityConfig;

    public float getForce() {
        return force;
    }

    /** How long the push lasts, in seconds (0 = one impulse). */
    public float getDuration() {
        return duration;
    }

    public ChangeVelocityType getVelocityType() {
        return velocityType;
    }

    @Nullable
    public VelocityConfig getVelocityConfig() {
        return velocityConfig;
    }

    /** The velocity to give the victim; {@code attackerYaw} is in radians about the vertical axis. */
    @Nonnull
    public abstract Vector3d calculateVector(@Nonnull Vector3d attackerPosition, float attackerYaw,
                                             @Nonnull Vector3d victimPosition);

    /** Pushes away from the attacker's position, horizontally. */
    public static class PointKnockback extends Knockback {
        public static final BuilderCodec<PointKnockback> CODEC =
                BuilderCodec.builder(PointKnockback.class, PointKnockback::new, BASE_CODEC).build();

        @Override
        @Nonnull
        public Vector3d calculateVector(@Nonnull Vector3d attackerPosition, float attackerYaw,
                                        @Nonnull Vector3d victimPosition) {
            Vector3d dir = new Vector3d(victimPosition.x - attackerPosition.x, 0, victimPosition.z - attackerPosition.z);
            if (dir.lengthSquared() < 1e-9) {
                dir.set(Math.sin(attackerYaw), 0, Math.cos(attackerYaw));
            }
            return dir.normalize().mul(force);
        }
    }

    /** Pushes along the attacker's facing. */
    public static class DirectionalKnockback extends Knockback {
        public static final BuilderCodec<DirectionalKnockback> CODEC =
                BuilderCodec.builder(DirectionalKnockback.class, DirectionalKnockback::new, BASE_CODEC).build();

        @Override
        @Nonnull
        public Vector3d calculateVector(@Nonnull Vector3d attackerPosition, float attackerYaw,
                                        @Nonnull Vector3d victimPosition) {
            return new Vector3d(Math.sin(attackerYaw), 0, Math.cos(attackerYaw)).mul(force);
        }
    }
}
