// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.assetstore.codec.AssetCodec;

import java.util.LinkedHashMap;
import java.util.Map;

/** Creates and registers the asset stores of the server's own asset types (items, sounds, ...). */
public final class BuiltinAssetStores {

    private BuiltinAssetStores() {
    }

    /** A store under {@code Server/<path>} keyed by asset id, registered with the {@link AssetRegistry}. */
    public static <T extends JsonAsset<String>> AssetStore<String, T, IndexedAssetMap<String, T>> register(
            Class<T> type, String path, AssetCodec<String, T> codec, Class<?>... loadsAfter) {
        return AssetRegistry.register(new AssetStore<>(type, new IndexedAssetMap<>(), path, JsonAsset::getId, codec, loadsAfter));
    }

    /** Puts the engine's built-in assets into a map (pack "Hytale") without firing load events. */
    @SafeVarargs
    public static <T extends JsonAsset<String>> void seed(IndexedAssetMap<String, T> map, T... assets) {
        Map<String, T> byId = new LinkedHashMap<>();
        for (T a : assets) byId.put(a.getId(), a);
        map.putAll("Hytale", byId);
    }
}
