// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.dungeon;

import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.List;

import javax.annotation.Nonnull;

/** A dungeon instance: the Encounters it holds (encounter ids) and the Rewards for clearing it. */
public final class DungeonAsset extends SchemaBodyAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, DungeonAsset>> {

    public static final AssetBuilderCodec<String, DungeonAsset> CODEC = schemaCodec(DungeonAsset.class,
            DungeonAsset::new, "Encounters[]", "Rewards[]");

    @Nonnull public List<String> getEncounters() { return AssetJson.strings(body, "Encounters"); }

    @Nonnull public List<RewardSpec> getRewards() { return AssetJson.rewards(String.valueOf(id), body.get("Rewards")); }
}
