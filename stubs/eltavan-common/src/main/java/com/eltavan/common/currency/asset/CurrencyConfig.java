// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.currency.asset;

import com.eltavan.common.asset.AbstractKeyedAssetConfig;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The currencies loaded from the asset store, merged with the owner layer. */
public final class CurrencyConfig extends AbstractKeyedAssetConfig<CurrencyAsset> {

    private static final CurrencyConfig INSTANCE = new CurrencyConfig();

    private Map<String, CurrencyAsset> packSeen = Map.of();

    private CurrencyConfig() {}

    @Nonnull
    public static CurrencyConfig getInstance() {
        INSTANCE.refreshPack();
        return INSTANCE;
    }

    private synchronized void refreshPack() {
        Map<String, CurrencyAsset> live = new LinkedHashMap<>();
        try {
            AssetStore<String, CurrencyAsset, DefaultAssetMap<String, CurrencyAsset>> store =
                    AssetRegistry.getAssetStore(CurrencyAsset.class);
            if (store != null) live.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // store not registered
        }
        if (!live.equals(packSeen)) {
            packSeen = live;
            mergePackLayer(live);
        }
    }

    /** The enabled currencies, in load order. */
    @Nonnull
    public List<CurrencyAsset> enabled() {
        List<CurrencyAsset> out = new ArrayList<>();
        for (CurrencyAsset a : all().values()) if (a.isEnabled()) out.add(a);
        return out;
    }

    /** True when {@code id} names an enabled currency a reward or cost can use. */
    public boolean isSpendable(@Nullable String id) {
        CurrencyAsset a = resolve(id);
        return a != null && a.isEnabled();
    }
}
