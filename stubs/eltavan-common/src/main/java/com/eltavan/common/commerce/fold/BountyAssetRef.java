// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.board.BountyRef;
import com.eltavan.common.board.asset.BountyAsset;

import javax.annotation.Nonnull;

/** A bounty backed by an authored {@link BountyAsset}. */
public record BountyAssetRef(@Nonnull BountyAsset asset) implements BountyRef {

    @Nonnull
    @Override
    public String bountyId() {
        return asset.getId();
    }
}
