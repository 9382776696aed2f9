// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared stat-map access for the stats helpers: a stat id's index, keyed additive MAX modifiers ("channels")
 * and a stat's current max.
 */
public final class StatChannels {

    private StatChannels() {}

    /** The stat's asset index, or -1 when no such stat type is loaded. */
    public static int indexOf(@Nullable String statId) {
        if (statId == null || statId.isEmpty()) return -1;
        int idx = EntityStatType.getAssetMap().getIndex(statId);
        return idx < 0 ? -1 : idx;
    }

    /** The max a loaded stat type declares, or null when the stat type is not loaded. */
    @Nullable
    public static Double typeMax(@Nonnull String statId) {
        EntityStatType type = EntityStatType.getAssetMap().getAsset(statId);
        return type == null ? null : (double) type.getMax();
    }

    @Nullable
    public static EntityStatMap statMap(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return null;
        return accessor.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
    }

    /** Puts (or replaces) the additive MAX modifier {@code key} on the stat; false when the stat or map is absent. */
    public static boolean put(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref,
                              @Nonnull String statId, @Nonnull String key, double amount) {
        int idx = indexOf(statId);
        EntityStatMap stats = idx < 0 ? null : statMap(accessor, ref);
        if (stats == null) return false;
        stats.putModifier(idx, key, new StaticModifier(Modifier.ModifierTarget.MAX,
                StaticModifier.CalculationType.ADDITIVE, (float) amount));
        return true;
    }

    /** Removes the modifier {@code key} from the stat; false when the stat or map is absent. */
    public static boolean remove(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref,
                                 @Nonnull String statId, @Nonnull String key) {
        int idx = indexOf(statId);
        EntityStatMap stats = idx < 0 ? null : statMap(accessor, ref);
        if (stats == null) return false;
        stats.removeModifier(idx, key);
        return true;
    }

    /** The stat's current max (the sum of its channels over its base), or 0 when absent. */
    public static double max(@Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> ref,
                             @Nonnull String statId) {
        int idx = indexOf(statId);
        EntityStatMap stats = idx < 0 ? null : statMap(accessor, ref);
        if (stats == null) return 0.0;
        EntityStatValue value = stats.get(idx);
        return value == null ? 0.0 : value.getMax();
    }
}
