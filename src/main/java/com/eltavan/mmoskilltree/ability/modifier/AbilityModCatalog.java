package com.eltavan.mmoskilltree.ability.modifier;

import com.eltavan.mmoskilltree.asset.type.AbilityModAsset;

import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry of {@link AbilityModAsset} definitions, keyed by lowercased id.
 * Layers are folded in via {@link #fold(Map, boolean)}, either replacing the
 * current contents or overlaying onto them.
 */
public final class AbilityModCatalog {

    private static final AbilityModCatalog INSTANCE = new AbilityModCatalog();

    /**
     * Concurrent map so reads during a fold do not throw; a replace fold can still leave readers
     * briefly seeing an empty or partly filled map.
     */
    private final ConcurrentHashMap<String, AbilityModAsset> mods = new ConcurrentHashMap<>();

    private AbilityModCatalog() {
    }

    @Nonnull
    public static AbilityModCatalog getInstance() {
        return INSTANCE;
    }

    /**
     * Folds {@code layer} into the catalog.
     *
     * @param layer   id-keyed mods to fold (lowercased ids)
     * @param replace when {@code true}, clears previously-folded mods first;
     *                when {@code false}, overlays onto the existing map so
     *                prior entries survive
     */
    public void fold(@Nonnull Map<String, AbilityModAsset> layer, boolean replace) {
        if (replace) {
            mods.clear();
        }
        // Later layers overwrite earlier entries with the same key; keys are stored as given, so
        // callers must lowercase them for get() to find them.
        mods.putAll(layer);
    }

    @Nullable
    public AbilityModAsset get(@Nonnull String modId) {
        // Lowercased with Locale.ROOT to match the keys written by the bootstrap.
        return mods.get(modId.toLowerCase(Locale.ROOT));
    }

    @Nonnull
    public Map<String, AbilityModAsset> all() {
        // A live read-only view, not a snapshot, so it reflects later folds.
        return Collections.unmodifiableMap(mods);
    }

    public int size() {
        return mods.size();
    }
}
