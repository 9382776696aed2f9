// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.builtin.deployables.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

import javax.annotation.Nullable;

/** A named deployable an item or ability places: {@code {"Config": {"Type": "Aoe", ...}}}. */
public class DeployableSpawner implements JsonAssetWithMap<String, IndexedAssetMap<String, DeployableSpawner>> {

    static {
        DeployableConfig.CODEC.register("Aoe", DeployableAoeConfig.class, DeployableAoeConfig.CODEC);
        DeployableConfig.CODEC.register("Turret", DeployableTurretConfig.class, DeployableTurretConfig.CODEC);
    }

    public static final AssetBuilderCodec<String, DeployableSpawner> CODEC = AssetBuilderCodec.builder(
                    DeployableSpawner.class, DeployableSpawner::new, Codec.STRING,
                    (s, k) -> s.id = k, s -> s.id, (s, d) -> s.data = d, s -> s.data)
            .appendInherited(new KeyedCodec<>("Config", DeployableConfig.CODEC), (s, v) -> s.config = v,
                    s -> s.config, (s, p) -> s.config = p.config).add()
            .build();

    private static final AssetStore<String, DeployableSpawner, IndexedAssetMap<String, DeployableSpawner>> STORE =
            BuiltinAssetStores.register(DeployableSpawner.class, "Item/Deployables", CODEC);

    private String id;
    private AssetExtraInfo.Data data;
    @Nullable
    private DeployableConfig config;

    protected DeployableSpawner() {
    }

    public static AssetStore<String, DeployableSpawner, IndexedAssetMap<String, DeployableSpawner>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, DeployableSpawner> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    @Nullable
    public DeployableConfig getConfig() {
        return config;
    }
}
