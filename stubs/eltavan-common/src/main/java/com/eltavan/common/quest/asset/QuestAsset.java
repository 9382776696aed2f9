// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

/** One quest file under {@code Server/EltavanCommon/Quests/}, kept as its schema groups and read by {@link QuestDefinition}. */
public final class QuestAsset extends SchemaBodyAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, QuestAsset>> {

    public static final AssetBuilderCodec<String, QuestAsset> CODEC = schemaCodec(QuestAsset.class, QuestAsset::new,
            "$Abstract", "Enabled", "Text{}", "Listing{}", "Flow{}", "Repeat{}", "Npc{}", "TurnInAt",
            "CompletionDialogue", "Requires{}", "Objectives{}", "Rewards{}", "Indicator{}", "Meta{}", "Generator{}");
}
