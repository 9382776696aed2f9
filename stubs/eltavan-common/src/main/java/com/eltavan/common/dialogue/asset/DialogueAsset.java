// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.asset;

import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

/** One conversation file under {@code Server/EltavanCommon/Dialogues/}, kept as its schema groups. */
public final class DialogueAsset extends SchemaBodyAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, DialogueAsset>> {

    public static final AssetBuilderCodec<String, DialogueAsset> CODEC = schemaCodec(DialogueAsset.class, DialogueAsset::new,
            "Npc", "Start{}", "Nodes{}");
}
