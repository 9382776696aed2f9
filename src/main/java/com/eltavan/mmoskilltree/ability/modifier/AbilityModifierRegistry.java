package com.eltavan.mmoskilltree.ability.modifier;

import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Maps ability-mod rewards to concrete {@link AbilityModifier}s and collects the active set for a
 * player. The registry keys on the ability-mod reward id; a claimed reward contributes its modifiers here.
 * Unregistered references resolve to nothing.
 *
 * <p>{@link #registerBuiltins()} seeds the example {@code arcane_missiles} mods. More are added via
 * {@link #register}.</p>
 */
public final class AbilityModifierRegistry {


    /**
     * Concurrent, so register and lookups may run on different threads without external locking.
     */
    private static final Map<String, List<AbilityModifier>> MODS = new ConcurrentHashMap<>();

    private AbilityModifierRegistry() {}

    /** Seeds the example Arcane Missiles mods. */
    public static void registerBuiltins() {
        // Empowered: +15 damage, +8 cost.
        register("magic_arcane_missiles_empowered",
                legacy("arcane_missiles", 15d, 8, 0L, 0d));
        // Siphon: +4 cost, +3000 ms cooldown, 0.03 on-hit heal.
        register("magic_arcane_missiles_siphon",
                legacy("arcane_missiles", 0d, 4, 3000L, 0.03d));
    }

    /** Registers (replacing) the modifiers granted by {@code abilityModRewardId}; none removes the entry. */
    public static void register(@Nonnull String abilityModRewardId, @Nonnull AbilityModifier... modifiers) {
        if (modifiers.length == 0) {
            // Registering no modifiers deletes the entry, so get then returns null rather than an
            // empty list.
            MODS.remove(abilityModRewardId);
        } else {
            // The array is copied, so changing it after the call does not alter the registered
            // list.
            MODS.put(abilityModRewardId, Collections.unmodifiableList(new ArrayList<>(Arrays.asList(modifiers))));
        }
    }

    /** Registers (replacing) the modifiers granted by {@code abilityModRewardId}, from a list; empty removes the entry. */
    public static void register(@Nonnull String abilityModRewardId, @Nonnull List<AbilityModifier> modifiers) {
        if (modifiers.isEmpty()) {
            MODS.remove(abilityModRewardId);
        } else {
            MODS.put(abilityModRewardId, Collections.unmodifiableList(new ArrayList<>(modifiers)));
        }
    }

    @Nullable
    public static List<AbilityModifier> get(@Nonnull String abilityModRewardId) {
        // Returns null for an unregistered id; callers must check before iterating.
        return MODS.get(abilityModRewardId);
    }

    /**
     * Every registered modifier list, across all ability-mod rewards (read-only view).
     */
    @Nonnull
    public static Collection<List<AbilityModifier>> allRegisteredModifiers() {
        // This is a live view: entries registered or removed later show up in it.
        return Collections.unmodifiableCollection(MODS.values());
    }

    /**
     * Collects the modifiers a player's claimed {@code ABILITY_MOD} rewards contribute to {@code abilityId}:
     * modifiers targeting another ability are skipped; those without a target ability are included.
     */
    @Nonnull
    public static List<AbilityModifier> collectFromClaims(@Nonnull SkillComponent skills,
                                                          @Nonnull String abilityId) {
        List<AbilityModifier> out = new ArrayList<>();
        // Only claimed ABILITY_MOD rewards count; granted ability-mods come through
        // AbilityModGrants instead.
        SkillTreeService.forEachClaimedReward(skills, reward -> {
            if (reward.getType() != SkillRewardType.ABILITY_MOD) return;
            List<AbilityModifier> mods = MODS.get(reward.getId());
            if (mods == null) return;
            for (AbilityModifier m : mods) {
                // Skip modifiers scoped to a different ability.
                if (m.targetAbilityId != null && !m.targetAbilityId.equalsIgnoreCase(abilityId)) continue;
                out.add(m);
            }
        });
        return out;
    }

    /**
     * Builds FLAT modifiers on {@code abilityId} for the damage, cost, cooldown and on-hit heal deltas,
     * skipping zero deltas.
     */
    @Nonnull
    public static List<AbilityModifier> legacy(@Nonnull String abilityId, double damageDelta,
                                               int costDelta, long cooldownMsDelta,
                                               double onHitHealPercent) {
        List<AbilityModifier> list = new ArrayList<>();
        // A zero delta adds nothing, so for example the siphon entry yields three modifiers: cost,
        // cooldownMs and onHitHealPercent.
        if (damageDelta != 0d) list.add(AbilityModifier.flat("damage", damageDelta).targetAbility(abilityId).build());
        if (costDelta != 0) list.add(AbilityModifier.flat("cost", costDelta).targetAbility(abilityId).build());
        // The long cooldown widens to double; for example 3000L becomes a FLAT of 3000.0 on
        // "cooldownMs".
        if (cooldownMsDelta != 0L) list.add(AbilityModifier.flat("cooldownMs", cooldownMsDelta).targetAbility(abilityId).build());
        if (onHitHealPercent != 0d) list.add(AbilityModifier.flat("onHitHealPercent", onHitHealPercent).targetAbility(abilityId).build());
        return list;
    }
}
