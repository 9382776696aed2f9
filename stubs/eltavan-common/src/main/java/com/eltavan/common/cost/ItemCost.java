// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cost;

import javax.annotation.Nonnull;

/** An item leg of a cost: {@code count} of {@code item}. */
public record ItemCost(@Nonnull String item, int count) {

    @Nonnull
    public static ItemCost of(@Nonnull String item, int count) {
        return new ItemCost(item, Math.max(0, count));
    }

    @Nonnull
    public ItemCost withCount(int count) {
        return of(item, count);
    }
}
