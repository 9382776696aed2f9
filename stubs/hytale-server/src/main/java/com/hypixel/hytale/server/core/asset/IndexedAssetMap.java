// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An asset map that also numbers its keys in the order they were first loaded, so assets can be
 * referred to by a stable int index (as the network protocol and stat/damage arrays do).
 */
public class IndexedAssetMap<K, T> extends DefaultAssetMap<K, T> {
    /** What {@link #getIndex} answers for an unknown key. */
    public static final int NOT_FOUND = Integer.MIN_VALUE;

    private final Map<K, Integer> indexByKey = new HashMap<>();
    private final List<K> keyByIndex = new ArrayList<>();

    @Override
    public synchronized void putAll(String packName, Map<K, T> loaded) {
        for (K key : loaded.keySet()) {
            if (!indexByKey.containsKey(key)) {
                indexByKey.put(key, keyByIndex.size());
                keyByIndex.add(key);
            }
        }
        super.putAll(packName, loaded);
    }

    /** The index of the key, or {@link #NOT_FOUND}. */
    public synchronized int getIndex(K key) {
        Integer i = key == null ? null : indexByKey.get(key);
        return i == null ? NOT_FOUND : i;
    }

    /** The asset with the given index, or null. */
    public synchronized T getAsset(int index) {
        return index < 0 || index >= keyByIndex.size() ? null : getAsset(keyByIndex.get(index));
    }

    /** The index the next new key will get (the number of keys indexed so far). */
    public synchronized int getNextIndex() {
        return keyByIndex.size();
    }
}
