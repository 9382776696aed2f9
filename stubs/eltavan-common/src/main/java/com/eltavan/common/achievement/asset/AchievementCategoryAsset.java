// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement.asset;

import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One achievement category under {@code Server/EltavanCommon/AchievementCategories/}: its order on the page, icon,
 * title key and subcategory order ({@code Order}, {@code Icon}, {@code TitleKey}, {@code Subcategories}).
 */
public final class AchievementCategoryAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, AchievementCategoryAsset>> {

    public static final AssetBuilderCodec<String, AchievementCategoryAsset> CODEC =
            schemaCodec(AchievementCategoryAsset.class, AchievementCategoryAsset::new,
            "Order", "Icon", "TitleKey", "Subcategories[]");

    @Nullable
    public Integer getOrder() {
        JsonElement el = body().get("Order");
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isNumber() ? el.getAsInt() : null;
    }

    /** The order, or {@link Integer#MAX_VALUE} for a category with none (it sorts last). */
    public int orderOrLast() {
        Integer order = getOrder();
        return order == null ? Integer.MAX_VALUE : order;
    }

    @Nullable
    public String getIcon() {
        return string("Icon");
    }

    @Nullable
    public String getTitleKey() {
        return string("TitleKey");
    }

    @Nonnull
    public List<String> getSubcategories() {
        List<String> out = new ArrayList<>();
        JsonElement el = body().get("Subcategories");
        if (el != null && el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) {
                if (e.isJsonPrimitive() && !e.getAsString().isBlank()) out.add(e.getAsString().trim());
            }
        }
        return out;
    }

    @Nullable
    private String string(@Nonnull String key) {
        JsonElement el = body().get(key);
        return el != null && el.isJsonPrimitive() && !el.getAsString().isBlank() ? el.getAsString().trim() : null;
    }

}
