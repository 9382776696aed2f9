// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every registered {@link AssetStore}, by asset class. {@link #loadAllAssets(Path)} is the one
 * place that loads an asset folder into all of them.
 */
public final class AssetRegistry {

    private static final Map<Class<?>, AssetStore<?, ?, ?>> STORES = new LinkedHashMap<>();

    private AssetRegistry() {
    }

    /** Registers a store; a store already registered for the same class is replaced. */
    public static synchronized <K, T, M extends AssetMap<K, T>> AssetStore<K, T, M> register(AssetStore<K, T, M> store) {
        STORES.put(store.getAssetClass(), store);
        return store;
    }

    /** The store of an asset class, or null when none is registered. */
    @SuppressWarnings("unchecked")
    public static synchronized <K, T, M extends AssetMap<K, T>> AssetStore<K, T, M> getAssetStore(Class<T> assetClass) {
        return (AssetStore<K, T, M>) STORES.get(assetClass);
    }

    /**
     * Loads an asset folder into every registered store, each store after the registered stores it
     * names in its loads-after list, and returns the pack it read. The folder holds
     * {@code Server/<store path>/**}/*.json; the pack is named from its {@code manifest.json}
     * ({@code Group:Name}), or after the folder when it has none.
     */
    public static AssetPack loadAllAssets(Path root) throws IOException {
        AssetPack pack = AssetPack.fromDirectory(root);
        for (AssetStore<?, ?, ?> store : loadOrder()) {
            store.loadAssetsFromDirectory(pack.getName(), pack.getRoot());
        }
        return pack;
    }

    /** Registered stores ordered so that each comes after the registered stores it loads after. */
    private static synchronized List<AssetStore<?, ?, ?>> loadOrder() {
        List<AssetStore<?, ?, ?>> ordered = new ArrayList<>();
        Set<Class<?>> done = new LinkedHashSet<>();
        for (Class<?> cls : STORES.keySet()) visit(cls, done, new LinkedHashSet<>(), ordered);
        return ordered;
    }

    private static void visit(Class<?> cls, Set<Class<?>> done, Set<Class<?>> path, List<AssetStore<?, ?, ?>> out) {
        AssetStore<?, ?, ?> store = STORES.get(cls);
        if (store == null || done.contains(cls)) return;
        if (!path.add(cls)) throw new IllegalStateException("asset stores load after each other in a cycle: " + path);
        for (Class<?> before : store.getLoadsAfter()) visit(before, done, path, out);
        path.remove(cls);
        done.add(cls);
        out.add(store);
    }
}
