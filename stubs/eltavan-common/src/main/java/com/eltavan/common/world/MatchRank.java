// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.world;

import javax.annotation.Nonnull;

/** How specifically a {@link WorldSelector} matched a world, least specific first. */
public enum MatchRank {
    /** Matched on the world's gameplay config. */
    GAMEPLAY_CONFIG,
    /** Matched a world-name pattern with wildcards. */
    NAME_PATTERN,
    /** Matched the world's exact name. */
    EXACT_NAME;

    public boolean isMoreSpecificThan(@Nonnull MatchRank other) {
        return ordinal() > other.ordinal();
    }
}
