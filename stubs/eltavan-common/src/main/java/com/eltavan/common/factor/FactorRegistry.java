// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.factor;

import com.eltavan.common.registry.RegistryLedger;

import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Factor providers by id (case-insensitive). An id this registry does not hold is read from the shared
 * {@link FactorContributions}. A provider that throws is counted as a failure and reads as null.
 */
public class FactorRegistry {

    private static final Logger LOG = Logger.getLogger(FactorRegistry.class.getName());

    private final String name;
    private final RegistryLedger<FactorProvider> providers;

    public FactorRegistry(@Nonnull String name) {
        this.name = name;
        this.providers = new RegistryLedger<>("factor (" + name + ")");
    }

    @Nonnull
    public String name() {
        return name;
    }

    /** Registers a provider; an id already held keeps its first provider (a warning is logged). */
    public void register(@Nonnull String id, @Nonnull String owner, @Nonnull FactorProvider provider) {
        synchronized (providers) {
            if (providers.get(id) != null) {
                LOG.warning("factor '" + id + "' is already registered in " + name + "; " + owner + " is ignored");
                return;
            }
            providers.register(owner, id, provider);
        }
    }

    /** Registers a provider, replacing any held under the id. */
    public void registerOverride(@Nonnull String id, @Nonnull String owner, @Nonnull FactorProvider provider) {
        providers.register(owner, id, provider);
    }

    /** Whether the id is held here or contributed to the shared registry. */
    public boolean isRegistered(@Nullable String id) {
        if (id == null || id.isBlank()) return false;
        return providers.get(id) != null || FactorContributions.provider(id) != null;
    }

    /** The factor's value for the context, or null when unknown or unanswerable. */
    @Nullable
    public Double resolve(@Nonnull String id, @Nonnull FactorContext ctx) {
        FactorProvider provider = providers.get(id);
        if (provider == null) {
            return FactorContributions.registry() == this ? null : FactorContributions.resolve(id, ctx);
        }
        try {
            return provider.resolve(ctx);
        } catch (RuntimeException e) {
            providers.recordFailure(id, e.getMessage());
            return null;
        }
    }

    @Nullable
    FactorProvider providerOf(@Nonnull String id) {
        return providers.get(id);
    }

    @Nonnull
    public java.util.Map<String, RegistryLedger.RegistrationInfo> info() {
        return providers.info();
    }
}
