// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.builtin.deployables.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

/** A turret: shoots at targets inside {@code DetectionRadius} every {@code ShotInterval} seconds. */
public class DeployableTurretConfig extends DeployableConfig {

    public static final BuilderCodec<DeployableTurretConfig> CODEC = BuilderCodec.builder(
                    DeployableTurretConfig.class, DeployableTurretConfig::new, DeployableConfig.BASE_CODEC)
            .appendInherited(new KeyedCodec<>("DetectionRadius", Codec.FLOAT), (c, v) -> c.detectionRadius = v,
                    c -> c.detectionRadius, (c, p) -> c.detectionRadius = p.detectionRadius).add()
            .appendInherited(new KeyedCodec<>("ShotInterval", Codec.FLOAT), (c, v) -> c.shotInterval = v,
                    c -> c.shotInterval, (c, p) -> c.shotInterval = p.shotInterval).add()
            .appendInherited(new KeyedCodec<>("ProjectileDamage", Codec.FLOAT), (c, v) -> c.projectileDamage = v,
                    c -> c.projectileDamage, (c, p) -> c.projectileDamage = p.projectileDamage).add()
            .build();

    protected float detectionRadius;
    protected float shotInterval;
    protected float projectileDamage;

    protected DeployableTurretConfig() {
    }
}
