// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.asset;

import com.eltavan.common.loot.reward.RewardSpec;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A content's rewards: those paid automatically on completion and those paid when the player claims. */
public final class ContentRewardsAsset {

    public static final ContentRewardsAsset EMPTY = new ContentRewardsAsset(List.of(), List.of());

    private final List<RewardSpec> auto;
    private final List<RewardSpec> claim;

    public ContentRewardsAsset(@Nullable List<RewardSpec> auto, @Nullable List<RewardSpec> claim) {
        this.auto = auto == null ? List.of() : List.copyOf(auto);
        this.claim = claim == null ? List.of() : List.copyOf(claim);
    }

    @Nonnull public List<RewardSpec> auto() { return auto; }
    @Nonnull public List<RewardSpec> claim() { return claim; }

    public boolean isEmpty() {
        return auto.isEmpty() && claim.isEmpty();
    }
}
