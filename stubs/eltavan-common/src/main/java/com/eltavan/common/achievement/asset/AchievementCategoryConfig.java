// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** The loaded achievement categories, read live from their asset store. */
public final class AchievementCategoryConfig {

    private static final AchievementCategoryConfig INSTANCE = new AchievementCategoryConfig();

    private AchievementCategoryConfig() {}

    @Nonnull
    public static AchievementCategoryConfig getInstance() {
        return INSTANCE;
    }

    /** Every category by id; empty before the store is loaded. */
    @Nonnull
    public Map<String, AchievementCategoryAsset> all() {
        Map<String, AchievementCategoryAsset> out = new LinkedHashMap<>();
        try {
            AssetStore<String, AchievementCategoryAsset, DefaultAssetMap<String, AchievementCategoryAsset>> store =
                    AssetRegistry.getAssetStore(AchievementCategoryAsset.class);
            if (store != null) out.putAll(store.getAssetMap().getAssetMap());
        } catch (Throwable ignored) {
            // store not registered
        }
        return Collections.unmodifiableMap(out);
    }
}
