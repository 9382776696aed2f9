// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One rung of the achievement point ladder under {@code Server/EltavanCommon/AchievementMilestones/}:
 * {@code Threshold}, {@code TitleKey}, {@code DescriptionKey} and {@code Rewards {Auto, Claim}}.
 */
public final class AchievementMilestoneAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, AchievementMilestoneAsset>> {

    public static final AssetBuilderCodec<String, AchievementMilestoneAsset> CODEC =
            schemaCodec(AchievementMilestoneAsset.class, AchievementMilestoneAsset::new,
            "Threshold", "TitleKey", "DescriptionKey", "Rewards{}");

    public int getThreshold() {
        JsonElement el = body().get("Threshold");
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber() ? el.getAsInt() : 0;
    }

    @Nullable
    public String getTitleKey() {
        return string("TitleKey");
    }

    @Nullable
    public String getDescriptionKey() {
        return string("DescriptionKey");
    }

    @Nonnull
    public List<RewardSpec> autoRewards() {
        return rewards("Auto");
    }

    @Nonnull
    public List<RewardSpec> claimRewards() {
        return rewards("Claim");
    }

    @Nonnull
    private List<RewardSpec> rewards(@Nonnull String bucket) {
        JsonElement group = body().get("Rewards");
        if (group == null || !group.isJsonObject()) return List.of();
        String id = getId() == null ? "milestone" : getId();
        return AchievementDefinition.rewards(id, group.getAsJsonObject().get(bucket));
    }

    @Nullable
    private String string(@Nonnull String key) {
        JsonElement el = body().get(key);
        return el != null && el.isJsonPrimitive() && !el.getAsString().isBlank() ? el.getAsString().trim() : null;
    }

}
