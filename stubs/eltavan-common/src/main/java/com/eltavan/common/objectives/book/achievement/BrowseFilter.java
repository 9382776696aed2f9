// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.book.achievement;

import javax.annotation.Nonnull;

/**
 * How the achievement browser is filtered and sorted: a category ({@code all} for every one), a status
 * ({@code all}, {@code locked}, {@code unlocked}, {@code claimable}), a sort ({@code closest} first by progress,
 * {@code name}, {@code points}, {@code recent}) and a search text.
 */
public record BrowseFilter(@Nonnull String category, @Nonnull String status, @Nonnull String sort,
                           @Nonnull String search) {

    public static final BrowseFilter ALL = new BrowseFilter("all", "all", "closest", "");
}
