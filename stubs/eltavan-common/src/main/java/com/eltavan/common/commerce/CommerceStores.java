// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce;

import javax.annotation.Nonnull;

/** The process-wide commerce store. */
public final class CommerceStores {

    private static final CommerceStore STORE = new CommerceStore();

    private CommerceStores() {}

    @Nonnull
    public static CommerceStore get() {
        return STORE;
    }
}
