// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.currency.asset;

import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One authored currency: Enabled, NameKey, Icon, Color, Cap (0 = none), Item (an item-backed wallet), Requires (who
 * may see it) and Meta ({namespace: {key: value}}).
 */
public final class CurrencyAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, CurrencyAsset>> {

    public static final AssetBuilderCodec<String, CurrencyAsset> CODEC = schemaCodec(CurrencyAsset.class,
            CurrencyAsset::new, "Enabled", "NameKey", "Icon", "Color", "Cap", "Item", "Requires{}", "Meta{}");

    public boolean isEnabled() { return AssetJson.bool(body, "Enabled", true); }

    @Nullable public String getNameKey() { return AssetJson.string(body, "NameKey"); }

    @Nullable public String getIcon() { return AssetJson.string(body, "Icon"); }

    @Nullable public String getColor() { return AssetJson.string(body, "Color"); }

    public long getCap() { return AssetJson.longOr(body, "Cap", 0L); }

    @Nullable public String getItem() { return AssetJson.string(body, "Item"); }

    @Nullable public GateSpec getRequires() { return AssetJson.gate(String.valueOf(id), body, "Requires"); }

    @Nonnull
    public Map<String, Map<String, String>> getMeta() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        JsonObject meta = AssetJson.object(body, "Meta");
        if (meta == null) return out;
        for (Map.Entry<String, JsonElement> ns : meta.entrySet()) {
            if (!ns.getValue().isJsonObject()) continue;
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> kv : ns.getValue().getAsJsonObject().entrySet()) {
                if (kv.getValue().isJsonPrimitive()) values.put(kv.getKey(), kv.getValue().getAsString());
            }
            out.put(ns.getKey(), values);
        }
        return out;
    }
}
