// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.registry;

import com.eltavan.common.factor.FactorProvider;
import com.eltavan.common.registry.RegistryLedger;

import java.util.Map;

import javax.annotation.Nonnull;

/** The factors placement conditions read (e.g. a world's time or player count), by id. */
public final class PlacementFactorRegistry {

    private static final RegistryLedger<FactorProvider> FACTORS = new RegistryLedger<>("placement factor");

    private PlacementFactorRegistry() {}

    public static void register(@Nonnull String id, @Nonnull String owner, @Nonnull FactorProvider provider) {
        FACTORS.register(owner, id, provider);
    }

    @Nonnull
    public static Map<String, RegistryLedger.RegistrationInfo> info() {
        return FACTORS.info();
    }
}
