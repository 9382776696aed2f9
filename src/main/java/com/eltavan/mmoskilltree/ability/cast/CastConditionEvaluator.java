package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.util.CombatWeaponUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Evaluates ability {@code Casting.*} predicates — the self HP range and
 * {@code Casting.HeldWeaponCategories} — against runtime ECS state.
 *
 * <p>Read-only evaluator with no state. A missing health reading for an HP-range
 * predicate returns {@link AbilityResult#error}; any unexpected failure is logged and
 * the cast is allowed.
 *
 * <p>Called from the {@code cast_conditions} gate of {@link ActiveAbilityService}.
 */
public final class CastConditionEvaluator {

    private CastConditionEvaluator() { }

    /**
     * Evaluate the typed {@code Casting} predicate against player runtime state.
     *
     * <p>Returns {@link AbilityResult#success()} when the predicate block is unset, when
     * every condition passes, or when evaluation throws. Returns
     * {@link AbilityResult#conditionFailed(String)} when a condition blocked the cast.
     *
     * <p>The {@code errorDetail} payload encodes which condition tripped:
     * {@code max_health:<pct>}, {@code min_health:<pct>}, or
     * {@code weapon:<accepted categories, '/'-joined>}.
     */
    @Nonnull
    public static AbilityResult evaluate(@Nonnull Store<EntityStore> store,
                                         @Nonnull Ref<EntityStore> playerEntityRef,
                                         @Nullable AbilityAsset.Casting casting,
                                         @Nonnull String abilityId) {
        // An unset Casting block always passes.
        if (casting == null) {
            return AbilityResult.success();
        }
        try {
            // self_hp HP-percent predicate.
            final AbilityAsset.HpRange selfHp = casting.getSelfHp();
            // Both bounds are fractions of max health, compared against a 0..1 reading.
            final Double maxHealthPct = selfHp != null ? selfHp.getMax() : null;
            final Double minHealthPct = selfHp != null ? selfHp.getMin() : null;
            if (maxHealthPct != null || minHealthPct != null) {
                final Float currentPct = readHealthPercent(store, playerEntityRef);
                if (currentPct == null) {
                    // This is an error result, not conditionFailed, so it maps to no blocked gate.
                    return AbilityResult.error("condition_failed:no_stats");
                }
                if (maxHealthPct != null && currentPct > maxHealthPct) {
                    // "cast while at <= X% HP" — block above threshold.
                    final int pct = (int) Math.round(maxHealthPct * 100);
                    return AbilityResult.conditionFailed("max_health:" + pct);
                }
                // The maximum is checked first, so an HP above the max reports max_health even if
                // a min is also set.
                if (minHealthPct != null && currentPct < minHealthPct) {
                    final int pct = (int) Math.round(minHealthPct * 100);
                    return AbilityResult.conditionFailed("min_health:" + pct);
                }
            }

            // Casting.HeldWeaponCategories — the combat skill resolved from the held weapon
            // must match one of the accepted categories; block when none matches.
            final String[] wantedCats = casting.getHeldWeaponCategories();
            if (wantedCats != null && wantedCats.length > 0) {
                // Matching ignores case; a null skill name never matches, so the cast is blocked.
                final String actual = CombatWeaponUtil.resolveCombatSkill(store, playerEntityRef).getSkillName();
                boolean matches = false;
                if (actual != null) {
                    for (String cat : wantedCats) {
                        if (cat != null && actual.equalsIgnoreCase(cat)) {
                            matches = true;
                            break;
                        }
                    }
                }
                // With no match, a list of only blank categories produces the detail "weapon:"
                // with nothing after it.
                if (!matches) {
                    // Report the accepted categories so the message names the required weapons.
                    final StringBuilder accepted = new StringBuilder();
                    for (String cat : wantedCats) {
                        if (cat == null || cat.isBlank()) continue;
                        if (accepted.length() > 0) accepted.append('/');
                        accepted.append(cat);
                    }
                    return AbilityResult.conditionFailed("weapon:" + accepted);
                }
            }

            return AbilityResult.success();
        } catch (Throwable t) {
            SafeLog.warn("CastConditionEvaluator failed for ability '" + abilityId + "': " + t.getMessage());
            // Any failure while evaluating lets the cast through instead of blocking it.
            return AbilityResult.success();
        }
    }

    /** Read player Health as 0..1 percent, or {@code null} on lookup failure. */
    @Nullable
    private static Float readHealthPercent(@Nonnull Store<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref) {
        try {
            EntityStatMap stats = store.getComponent(
                    ref, EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) {
                return null;
            }
            // Health index from DefaultEntityStatTypes.
            final int idx = DefaultEntityStatTypes.getHealth();
            EntityStatValue val = stats.get(idx);
            if (val == null) {
                return null;
            }
            float max = val.getMax();
            // A max of zero or below gives null rather than dividing by zero, and that null turns
            // into the no_stats error.
            if (max <= 0f) {
                return null;
            }
            return val.get() / max;
        } catch (Throwable t) {
            return null;
        }
    }

}
