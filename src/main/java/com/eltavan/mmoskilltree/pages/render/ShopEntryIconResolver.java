package com.eltavan.mmoskilltree.pages.render;

import com.eltavan.common.commerce.fold.ShopEntryOffer;
import com.eltavan.common.loot.reward.RewardChip;
import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.loot.reward.RewardSpec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves a shop entry's display icon from the entry's own content. Entries
 * with no explicit icon and no reward chip carrying an icon stay icon-less.
 */
public final class ShopEntryIconResolver {

    private ShopEntryIconResolver() {}

    /**
     * The entry's explicit author {@code icon}, else the icon of the first reward
     * whose chip has one, else null.
     */
    @Nullable
    public static String resolve(@Nonnull ShopEntryOffer offer) {
        String explicit = offer.asset().getIcon();
        // An empty explicit icon counts as unset, so chips are consulted.
        if (explicit != null && !explicit.isEmpty()) return explicit;
        // Rewards are scanned in order, and the first chip with an icon wins.
        for (RewardSpec reward : offer.rewards()) {
            RewardChip chip = RewardChips.chipFor(reward);
            if (chip != null && chip.hasIcon()) return chip.iconItemId();
        }
        return null;
    }
}
