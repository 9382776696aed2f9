// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.shop.asset;

import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.eltavan.common.world.WhereValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The storefronts loaded from the asset store, merged with the owner layer. */
public final class ShopConfig extends AbstractKeyedAssetConfig<StorefrontAsset> {

    private static final ShopConfig INSTANCE = new ShopConfig();

    private Map<String, StorefrontAsset> packSeen = Map.of();

    private ShopConfig() {}

    @Nonnull
    public static ShopConfig getInstance() {
        INSTANCE.refreshPack();
        return INSTANCE;
    }

    private synchronized void refreshPack() {
        Map<String, StorefrontAsset> live = new LinkedHashMap<>();
        try {
            AssetStore<String, StorefrontAsset, DefaultAssetMap<String, StorefrontAsset>> store =
                    AssetRegistry.getAssetStore(StorefrontAsset.class);
            if (store != null) live.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // store not registered
        }
        if (!live.equals(packSeen)) {
            packSeen = live;
            mergePackLayer(live);
        }
    }

    /** Every storefront id (lower-cased). */
    @Nonnull
    public Set<String> ids() {
        return all().keySet();
    }

    public boolean has(@Nullable String id) {
        return resolve(id) != null;
    }

    /** The enabled, listed storefronts. */
    @Nonnull
    public List<StorefrontAsset> listed() {
        List<StorefrontAsset> out = new ArrayList<>();
        for (StorefrontAsset s : all().values()) if (s.isListed()) out.add(s);
        return out;
    }

    /** The listed storefronts whose Where selector matches the viewer's world. */
    @Nonnull
    public List<StorefrontAsset> listedIn(@Nonnull WhereValidator.LoadedWorld viewer) {
        List<StorefrontAsset> out = new ArrayList<>();
        for (StorefrontAsset s : listed()) if (viewer.matches(s.getWhere())) out.add(s);
        return out;
    }
}
