// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.particle.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

/** One emitter of a particle system. The client plays it; the server only knows it by id. */
public class ParticleSpawner implements JsonAssetWithMap<String, IndexedAssetMap<String, ParticleSpawner>> {

    public static final AssetBuilderCodec<String, ParticleSpawner> CODEC = AssetBuilderCodec.builder(
                    ParticleSpawner.class, ParticleSpawner::new, Codec.STRING, (a, k) -> a.id = k, a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .build();

    private static final AssetStore<String, ParticleSpawner, IndexedAssetMap<String, ParticleSpawner>> STORE =
            BuiltinAssetStores.register(ParticleSpawner.class, "Particles/Spawners", CODEC);

    private String id;
    private AssetExtraInfo.Data data;

    protected ParticleSpawner() {
    }

    public static AssetStore<String, ParticleSpawner, IndexedAssetMap<String, ParticleSpawner>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, ParticleSpawner> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }
}
