// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.asset;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** A keyed config whose pack layer is read live from the asset store of its asset type. */
public abstract class StoreBackedKeyedConfig<T> extends AbstractKeyedAssetConfig<T> {

    private final Class<T> assetType;
    private Map<String, T> packSeen = Map.of();

    protected StoreBackedKeyedConfig(@Nonnull Class<T> assetType) {
        this.assetType = assetType;
    }

    /** Re-folds the pack layer when the store's loaded records changed since the last look. */
    protected synchronized void refreshPack() {
        Map<String, T> live = new LinkedHashMap<>();
        try {
            AssetStore<String, T, DefaultAssetMap<String, T>> store = AssetRegistry.getAssetStore(assetType);
            if (store != null) live.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // store not registered
        }
        if (!live.equals(packSeen)) {
            packSeen = live;
            mergePackLayer(live);
        }
    }
}
