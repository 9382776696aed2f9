// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats.damage;

import com.eltavan.common.stats.StatAliases;
import com.eltavan.common.stats.StatChannels;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed damage resistances: per damage type a stat {@code DamageResist_<Type>} in whole percent, capped by a
 * ceiling. The effective resistances of an entity are cached (see the reconciler) and read by the damage
 * system; a gate can switch them off per entity and a ceiling provider can lower or raise the cap.
 */
public final class DamageResistances {

    public static final String PREFIX = "DamageResist_";

    /** The library's cap, in percent, when no loaded resist stat declares a lower max. */
    public static final double DEFAULT_CEILING_PERCENT = 80.0;

    @FunctionalInterface
    public interface Gate {
        boolean applies(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> holder);
    }

    @FunctionalInterface
    public interface Ceiling {
        double percent(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> holder,
                       double libraryCeiling);
    }

    private static volatile Gate gate;
    private static volatile Ceiling ceiling;
    private static final Map<Ref<EntityStore>, Map<String, Double>> CACHE =
            Collections.synchronizedMap(new WeakHashMap<>());

    private DamageResistances() {}

    public static void installGate(@Nonnull Gate g) {
        gate = g;
    }

    public static void installCeiling(@Nonnull Ceiling c) {
        ceiling = c;
    }

    /** Whether a stat (or a retired id aliased to it) is a resistance stat. */
    public static boolean affectsResistance(@Nullable String statId) {
        if (statId == null) return false;
        for (String id : StatAliases.resolve(statId)) {
            if (id.regionMatches(true, 0, PREFIX, 0, PREFIX.length())) return true;
        }
        return false;
    }

    /**
     * The library ceiling in percent: the highest positive max declared by a loaded {@code DamageResist_*} stat
     * type, capped at 100, or {@link #DEFAULT_CEILING_PERCENT} when none declares one (channel stats declared
     * with max 0 only carry modifiers).
     */
    public static double assetCeilingPercent() {
        double best = -1.0;
        for (String type : TypedDamageBonuses.TYPE_IDS) {
            Double max = StatChannels.typeMax(PREFIX + type);
            if (max != null && max > 0.0 && max > best) best = max;
        }
        return best < 0.0 ? DEFAULT_CEILING_PERCENT : Math.min(100.0, best);
    }

    /** The entity's cap in percent: the installed ceiling over the library one, clamped to [0, 100]. */
    public static double ceilingPercent(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> holder) {
        double lib = assetCeilingPercent();
        Ceiling c = ceiling;
        double v = c == null ? lib : c.percent(accessor, holder, lib);
        return Math.max(0.0, Math.min(100.0, v));
    }

    /** Recomputes the entity's effective resistances from its stats (gate and ceiling applied). */
    @Nonnull
    public static Map<String, Double> recompute(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> holder) {
        Map<String, Double> out = new LinkedHashMap<>();
        Gate g = gate;
        if (g == null || g.applies(accessor, holder)) {
            double cap = ceilingPercent(accessor, holder);
            for (String type : TypedDamageBonuses.TYPE_IDS) {
                double v = StatChannels.max(accessor, holder, PREFIX + type);
                if (v != 0.0) out.put(type.toLowerCase(Locale.ROOT), Math.max(0.0, Math.min(cap, v)));
            }
        }
        Map<String, Double> snapshot = Collections.unmodifiableMap(out);
        CACHE.put(holder, snapshot);
        return snapshot;
    }

    /**
     * The entity's resistance (percent) against a hit of {@code causeId}: the strongest of the types the cause
     * counts as. Uses the cached values, computing them on first use.
     */
    public static double percentFor(@Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> holder,
                                    @Nullable String causeId) {
        Map<String, Double> values = CACHE.get(holder);
        if (values == null) values = recompute(accessor, holder);
        double best = 0.0;
        for (String type : TypedDamageBonuses.typesFor(causeId)) {
            Double v = values.get(type.toLowerCase(Locale.ROOT));
            if (v != null && v > best) best = v;
        }
        return best;
    }
}
