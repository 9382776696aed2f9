/*
 * Attaches and detaches additive max-value modifiers on an entity's stat map, reads back stat
 * maxima and modifier amounts, and adds to current stat values. Every method first fetches the
 * EntityStatMap component from the store by ref, or from a holder. When that component is absent
 * it does nothing or returns a fallback. Reward-based methods key modifiers by the prefix plus the
 * reward id, while putModifier and the generic removeModifier use the caller's key unchanged. An
 * apply and its removal must therefore agree on stat, reward id or key, and key style.
 */
package com.eltavan.mmoskilltree.reward;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.Modifier;
import com.hypixel.hytale.server.core.modules.entitystats.modifier.StaticModifier;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Shared helper for applying/removing EntityStatMap modifiers by reward id (prefix-namespaced).
 * <p>
 * Supports the three legacy stat slots by friendly name ("HEALTH" / "STAMINA" / "MANA") as well
 * as arbitrary stat asset ids.
 */
public class StatModifierUtil {

    /**
     * Namespaces every reward modifier key, so reward id "hp_1" is stored under
     * "mmoskilltree:hp_1" and stays apart from keys written by other code.
     */
    private static final String MODIFIER_PREFIX = "mmoskilltree:";

    // Logs the resolved stat indices
    public static void cacheIndices() {
        // Any failure while looking up the indices becomes a warning, so this call can never throw
        // at startup.
        try {
            // Hytale exposes indices via DefaultEntityStatTypes registry
            int healthIndex = DefaultEntityStatTypes.getHealth();
            int staminaIndex = DefaultEntityStatTypes.getStamina();
            int manaIndex = DefaultEntityStatTypes.getMana();
            SafeLog.info("StatModifierUtil initialized - Health index: " + healthIndex +
                         ", Stamina index: " + staminaIndex + ", Mana index: " + manaIndex);
        } catch (Exception e) {
            SafeLog.warn("Failed to verify stat indices: " + e.getMessage());
        }
    }

    /**
     * Each reward apply, reward remove and prefixed Holder removal builds its key here. A modifier
     * added with putModifier under a raw key is not found by the reward-based removals unless that
     * key already carries the prefix.
     */
    public static String getModifierKey(String rewardId) {
        return MODIFIER_PREFIX + rewardId;
    }

    // ========================================================================
    // HEALTH
    // ========================================================================

    public static void applyHealthBonus(@Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull String rewardId,
                                        float amount) {
        // A null result means the entity has no stat map; the method returns before building any
        // modifier.
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) {
            SafeLog.fine("No EntityStatMap found for entity");
            return;
        }

        try {
            int healthIndex = DefaultEntityStatTypes.getHealth();
            // Targets MAX with ADDITIVE calculation, so the stat's ceiling rises by amount rather
            // than its current value. The amount is passed through without a range check, so zero
            // or negative values reach the stat map unchanged.
            StaticModifier mod = new StaticModifier(
                Modifier.ModifierTarget.MAX,
                StaticModifier.CalculationType.ADDITIVE,
                amount
            );
            // Each reward id gets its own key, so bonuses from different rewards are held as
            // separate entries that can be removed one at a time.
            stats.putModifier(healthIndex, getModifierKey(rewardId), mod);
            SafeLog.fine("Applied health bonus +" + amount + " for reward " + rewardId);
        } catch (Exception e) {
            SafeLog.warn("Failed to apply health bonus: " + e.getMessage());
        }
    }

    /**
     * Counterpart of applyHealthBonus. The same reward id must be passed so getModifierKey
     * rebuilds the identical key. A missing stat map returns silently here, whereas the apply path
     * logs it.
     */
    public static void removeHealthBonus(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull String rewardId) {
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;

        try {
            int healthIndex = DefaultEntityStatTypes.getHealth();
            stats.removeModifier(healthIndex, getModifierKey(rewardId));
            SafeLog.fine("Removed health bonus for reward " + rewardId);
        } catch (Exception e) {
            SafeLog.warn("Failed to remove health bonus: " + e.getMessage());
        }
    }

    // ========================================================================
    // STAMINA
    // ========================================================================

    public static void applyStaminaBonus(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull String rewardId,
                                         float amount) {
        // Same flow as applyHealthBonus, but aimed at the stamina slot.
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) {
            SafeLog.fine("No EntityStatMap found for entity");
            return;
        }

        try {
            int staminaIndex = DefaultEntityStatTypes.getStamina();
            StaticModifier mod = new StaticModifier(
                Modifier.ModifierTarget.MAX,
                StaticModifier.CalculationType.ADDITIVE,
                amount
            );
            // The key depends only on reward id, not on the stat. The same reward id therefore
            // yields the same key for health, stamina and mana, and the stat index alone separates
            // them.
            stats.putModifier(staminaIndex, getModifierKey(rewardId), mod);
            SafeLog.fine("Applied stamina bonus +" + amount + " for reward " + rewardId);
        } catch (Exception e) {
            SafeLog.warn("Failed to apply stamina bonus: " + e.getMessage());
        }
    }

    /**
     * Undoes applyStaminaBonus for the same reward id; it does nothing when the entity has no stat
     * map.
     */
    public static void removeStaminaBonus(@Nonnull Store<EntityStore> store,
                                          @Nonnull Ref<EntityStore> ref,
                                          @Nonnull String rewardId) {
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;

        try {
            int staminaIndex = DefaultEntityStatTypes.getStamina();
            stats.removeModifier(staminaIndex, getModifierKey(rewardId));
            SafeLog.fine("Removed stamina bonus for reward " + rewardId);
        } catch (Exception e) {
            SafeLog.warn("Failed to remove stamina bonus: " + e.getMessage());
        }
    }

    // ========================================================================
    // MANA
    // ========================================================================

    public static void applyManaBonus(@Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull String rewardId,
                                      float amount) {
        // Same flow as applyHealthBonus, but aimed at the mana slot.
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) {
            SafeLog.fine("No EntityStatMap found for entity");
            return;
        }

        try {
            int manaIndex = DefaultEntityStatTypes.getMana();
            StaticModifier mod = new StaticModifier(
                Modifier.ModifierTarget.MAX,
                StaticModifier.CalculationType.ADDITIVE,
                amount
            );
            stats.putModifier(manaIndex, getModifierKey(rewardId), mod);
            SafeLog.fine("Applied mana bonus +" + amount + " for reward " + rewardId);
        } catch (Exception e) {
            SafeLog.warn("Failed to apply mana bonus: " + e.getMessage());
        }
    }

    /**
     * Undoes applyManaBonus for the same reward id; it does nothing when the entity has no stat
     * map.
     */
    public static void removeManaBonus(@Nonnull Store<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull String rewardId) {
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;

        try {
            int manaIndex = DefaultEntityStatTypes.getMana();
            stats.removeModifier(manaIndex, getModifierKey(rewardId));
            SafeLog.fine("Removed mana bonus for reward " + rewardId);
        } catch (Exception e) {
            SafeLog.warn("Failed to remove mana bonus: " + e.getMessage());
        }
    }

    // ========================================================================
    // MANA REGEN / HEALTH RESTORE
    // ========================================================================

    public static void restoreMana(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   float amount) {
        // Zero and negative amounts are rejected before any lookup, so this method can only add to
        // mana, never drain it.
        if (amount <= 0) return;
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;

        try {
            int manaIndex = DefaultEntityStatTypes.getMana();
            // Changes the current mana value rather than the maximum, and no modifier key is
            // involved, so there is nothing to remove later.
            stats.addStatValue(manaIndex, amount);
        } catch (Exception e) {
            SafeLog.warn("Failed to restore mana: " + e.getMessage());
        }
    }

    public static void healEntity(@Nonnull Store<EntityStore> store,
                                  @Nonnull Ref<EntityStore> ref,
                                  float amount) {
        // As in restoreMana, non-positive amounts return early, so healing can never be used to
        // deal damage.
        if (amount <= 0) return;
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;

        try {
            int healthIndex = DefaultEntityStatTypes.getHealth();
            // Adds to current health; the bonus methods above are the ones that raise maximum
            // health.
            stats.addStatValue(healthIndex, amount);
            SafeLog.fine("Healed entity for " + amount);
        } catch (Exception e) {
            SafeLog.warn("Failed to heal entity: " + e.getMessage());
        }
    }

    // ========================================================================
    // GENERIC STAT-NAME HELPERS
    // ========================================================================

    /**
     * Resolve a stat id to its index. Health / Stamina / Mana go through
     * {@link DefaultEntityStatTypes}; any other id is resolved via
     * {@link EntityStatType#getAssetMap()}.
     * Returns {@code -1} when the id is unknown (caller MUST treat as no-op).
     */
    private static int statIndexByName(@Nonnull String statName) {
        // Uppercasing with Locale.ROOT makes "health", "Health" and "HEALTH" all reach the same
        // legacy slot, whatever the default locale. Only this switch ignores case: the default
        // branch passes the original statName to the asset map unchanged.
        switch (statName.toUpperCase(java.util.Locale.ROOT)) {
            case "HEALTH":  return DefaultEntityStatTypes.getHealth();
            case "STAMINA": return DefaultEntityStatTypes.getStamina();
            case "MANA":    return DefaultEntityStatTypes.getMana();
            default: {
                int idx = EntityStatType.getAssetMap().getIndex(statName);
                // Any negative index from the asset map is folded to -1, so callers only need to
                // test idx < 0.
                return idx < 0 ? -1 : idx;
            }
        }
    }

    /**
     * Current MAX of a named stat. Returns {@code defaultValue} if the stat id is unknown,
     * the entity has no stat map, or the stat is missing.
     */
    public static double getStatMax(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String statId,
                                    double defaultValue) {
        // An unknown stat id returns the fallback without touching the store.
        int idx = statIndexByName(statId);
        if (idx < 0) return defaultValue;
        // Every failure from the component lookup onward, including errors, is caught, so callers
        // always get a number.
        try {
            EntityStatMap stats = store.getComponent(ref,
                EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) return defaultValue;
            EntityStatValue val = stats.get(idx);
            if (val == null) return defaultValue;
            // Returns the stat's current maximum. For example, with a base of 100 and a +20
            // additive MAX modifier, the caller would see whatever max the stat map reports after
            // applying it.
            return val.getMax();
        } catch (Throwable t) {
            return defaultValue;
        }
    }

    public static double getStatMax(@Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull String statId) {
        // Uses 0.0 as the fallback, so an unknown stat or a missing map reads as zero.
        return getStatMax(store, ref, statId, 0.0);
    }

    /** The stat's current MAX expressed as a fraction of 100 raw points. */
    public static double getStatPercent(@Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull String statId,
                                        double defaultRawPoints) {
        // Divides the max by 100. A max of 150 gives 1.5; an unresolved stat with defaultRawPoints
        // 100 gives 1.0.
        return getStatMax(store, ref, statId, defaultRawPoints) / 100.0;
    }

    public static double getStatPercent(@Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref,
                                        @Nonnull String statId) {
        // With a fallback of 0.0, any unreadable stat yields 0.0.
        return getStatPercent(store, ref, statId, 0.0);
    }

    /** Additive MAX modifiers on the stat, keyed by modifier key, scaled to fractions (amount / 100). */
    @Nonnull
    public static Map<String, Double> percentContributions(@Nonnull Store<EntityStore> store,
                                                           @Nonnull Ref<EntityStore> ref,
                                                           @Nonnull String statId) {
        // A scale of 0.01 turns a +25 modifier into 0.25.
        return contributions(store, ref, statId, 0.01);
    }

    /** Additive MAX modifiers on the stat, keyed by modifier key, as raw amounts. */
    @Nonnull
    public static Map<String, Double> flatContributions(@Nonnull Store<EntityStore> store,
                                                        @Nonnull Ref<EntityStore> ref,
                                                        @Nonnull String statId) {
        // A scale of 1.0 leaves each amount as stored, so +25 stays 25.0.
        return contributions(store, ref, statId, 1.0);
    }

    /**
     * Collects every additive MAX {@link StaticModifier} on the stat, multiplied by {@code scale}.
     * Zero contributions are skipped; an empty map is returned when nothing can be read.
     */
    @Nonnull
    private static Map<String, Double> contributions(@Nonnull Store<EntityStore> store,
                                                     @Nonnull Ref<EntityStore> ref,
                                                     @Nonnull String statId,
                                                     double scale) {
        // Stat names resolve exactly as in getStatMax, so legacy names and asset ids both work.
        int idx = statIndexByName(statId);
        if (idx < 0) return Map.of();
        try {
            EntityStatMap stats = store.getComponent(ref,
                EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) return Map.of();
            EntityStatValue val = stats.get(idx);
            if (val == null) return Map.of();
            // Reads the live modifiers keyed by modifier key, which covers both prefixed reward
            // keys and raw keys from putModifier.
            Map<String, Modifier> live = val.getModifiers();
            if (live == null || live.isEmpty()) return Map.of();
            Map<String, Double> out = null;
            // Only StaticModifiers that target MAX with ADDITIVE calculation count; a modifier of
            // any other kind or calculation type is skipped.
            for (Map.Entry<String, Modifier> entry : live.entrySet()) {
                if (entry.getValue() instanceof StaticModifier mod
                        && mod.getTarget() == Modifier.ModifierTarget.MAX
                        && mod.getCalculationType() == StaticModifier.CalculationType.ADDITIVE) {
                    // The zero check runs after scaling, so only a modifier whose scaled amount is
                    // exactly 0.0 is dropped.
                    double amount = mod.getAmount() * scale;
                    if (amount == 0.0) continue;
                    // The map is created only when the first nonzero entry appears. A
                    // LinkedHashMap keeps the entries in the order the live map yields them.
                    if (out == null) out = new LinkedHashMap<>();
                    out.put(entry.getKey(), amount);
                }
            }
            // An empty result is the immutable Map.of(), while a non-empty result is a mutable
            // LinkedHashMap; callers must not assume either shape.
            return out == null ? Map.of() : out;
        } catch (Throwable t) {
            // Any failure, including errors, yields an empty map rather than a partial one.
            return Map.of();
        }
    }

    /**
     * Add {@code amount} rawpoints to the named stat's current value. No-op on a zero
     * amount; unknown stat ids are dropped with a fine-level log.
     */
    public static void changeStatValue(@Nonnull Store<EntityStore> store,
                                       @Nonnull Ref<EntityStore> ref,
                                       @Nonnull String statId,
                                       double amount) {
        // Zero returns before any lookup. Negative amounts go through and subtract from the
        // current value, unlike restoreMana and healEntity, which reject them.
        if (amount == 0.0) return;
        int idx = statIndexByName(statId);
        if (idx < 0) {
            SafeLog.fine("changeStatValue: unknown stat '" + statId + "' - no-op");
            return;
        }
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        // A missing stat map returns silently, without the log written for an unknown stat id.
        if (stats == null) return;
        try {
            // The double is narrowed to float, so very large or very precise amounts lose
            // precision before they are applied.
            stats.addStatValue(idx, (float) amount);
        } catch (Throwable t) {
            SafeLog.fine("changeStatValue failed on stat '" + statId + "': " + t.getMessage());
        }
    }

    /**
     * Put an additive MAX modifier on a named stat under the given key as-is. Resolves the stat
     * id via {@link #statIndexByName}. No-op for unknown stat ids. {@link #removeModifier}
     * with the same key removes it.
     */
    public static void putModifier(@Nonnull Store<EntityStore> store,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull String statId,
                                   @Nonnull String key,
                                   double amount) {
        // Unlike the legacy bonus methods, this overload accepts any stat asset id that
        // statIndexByName can resolve.
        int idx = statIndexByName(statId);
        if (idx < 0) return;
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;
        try {
            // The amount is narrowed to float for the modifier, so a later flatContributions read
            // may differ slightly from the double passed in.
            StaticModifier mod = new StaticModifier(
                Modifier.ModifierTarget.MAX,
                StaticModifier.CalculationType.ADDITIVE,
                (float) amount
            );
            // The key is stored exactly as given, with no prefix, so removal must use
            // removeModifier with this same raw key.
            stats.putModifier(idx, key, mod);
        } catch (Throwable t) {
            SafeLog.warn("Failed to put modifier '" + key + "' on stat " + statId + ": " + t.getMessage());
        }
    }

    /** Remove a named-stat modifier. No-op for unknown stat ids. */
    public static void removeModifier(@Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull String statId,
                                      @Nonnull String key) {
        // Pairs with putModifier. The key is used raw, so a reward key built by getModifierKey
        // must be passed already prefixed.
        int idx = statIndexByName(statId);
        if (idx < 0) return;
        EntityStatMap stats = store.getComponent(ref,
            EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;
        try {
            // Every throwable is swallowed, so removing a key that is not present, or any other
            // failure, stays silent.
            stats.removeModifier(idx, key);
        } catch (Throwable ignored) {
            // modifier may already be absent
        }
    }

    /**
     * Remove a named-stat modifier via a {@code Holder<EntityStore>}.
     * No-op when the holder lacks an {@link EntityStatMap}.
     */
    public static void removeModifier(@Nonnull Holder<EntityStore> holder,
                                      @Nonnull String statId,
                                      @Nonnull String key) {
        // Same removal as the Store/Ref overload, but reads the stat map straight from a Holder
        // when no store and ref pair is at hand.
        int idx = statIndexByName(statId);
        if (idx < 0) return;
        EntityStatMap stats = holder.getComponent(EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;
        try {
            stats.removeModifier(idx, key);
        } catch (Throwable ignored) {
            // modifier may already be absent
        }
    }

    // ========================================================================
    // GENERIC STAT-NAME FALLBACKS
    // ========================================================================

    /**
     * Apply an additive MAX modifier to the legacy stat the given {@code statName} names
     * (Health / Stamina / Mana). Unknown names are logged and ignored.
     */
    public static void applyStatBonusByName(@Nonnull Store<EntityStore> store,
                                            @Nonnull Ref<EntityStore> ref,
                                            @Nonnull String statName,
                                            @Nonnull String rewardId,
                                            float amount) {
        // Only the three legacy names are accepted here; an asset id that putModifier would accept
        // is logged as unknown instead.
        switch (statName.toUpperCase(java.util.Locale.ROOT)) {
            case "HEALTH":  applyHealthBonus(store, ref, rewardId, amount); break;
            case "STAMINA": applyStaminaBonus(store, ref, rewardId, amount); break;
            case "MANA":    applyManaBonus(store, ref, rewardId, amount); break;
            default:
                SafeLog.warn("applyStatBonusByName: unknown stat '" + statName + "' for reward " + rewardId);
                break;
        }
    }

    /** Remove an additive modifier by reward id against the named stat. */
    public static void removeStatBonusByName(@Nonnull Store<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref,
                                             @Nonnull String statName,
                                             @Nonnull String rewardId) {
        // Unknown names are ignored without a log, unlike applyStatBonusByName, which warns.
        switch (statName.toUpperCase(java.util.Locale.ROOT)) {
            case "HEALTH":  removeHealthBonus(store, ref, rewardId); break;
            case "STAMINA": removeStaminaBonus(store, ref, rewardId); break;
            case "MANA":    removeManaBonus(store, ref, rewardId); break;
            default: break;
        }
    }

    /**
     * Remove an additive MAX modifier by reward id using a {@link Holder Holder&lt;EntityStore&gt;}
     * instead of a {@link Ref Ref&lt;EntityStore&gt;}. No-op when the holder lacks an
     * {@link EntityStatMap}.
     */
    public static void removeStatBonusByName(@Nonnull Holder<EntityStore> holder,
                                             @Nonnull String statName,
                                             @Nonnull String rewardId) {
        // This Holder overload resolves through statIndexByName, so it also accepts asset ids that
        // the Ref overload ignores, and it still prefixes the key with getModifierKey.
        int idx = statIndexByName(statName);
        if (idx < 0) return;
        EntityStatMap stats = holder.getComponent(EntityStatsModule.get().getEntityStatMapComponentType());
        if (stats == null) return;
        try {
            // Only Exception is caught here, while the other Holder removal catches Throwable.
            stats.removeModifier(idx, getModifierKey(rewardId));
        } catch (Exception ignored) {
            // modifier may already be absent
        }
    }

    /** Max value for a named stat, or -1f if unknown. */
    public static float getMaxStatByName(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> ref,
                                         @Nonnull String statName) {
        // Resolves names the same way as getStatMax but signals every failure with -1f instead of
        // a caller-chosen fallback.
        int idx = statIndexByName(statName);
        if (idx < 0) return -1f;
        try {
            EntityStatMap stats = store.getComponent(ref,
                EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) return -1f;
            EntityStatValue val = stats.get(idx);
            if (val == null) return -1f;
            // The max is returned as a float here, whereas getStatMax widens it to double.
            return val.getMax();
        } catch (Throwable t) {
            return -1f;
        }
    }
}
