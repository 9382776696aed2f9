// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.shop.asset.ShopConfig;
import com.eltavan.common.shop.asset.ShopEntryAsset;
import com.eltavan.common.shop.asset.StorefrontAsset;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The storefronts' offers folded from their assets. An entry authored with {@code ForEach: <axis>} becomes one offer
 * per axis value, with {@code {value}} replaced in its text and its id suffixed with the value.
 */
public final class AssetShopCatalog {

    private static final AssetShopCatalog INSTANCE = new AssetShopCatalog();

    private AssetShopCatalog() {}

    @Nonnull
    public static AssetShopCatalog getInstance() {
        return INSTANCE;
    }

    /** The offers of one storefront (empty when unknown or disabled). */
    @Nonnull
    public List<ShopEntryOffer> offersOf(@Nullable String shopId) {
        StorefrontAsset shop = ShopConfig.getInstance().resolve(shopId);
        if (shop == null || !shop.isEnabled()) return List.of();
        List<ShopEntryOffer> out = new ArrayList<>();
        for (ShopEntryAsset entry : shop.getEntries()) {
            String axis = entry.getForEach();
            if (axis == null) {
                out.add(offer(shop.getId(), entry));
                continue;
            }
            String raw = entry.rawBody().toString();
            for (String value : CommerceCatalogs.axisValues().values(axis)) {
                ShopEntryAsset expanded = new ShopEntryAsset(entry.getId() + ":" + value,
                        JsonParser.parseString(raw.replace("{value}", value)).getAsJsonObject());
                out.add(offer(shop.getId(), expanded));
            }
        }
        return out;
    }

    /** One offer by id across every storefront, or null. */
    @Nullable
    public ShopEntryOffer offer(@Nullable String shopId, @Nullable String offerId) {
        if (offerId == null) return null;
        for (ShopEntryOffer o : offersOf(shopId)) if (o.offerId().equals(offerId)) return o;
        return null;
    }

    @Nonnull
    private static ShopEntryOffer offer(@Nonnull String shopId, @Nonnull ShopEntryAsset entry) {
        return new ShopEntryOffer(entry.getId(), shopId, entry, entry.getCost(), entry.getRewards());
    }
}
