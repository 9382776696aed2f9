// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.particle.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

/** A particle effect made of spawners. The client plays it; the server only knows it by id. */
public class ParticleSystem implements JsonAssetWithMap<String, IndexedAssetMap<String, ParticleSystem>> {

    public static final AssetBuilderCodec<String, ParticleSystem> CODEC = AssetBuilderCodec.builder(
                    ParticleSystem.class, ParticleSystem::new, Codec.STRING, (a, k) -> a.id = k, a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .build();

    private static final AssetStore<String, ParticleSystem, IndexedAssetMap<String, ParticleSystem>> STORE =
            BuiltinAssetStores.register(ParticleSystem.class, "Particles/Systems", CODEC);

    private String id;
    private AssetExtraInfo.Data data;

    protected ParticleSystem() {
    }

    public static AssetStore<String, ParticleSystem, IndexedAssetMap<String, ParticleSystem>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, ParticleSystem> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }
}
