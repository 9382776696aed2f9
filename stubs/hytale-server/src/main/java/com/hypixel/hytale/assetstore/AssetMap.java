// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore;

import java.util.Map;
import java.util.Set;

/** The loaded assets of one store, by key, with the pack that supplied each. */
public abstract class AssetMap<K, T> {

    public abstract T getAsset(K key);

    /** A read-only view of every asset by key. */
    public abstract Map<K, T> getAssetMap();

    /** Keys supplied by the named pack; null when the pack supplied none. */
    public abstract Set<K> getKeysForPack(String packName);

    /** Name of the pack that supplied the asset, or null when the key is unknown. */
    public abstract String getAssetPack(K key);

    /** Adds or replaces assets supplied by a pack; a key keeps only its latest pack. */
    public abstract void putAll(String packName, Map<K, T> assets);
}
