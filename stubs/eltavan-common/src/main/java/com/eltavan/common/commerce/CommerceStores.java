// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce;

import java.nio.file.Paths;

import javax.annotation.Nonnull;

/** The process-wide commerce store, kept in {@code mods/EltavanCommon/Commerce.json}. */
public final class CommerceStores {

    private static final CommerceStore STORE = new CommerceStore(Paths.get("mods", "EltavanCommon", "Commerce.json"));

    private CommerceStores() {}

    @Nonnull
    public static CommerceStore get() {
        return STORE;
    }
}
