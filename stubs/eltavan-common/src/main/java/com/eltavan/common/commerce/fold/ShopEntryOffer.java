// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.cost.Cost;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.shop.asset.ShopEntryAsset;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * One buyable offer of a storefront.
 *
 * @param offerId the entry id (unique across storefronts, used for purchase records)
 * @param shopId  the storefront it belongs to
 * @param asset   the authored entry
 * @param cost    the price
 * @param rewards what the buyer gets
 */
public record ShopEntryOffer(@Nonnull String offerId, @Nonnull String shopId, @Nonnull ShopEntryAsset asset,
                             @Nonnull Cost cost, @Nonnull List<RewardSpec> rewards) {

    public ShopEntryOffer {
        rewards = List.copyOf(rewards);
    }
}
