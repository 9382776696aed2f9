package com.eltavan.mmoskilltree.ability.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stat-cost plumbing shared by abilities that drain a resource. Resolves
 * the standard-stat id (MANA / HEALTH / STAMINA) to the engine's stat index
 * via {@link DefaultEntityStatTypes} and exposes the current-value getter +
 * subtract/restore helpers. Any other stat id is not supported.
 */
public final class AbilityCostUtil {

    /**
     * Static-only holder; never instantiated.
     */
    private AbilityCostUtil() {}

    /** Returns {@code true} when {@code costStat} is one of the recognized
     *  resource ids (MANA / HEALTH / STAMINA, case-insensitive). */
    public static boolean isKnownStat(@Nonnull String costStat) {
        return resolveStatIndex(costStat) != null;
    }

    @Nullable
    private static Integer resolveStatIndex(@Nonnull String costStat) {
        // Upper-casing with Locale.ROOT keeps "mana" matching under locales with special casing
        // rules.
        return switch (costStat.toUpperCase(java.util.Locale.ROOT)) {
            case "MANA"    -> DefaultEntityStatTypes.getMana();
            case "HEALTH"  -> DefaultEntityStatTypes.getHealth();
            case "STAMINA" -> DefaultEntityStatTypes.getStamina();
            default        -> null;
        };
    }

    @Nullable
    public static Float getCurrentStatValue(@Nonnull Store<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull String costStat) {
        Integer idx = resolveStatIndex(costStat);
        // An unsupported stat yields null, the same as an unreadable one, so callers cannot tell
        // the two apart from this value.
        if (idx == null) return null;
        try {
            EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) return null;
            EntityStatValue stat = stats.get(idx);
            return stat == null ? null : stat.get();
        } catch (Throwable t) {
            SafeLog.warn("AbilityCostUtil.getCurrentStatValue failed for " + costStat + ": " + t.getMessage());
            return null;
        }
    }

    public static void drain(@Nonnull Store<EntityStore> store,
                             @Nonnull Ref<EntityStore> ref,
                             @Nonnull String costStat,
                             int amount) {
        // A zero or negative amount is ignored rather than turned into a gain, and the same holds
        // for restore(), so neither can be used to move the stat the other way.
        if (amount <= 0) return;
        Integer idx = resolveStatIndex(costStat);
        if (idx == null) return;
        try {
            EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) return;
            // Sends the amount to addStatValue as a negative delta; whatever floor the stat has is
            // applied by the engine, not checked here.
            stats.addStatValue(idx, -(float) amount);
        } catch (Throwable t) {
            SafeLog.warn("AbilityCostUtil.drain failed for " + costStat + ": " + t.getMessage());
        }
    }

    /** Restore {@code amount} points of {@code costStat} on the target.
     *  Failures (e.g. a despawned entity) are logged and swallowed. */
    public static void restore(@Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nonnull String costStat,
                               int amount) {
        // Mirrors drain(): non-positive amounts and unknown stats are silent no-ops.
        if (amount <= 0) return;
        Integer idx = resolveStatIndex(costStat);
        if (idx == null) return;
        try {
            EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) return;
            stats.addStatValue(idx, amount);
        } catch (Throwable t) {
            SafeLog.warn("AbilityCostUtil.restore failed for " + costStat + ": " + t.getMessage());
        }
    }
}
