// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.camera;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

/** A camera shake or other camera effect. The client plays it; the server only knows it by id. */
public class CameraEffect implements JsonAssetWithMap<String, IndexedAssetMap<String, CameraEffect>> {

    public static final AssetBuilderCodec<String, CameraEffect> CODEC = AssetBuilderCodec.builder(
                    CameraEffect.class, CameraEffect::new, Codec.STRING, (a, k) -> a.id = k, a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .build();

    private static final AssetStore<String, CameraEffect, IndexedAssetMap<String, CameraEffect>> STORE =
            BuiltinAssetStores.register(CameraEffect.class, "Camera", CODEC);

    private String id;
    private AssetExtraInfo.Data data;

    protected CameraEffect() {
    }

    public static AssetStore<String, CameraEffect, IndexedAssetMap<String, CameraEffect>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, CameraEffect> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }
}
