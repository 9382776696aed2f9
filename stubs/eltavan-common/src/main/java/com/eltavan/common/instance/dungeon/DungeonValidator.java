// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.dungeon;

import com.eltavan.common.encounter.asset.EncounterBindingConfig;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.validation.Finding;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Checks the dungeons: each names encounters that are bound, and pays only reward kinds something pays. */
public final class DungeonValidator {

    public static final String DOMAIN = "dungeon";

    private DungeonValidator() {}

    @Nonnull
    public static List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        List<DungeonAsset> dungeons = new ArrayList<>();
        try {
            AssetStore<String, DungeonAsset, DefaultAssetMap<String, DungeonAsset>> store =
                    AssetRegistry.getAssetStore(DungeonAsset.class);
            if (store != null) dungeons.addAll(store.getAssetMap().getAssetMap().values());
        } catch (Throwable ignored) {
            // store not registered
        }
        for (DungeonAsset d : dungeons) {
            if (d.getEncounters().isEmpty()) {
                out.add(Finding.warning(DOMAIN, "NO_ENCOUNTERS", "dungeon '" + d.getId() + "' holds no encounter",
                        d.getId()));
            }
            for (String e : d.getEncounters()) {
                if (EncounterBindingConfig.getInstance().forEncounter(e) == null) {
                    out.add(Finding.warning(DOMAIN, "UNBOUND_ENCOUNTER", "dungeon '" + d.getId() + "' holds encounter '"
                            + e + "', which no binding row names", d.getId()));
                }
            }
            for (RewardSpec r : d.getRewards()) {
                if (!RewardKinds.shared().isRegistered(r.kind())) {
                    out.add(Finding.warning(DOMAIN, "UNKNOWN_REWARD_KIND", "dungeon '" + d.getId() + "' pays a '"
                            + r.kind() + "' reward, which nothing pays", d.getId()));
                }
            }
        }
        return out;
    }
}
