// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One achievement file under {@code Server/EltavanCommon/Achievements/}, kept as its schema groups. */
public final class AchievementAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, AchievementAsset>> {

    public static final AssetBuilderCodec<String, AchievementAsset> CODEC =
            schemaCodec(AchievementAsset.class, AchievementAsset::new,
            "$Abstract", "Name", "Enabled", "Text{}", "Listing{}", "Scoring{}", "Requires{}",
            "MetaChildren[]", "MetaSelector{}", "Criteria{}", "Rewards{}", "ClaimAddedOn", "LegacySince", "Occurrence",
            "Meta{}");

    /** An abstract achievement ({@code "$Abstract": true}) is a stencil, never in the pool itself. */
    public boolean isAbstract() {
        JsonElement el = body().get("$Abstract");
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean() && el.getAsBoolean();
    }

    /**
     * The meta selector, which picks this achievement's meta children from the pool
     * ({@code {"Category", "Subcategory", "IdPrefix"}}); null when none is authored.
     */
    @Nullable
    public JsonObject getMetaSelector() {
        JsonElement el = body().get("MetaSelector");
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    /** This file read as a definition (problems are dropped; the store's resolve reports them). */
    @Nonnull
    public AchievementDefinition toDefinition() {
        String id = getId() == null ? "" : getId();
        return AchievementDefinition.read(id, body(), f -> { });
    }

}
