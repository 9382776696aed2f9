// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Factor providers by id (case-insensitive); rolls compose factors by these ids. */
public final class FactorRegistry {

    /** Resolves a factor's value for a context and the param the roll gives it. */
    @FunctionalInterface
    public interface Provider {
        double resolve(FactorContext ctx, String param);
    }

    private final Map<String, Provider> providers = new ConcurrentHashMap<>();

    public void register(String id, Provider provider) {
        if (providers.putIfAbsent(key(id), provider) != null) {
            throw new IllegalArgumentException("Factor already registered: " + id);
        }
    }

    /** The factor's value; 0 for an unknown factor. */
    public double resolve(String id, FactorContext ctx, String param) {
        Provider p = id == null ? null : providers.get(key(id));
        return p == null ? 0.0 : p.resolve(ctx, param);
    }

    private static String key(String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }
}
