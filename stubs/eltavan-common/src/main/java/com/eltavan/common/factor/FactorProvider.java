// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Reads one factor's value for a context; null when it cannot answer. */
@FunctionalInterface
public interface FactorProvider {

    @Nullable
    Double resolve(@Nonnull FactorContext ctx);
}
