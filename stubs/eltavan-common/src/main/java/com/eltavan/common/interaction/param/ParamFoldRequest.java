// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.interaction.param;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One number to fold: the authored base, the param key naming it and the cast scope it is folded for. */
public record ParamFoldRequest(@Nonnull String namespace, @Nonnull String paramKey, double base,
                               @Nullable CastScope scope) {
}
