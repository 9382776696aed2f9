// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.encounter.asset;

import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An encounter rule for an NPC role: the Role it applies to and the NameKey its encounters show. */
public final class EncounterRuleAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, EncounterRuleAsset>> {

    public static final AssetBuilderCodec<String, EncounterRuleAsset> CODEC = schemaCodec(EncounterRuleAsset.class,
            EncounterRuleAsset::new, "Role", "NameKey");

    /** The role this rule is for: its {@code Role} key, else the asset id. */
    @Nonnull
    public String getRole() {
        String r = AssetJson.string(body, "Role");
        return r != null ? r : String.valueOf(id);
    }

    @Nullable public String getNameKey() { return AssetJson.string(body, "NameKey"); }
}
