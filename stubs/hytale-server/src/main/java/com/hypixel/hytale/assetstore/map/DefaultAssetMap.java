// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore.map;

import com.hypixel.hytale.assetstore.AssetMap;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/** An asset map backed by an insertion-ordered hash map. */
public class DefaultAssetMap<K, T> extends AssetMap<K, T> {

    private final Map<K, T> assets = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<K, String> packByKey = new HashMap<>();
    private final Map<String, Set<K>> keysByPack = new HashMap<>();

    public DefaultAssetMap() {
    }

    @Override
    public T getAsset(K key) {
        return assets.get(key);
    }

    @Override
    public Map<K, T> getAssetMap() {
        return Collections.unmodifiableMap(assets);
    }

    @Override
    public synchronized Set<K> getKeysForPack(String packName) {
        Set<K> keys = keysByPack.get(packName);
        return keys == null ? null : Collections.unmodifiableSet(new LinkedHashSet<>(keys));
    }

    @Override
    public synchronized String getAssetPack(K key) {
        return packByKey.get(key);
    }

    @Override
    public synchronized void putAll(String packName, Map<K, T> loaded) {
        for (Map.Entry<K, T> e : loaded.entrySet()) {
            K key = e.getKey();
            String previous = packByKey.put(key, packName);
            if (previous != null && !previous.equals(packName)) {
                Set<K> old = keysByPack.get(previous);
                if (old != null && old.remove(key) && old.isEmpty()) keysByPack.remove(previous);
            }
            keysByPack.computeIfAbsent(packName, p -> new LinkedHashSet<>()).add(key);
            assets.put(key, e.getValue());
        }
    }
}
