// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.soundevent.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

/** A sound that can be played at a position or to a player. The client plays it; the server only knows it by id. */
public class SoundEvent implements JsonAssetWithMap<String, IndexedAssetMap<String, SoundEvent>> {

    public static final AssetBuilderCodec<String, SoundEvent> CODEC = AssetBuilderCodec.builder(
                    SoundEvent.class, SoundEvent::new, Codec.STRING, (a, k) -> a.id = k, a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .build();

    private static final AssetStore<String, SoundEvent, IndexedAssetMap<String, SoundEvent>> STORE =
            BuiltinAssetStores.register(SoundEvent.class, "Audio/SoundEvents", CODEC);

    private String id;
    private AssetExtraInfo.Data data;

    protected SoundEvent() {
    }

    public static AssetStore<String, SoundEvent, IndexedAssetMap<String, SoundEvent>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, SoundEvent> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }
}
