// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.board;

import javax.annotation.Nonnull;

/** A bounty posted on a board; its id is the quest it starts. */
public interface BountyRef {

    @Nonnull
    String bountyId();
}
