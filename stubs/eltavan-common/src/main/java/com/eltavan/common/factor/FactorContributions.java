// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The process-wide factor providers that mods contribute; every {@link FactorRegistry} falls back to them. */
public final class FactorContributions {

    private static final FactorRegistry SHARED = new FactorRegistry("contributions");

    static {
        HytaleFactors.registerInto(SHARED, "EltavanCommon");
    }

    private FactorContributions() {}

    /** Contributes a provider; a later contribution of the same id replaces the earlier one. */
    public static void register(@Nonnull String id, @Nonnull String owner, @Nonnull FactorProvider provider) {
        SHARED.registerOverride(id, owner, provider);
    }

    @Nullable
    public static FactorProvider provider(@Nonnull String id) {
        return SHARED.providerOf(id);
    }

    @Nullable
    static Double resolve(@Nonnull String id, @Nonnull FactorContext ctx) {
        return SHARED.resolve(id, ctx);
    }

    static FactorRegistry registry() {
        return SHARED;
    }
}
