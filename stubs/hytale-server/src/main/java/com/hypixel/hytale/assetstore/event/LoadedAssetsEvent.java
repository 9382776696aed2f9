// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore.event;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.event.IEvent;

/** Fired after a store loaded assets, keyed by the asset class; carries the store's whole map. */
public class LoadedAssetsEvent<K, T, M extends AssetMap<K, T>> implements IEvent<Class<T>> {

    private final M assetMap;

    public LoadedAssetsEvent(M assetMap) {
        this.assetMap = assetMap;
    }

    public M getAssetMap() {
        return assetMap;
    }
}
