// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

/** The loaded point milestones, read live from their asset store. */
public final class AchievementMilestoneConfig {

    private static final AchievementMilestoneConfig INSTANCE = new AchievementMilestoneConfig();

    private AchievementMilestoneConfig() {}

    @Nonnull
    public static AchievementMilestoneConfig getInstance() {
        return INSTANCE;
    }

    /** Milestones with a positive threshold, lowest first. */
    @Nonnull
    public List<AchievementMilestoneAsset> assetsByThreshold() {
        List<AchievementMilestoneAsset> out = new ArrayList<>();
        try {
            AssetStore<String, AchievementMilestoneAsset, DefaultAssetMap<String, AchievementMilestoneAsset>> store =
                    AssetRegistry.getAssetStore(AchievementMilestoneAsset.class);
            if (store != null) {
                for (AchievementMilestoneAsset a : store.getAssetMap().getAssetMap().values()) {
                    if (a != null && a.getThreshold() > 0) out.add(a);
                }
            }
        } catch (Throwable ignored) {
            // store not registered
        }
        out.sort(Comparator.comparingInt(AchievementMilestoneAsset::getThreshold));
        return out;
    }
}
