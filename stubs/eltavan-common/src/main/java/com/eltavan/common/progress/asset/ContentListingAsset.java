// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.asset;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** How a piece of content is listed in the books; for now its chain memberships (a chain id and a tier in it). */
public final class ContentListingAsset {

    private ContentListingAsset() {}

    /** Membership in one achievement chain: the chain's id and the rung (tier) this content is. */
    public static final class ChainMembership {
        private final String id;
        private final Integer tier;

        public ChainMembership(@Nullable String id, @Nullable Integer tier) {
            this.id = id == null || id.isBlank() ? null : id.trim();
            this.tier = tier;
        }

        @Nonnull
        public static ChainMembership of(@Nullable String id, @Nullable Integer tier) {
            return new ChainMembership(id, tier);
        }

        @Nullable
        public String getId() {
            return id;
        }

        @Nullable
        public Integer getTier() {
            return tier;
        }

        public int tierOrZero() {
            return tier == null ? 0 : tier;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ChainMembership c && java.util.Objects.equals(id, c.id) && java.util.Objects.equals(tier, c.tier);
        }

        @Override
        public int hashCode() {
            return java.util.Objects.hash(id, tier);
        }

        @Override
        public String toString() {
            return "Chain[" + id + " tier " + tier + "]";
        }
    }
}
