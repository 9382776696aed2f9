// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.shop.asset;

import com.eltavan.common.asset.ListedStoreConfig;

import javax.annotation.Nonnull;

/** The storefronts loaded from the asset store, merged with the owner layer. */
public final class ShopConfig extends ListedStoreConfig<StorefrontAsset> {

    private static final ShopConfig INSTANCE = new ShopConfig();

    private ShopConfig() {
        super(StorefrontAsset.class, StorefrontAsset::isListed, StorefrontAsset::getWhere);
    }

    @Nonnull
    public static ShopConfig getInstance() {
        INSTANCE.refreshPack();
        return INSTANCE;
    }
}
