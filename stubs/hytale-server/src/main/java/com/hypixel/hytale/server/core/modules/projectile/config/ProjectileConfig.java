// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

/** A projectile type: how hard it is launched and how it falls. */
public class ProjectileConfig implements JsonAssetWithMap<String, IndexedAssetMap<String, ProjectileConfig>> {

    /** How a projectile moves: its gravity (blocks/s²). */
    public static class PhysicsConfig {
        public static final BuilderCodec<PhysicsConfig> CODEC = BuilderCodec.builder(PhysicsConfig.class, PhysicsConfig::new)
                .append(new KeyedCodec<>("Gravity", Codec.DOUBLE), (p, v) -> p.gravity = v, p -> p.gravity).add()
                .build();

        private double gravity = 9.81;

        public double getGravity() {
            return gravity;
        }
    }

    public static final AssetBuilderCodec<String, ProjectileConfig> CODEC = AssetBuilderCodec.builder(
                    ProjectileConfig.class, ProjectileConfig::new, Codec.STRING,
                    (c, k) -> c.id = k, c -> c.id, (c, d) -> c.data = d, c -> c.data)
            .appendInherited(new KeyedCodec<>("LaunchForce", Codec.DOUBLE), (c, v) -> c.launchForce = v,
                    c -> c.launchForce, (c, p) -> c.launchForce = p.launchForce).add()
            .appendInherited(new KeyedCodec<>("Physics", PhysicsConfig.CODEC), (c, v) -> c.physicsConfig = v,
                    c -> c.physicsConfig, (c, p) -> c.physicsConfig = p.physicsConfig).add()
            .build();

    private static final AssetStore<String, ProjectileConfig, IndexedAssetMap<String, ProjectileConfig>> STORE =
            BuiltinAssetStores.register(ProjectileConfig.class, "Projectiles", CODEC);

    private String id;
    private AssetExtraInfo.Data data;
    private double launchForce = 1.0;
    private PhysicsConfig physicsConfig = new PhysicsConfig();

    protected ProjectileConfig() {
    }

    public static AssetStore<String, ProjectileConfig, IndexedAssetMap<String, ProjectileConfig>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, ProjectileConfig> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    /** Launch speed, blocks/s. */
    public double getLaunchForce() {
        return launchForce;
    }

    public PhysicsConfig getPhysicsConfig() {
        return physicsConfig;
    }
}
