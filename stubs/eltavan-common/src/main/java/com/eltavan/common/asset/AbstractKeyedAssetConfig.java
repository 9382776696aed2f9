// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.asset;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A registry of records keyed by id, folded from three layers: the built-in defaults, the content-pack layer
 * and the owner's layer, each replacing same-id entries of the ones before it. Ids are matched
 * case-insensitively. A subclass may refuse entries through a mod gate ({@link #modGateReason}); refused ids
 * are kept out of the live map and listed by {@link #modGateRefused()}.
 */
public abstract class AbstractKeyedAssetConfig<T> {

    private final Map<String, T> defaults = new LinkedHashMap<>();
    private final Map<String, T> pack = new LinkedHashMap<>();
    private final Map<String, T> owner = new LinkedHashMap<>();
    private volatile Map<String, T> merged = Map.of();
    private volatile Map<String, String> refused = Map.of();

    /** Replaces the built-in layer. */
    public synchronized void loadDefaults(@Nonnull Map<String, T> jarDefaults) {
        replace(defaults, jarDefaults);
        refold();
    }

    /** Replaces the content-pack layer (the whole currently loaded pack content). */
    public synchronized void mergePackLayer(@Nonnull Map<String, T> layer) {
        replace(pack, layer);
        refold();
    }

    /** Replaces the owner layer (the server owner's overrides). */
    public synchronized void mergeOwnerLayer(@Nonnull Map<String, T> layer) {
        replace(owner, layer);
        refold();
    }

    /** The live merged records by lower-cased id. */
    @Nonnull
    public Map<String, T> all() {
        return merged;
    }

    /** The live record with this id (case-insensitive), or null. */
    @Nullable
    public T resolve(@Nullable String id) {
        return id == null ? null : merged.get(normalize(id));
    }

    /** Lower-cased ids refused by the mod gate, with the reason. */
    @Nonnull
    public Map<String, String> modGateRefused() {
        return refused;
    }

    /** Why an entry may not go live (e.g. a mod it needs is absent), or null when it may. */
    @Nullable
    protected String modGateReason(@Nonnull String id, @Nonnull T value) {
        return null;
    }

    private void refold() {
        Map<String, T> out = new LinkedHashMap<>();
        Map<String, String> gated = new LinkedHashMap<>();
        for (Map<String, T> layer : java.util.List.of(defaults, pack, owner)) {
            for (Map.Entry<String, T> e : layer.entrySet()) {
                out.remove(e.getKey());
                gated.remove(e.getKey());
                String reason = modGateReason(e.getKey(), e.getValue());
                if (reason != null) gated.put(e.getKey(), reason);
                else out.put(e.getKey(), e.getValue());
            }
        }
        merged = Collections.unmodifiableMap(out);
        refused = Collections.unmodifiableMap(gated);
    }

    private static <T> void replace(Map<String, T> target, Map<String, T> source) {
        target.clear();
        for (Map.Entry<String, T> e : source.entrySet()) {
            if (e.getKey() != null && e.getValue() != null) target.put(normalize(e.getKey()), e.getValue());
        }
    }

    @Nonnull
    private static String normalize(@Nonnull String id) {
        return id.trim().toLowerCase(Locale.ROOT);
    }
}
