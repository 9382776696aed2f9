// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.reputation;

import com.eltavan.common.validation.Finding;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/** Checks the reputation tracks: tiers present, named once each, and in rising order of Min. */
public final class ReputationValidator {

    public static final String DOMAIN = "reputation";

    private ReputationValidator() {}

    @Nonnull
    public static List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        List<ReputationAsset> tracks = new ArrayList<>();
        try {
            AssetStore<String, ReputationAsset, DefaultAssetMap<String, ReputationAsset>> store =
                    AssetRegistry.getAssetStore(ReputationAsset.class);
            if (store != null) tracks.addAll(store.getAssetMap().getAssetMap().values());
        } catch (Throwable ignored) {
            // store not registered
        }
        for (ReputationAsset t : tracks) {
            List<ReputationAsset.Tier> tiers = t.getTiers();
            if (tiers.isEmpty()) {
                out.add(Finding.error(DOMAIN, "NO_TIERS", "reputation '" + t.getId() + "' has no Tiers", t.getId()));
                continue;
            }
            Set<String> ids = new HashSet<>();
            long last = Long.MIN_VALUE;
            for (ReputationAsset.Tier tier : tiers) {
                if (tier.id() == null) {
                    out.add(Finding.error(DOMAIN, "TIER_WITHOUT_ID", "reputation '" + t.getId()
                            + "' has a tier without an Id", t.getId()));
                } else if (!ids.add(tier.id())) {
                    out.add(Finding.error(DOMAIN, "DUPLICATE_TIER", "reputation '" + t.getId() + "' names tier '"
                            + tier.id() + "' twice", t.getId()));
                }
                if (tier.min() <= last) {
                    out.add(Finding.warning(DOMAIN, "TIERS_OUT_OF_ORDER", "reputation '" + t.getId()
                            + "' lists tier '" + tier.id() + "' at or below the tier before it", t.getId()));
                }
                last = tier.min();
            }
        }
        return out;
    }
}
