// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.shop.asset;

import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.commerce.asset.CommerceTextAsset;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.SchemaBodyAsset;
import com.eltavan.common.world.WorldSelector;
import com.google.gson.JsonElement;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One storefront: Enabled, Listed, Text, Icon, Requires, Where, Currencies (shown as balances) and Entries. */
public final class StorefrontAsset extends SchemaBodyAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, StorefrontAsset>> {

    public static final AssetBuilderCodec<String, StorefrontAsset> CODEC = schemaCodec(StorefrontAsset.class,
            StorefrontAsset::new, "Enabled", "Listed", "Text{}", "Icon", "Requires{}", "Where{}", "Currencies[]",
            "Entries[]");

    public boolean isEnabled() { return AssetJson.bool(body, "Enabled", true); }

    /** Whether the storefront shows in menus (an unlisted one opens only by id). */
    public boolean isListed() { return isEnabled() && AssetJson.bool(body, "Listed", true); }

    @Nullable public CommerceTextAsset getText() { return AssetJson.text(body); }

    @Nullable public String getIcon() { return AssetJson.string(body, "Icon"); }

    @Nullable public GateSpec getRequires() { return AssetJson.gate(String.valueOf(id), body, "Requires"); }

    @Nullable public WorldSelector getWhere() { return AssetJson.where(body); }

    @Nonnull public List<String> getCurrencies() { return AssetJson.strings(body, "Currencies"); }

    /** The authored entries; an entry without an Id is numbered by its position. */
    @Nonnull
    public List<ShopEntryAsset> getEntries() {
        List<ShopEntryAsset> out = new ArrayList<>();
        int i = 0;
        for (JsonElement el : AssetJson.array(body, "Entries")) {
            i++;
            if (!el.isJsonObject()) continue;
            String entryId = AssetJson.string(el.getAsJsonObject(), "Id");
            out.add(new ShopEntryAsset(entryId != null ? entryId : id + "#" + i, el.getAsJsonObject()));
        }
        return out;
    }
}
