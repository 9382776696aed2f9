// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.asset;

import com.google.gson.JsonObject;

import javax.annotation.Nonnull;

/** One generated child: its id, the base it derives from, and its filled-in body. */
public record GeneratedBody(@Nonnull String id, @Nonnull String baseId, @Nonnull JsonObject body) {
}
