// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.encounter.asset;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The loaded encounter binding rows, looked up by encounter (case-insensitive). */
public final class EncounterBindingConfig {

    private static final EncounterBindingConfig INSTANCE = new EncounterBindingConfig();

    private EncounterBindingConfig() {}

    @Nonnull
    public static EncounterBindingConfig getInstance() {
        return INSTANCE;
    }

    /** Every loaded row. */
    @Nonnull
    public List<EncounterBindingAsset> all() {
        List<EncounterBindingAsset> out = new ArrayList<>();
        try {
            AssetStore<String, EncounterBindingAsset, DefaultAssetMap<String, EncounterBindingAsset>> store =
                    AssetRegistry.getAssetStore(EncounterBindingAsset.class);
            if (store != null) out.addAll(store.getAssetMap().getAssetMap().values());
        } catch (Throwable ignored) {
            // store not registered
        }
        return out;
    }

    /** The row for {@code id}, or null. */
    @Nullable
    public EncounterBindingAsset forEncounter(@Nullable String id) {
        if (id == null || id.isBlank()) return null;
        for (EncounterBindingAsset a : all()) if (a.getEncounter().equalsIgnoreCase(id.trim())) return a;
        return null;
    }
}
