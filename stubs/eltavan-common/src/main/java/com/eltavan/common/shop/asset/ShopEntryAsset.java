// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.shop.asset;

import com.eltavan.common.commerce.asset.AssetJson;
import com.eltavan.common.commerce.asset.CommerceTextAsset;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.gate.GateSpec;
import com.google.gson.JsonObject;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One entry of a storefront: Id, Text, Icon, Cost, Rewards, Requires, and the purchase limits PerDay / Total
 * (0 = unlimited). {@code ForEach} names a catalog axis the entry is repeated over.
 */
public final class ShopEntryAsset {

    private final String id;
    private final JsonObject body;

    public ShopEntryAsset(@Nonnull String id, @Nonnull JsonObject body) {
        this.id = id;
        this.body = body;
    }

    @Nonnull public String getId() { return id; }

    @Nullable public CommerceTextAsset getText() { return AssetJson.text(body); }

    @Nullable public String getIcon() { return AssetJson.string(body, "Icon"); }

    @Nonnull public Cost getCost() { return AssetJson.cost(AssetJson.object(body, "Cost")); }

    @Nonnull public List<RewardSpec> getRewards() { return AssetJson.rewards(id, body.get("Rewards")); }

    @Nullable public GateSpec getRequires() { return AssetJson.gate(id, body, "Requires"); }

    public int getPerDay() { return (int) AssetJson.longOr(AssetJson.object(body, "Limit"), "PerDay", 0L); }

    public int getTotal() { return (int) AssetJson.longOr(AssetJson.object(body, "Limit"), "Total", 0L); }

    @Nullable public String getForEach() { return AssetJson.string(body, "ForEach"); }

    /** The raw body, for axis expansion. */
    @Nonnull public JsonObject rawBody() { return body.deepCopy(); }
}
