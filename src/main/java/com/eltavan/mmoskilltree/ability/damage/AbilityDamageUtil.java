package com.eltavan.mmoskilltree.ability.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared cause resolution + entity max-health read for the MMO custom-damage paths.
 */
public final class AbilityDamageUtil {

    /** Engine generic-physical cause id; the fallback of {@link #resolveCause}. */
    public static final String PHYSICAL_CAUSE_ID = "Physical";

    private AbilityDamageUtil() {}

    /**
     * Resolves a cause id to an engine {@link DamageCause}. A null/empty or unloaded id falls back
     * to {@code Physical}. If even {@code Physical} is unavailable a bare {@code Physical} cause is
     * constructed so a damage call never gets a null cause.
     */
    @Nonnull
    public static DamageCause resolveCause(@Nullable String assetId) {
        // An empty id is treated like null, so it skips the lookup and uses the Physical fallback.
        if (assetId != null && !assetId.isEmpty()) {
            DamageCause cause = DamageCause.getAssetMap().getAsset(assetId);
            if (cause != null) return cause;
        }
        DamageCause physical = DamageCause.getAssetMap().getAsset(PHYSICAL_CAUSE_ID);
        // The constructed cause exists only to guarantee a non-null return when the Physical asset
        // is not loaded.
        return physical != null ? physical : new DamageCause(PHYSICAL_CAUSE_ID);
    }

    /**
     * Current max health of {@code ref}, or null when it has no Health stat, the max is not
     * positive, or the store read fails.
     */
    @Nullable
    public static Float readMaxHealth(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        try {
            EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) return null;
            EntityStatValue val = stats.get(DefaultEntityStatTypes.getHealth());
            if (val == null) return null;
            float max = val.getMax();
            // A zero or negative max is reported as null, so callers never divide by a
            // non-positive max health.
            return max > 0f ? max : null;
        } catch (Throwable t) {
            return null;
        }
    }
}
