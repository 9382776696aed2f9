// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.asset;

import com.hypixel.hytale.assetstore.AssetMap;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetCodec;

import java.util.function.Function;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Registers an asset store with the server's asset registry (once per asset class). */
public final class AssetStoreRegistrar {

    private static final Logger LOG = Logger.getLogger(AssetStoreRegistrar.class.getName());

    private AssetStoreRegistrar() {}

    /**
     * Registers the store for {@code assetClass} under {@code path} (relative to a pack's {@code Server/}
     * folder), loading after the stores of {@code loadsAfter}. A class that already has a store keeps it and
     * that store is returned.
     */
    @Nonnull
    public static <K, T, M extends AssetMap<K, T>> AssetStore<K, T, M> registerStore(
            @Nonnull Class<T> assetClass, @Nonnull M assetMap, @Nonnull String path,
            @Nonnull Function<T, K> keyFunction, @Nonnull AssetCodec<K, T> codec,
            @Nullable Class<?>... loadsAfter) {
        AssetStore<K, T, M> existing = AssetRegistry.getAssetStore(assetClass);
        if (existing != null) {
            LOG.fine("Asset store for " + assetClass.getSimpleName() + " is already registered");
            return existing;
        }
        return AssetRegistry.register(new AssetStore<>(assetClass, assetMap, path, keyFunction, codec,
                loadsAfter == null ? new Class<?>[0] : loadsAfter));
    }
}
