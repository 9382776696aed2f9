// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.encounter.asset;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The loaded encounter rule rows, looked up by role (case-insensitive). */
public final class EncounterRuleConfig {

    private static final EncounterRuleConfig INSTANCE = new EncounterRuleConfig();

    private EncounterRuleConfig() {}

    @Nonnull
    public static EncounterRuleConfig getInstance() {
        return INSTANCE;
    }

    /** Every loaded row. */
    @Nonnull
    public List<EncounterRuleAsset> all() {
        List<EncounterRuleAsset> out = new ArrayList<>();
        try {
            AssetStore<String, EncounterRuleAsset, DefaultAssetMap<String, EncounterRuleAsset>> store =
                    AssetRegistry.getAssetStore(EncounterRuleAsset.class);
            if (store != null) out.addAll(store.getAssetMap().getAssetMap().values());
        } catch (Throwable ignored) {
            // store not registered
        }
        return out;
    }

    /** The row for {@code id}, or null. */
    @Nullable
    public EncounterRuleAsset forRole(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        for (EncounterRuleAsset a : all()) if (a.getRole().equalsIgnoreCase(id.trim())) return a;
        return null;
    }
}
