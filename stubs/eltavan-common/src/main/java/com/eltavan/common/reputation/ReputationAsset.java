// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.reputation;

import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.google.gson.JsonElement;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A reputation track: NameKey and its Tiers ([{Id, Min}], standing from Min upwards). */
public final class ReputationAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, ReputationAsset>> {

    public static final AssetBuilderCodec<String, ReputationAsset> CODEC = schemaCodec(ReputationAsset.class,
            ReputationAsset::new, "NameKey", "Tiers[]");

    /** One tier: from {@code min} standing up. */
    public record Tier(@Nullable String id, long min) {}

    @Nullable public String getNameKey() { return AssetJson.string(body, "NameKey"); }

    @Nonnull
    public List<Tier> getTiers() {
        List<Tier> out = new ArrayList<>();
        for (JsonElement el : AssetJson.array(body, "Tiers")) {
            if (el.isJsonObject()) {
                out.add(new Tier(AssetJson.string(el.getAsJsonObject(), "Id"),
                        AssetJson.longOr(el.getAsJsonObject(), "Min", 0L)));
            }
        }
        return out;
    }
}
