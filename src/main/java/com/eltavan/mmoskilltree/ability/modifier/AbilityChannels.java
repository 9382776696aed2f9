package com.eltavan.mmoskilltree.ability.modifier;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The built-in {@code MMO_Ability*} stat channels external effects apply to
 * abilities through, and how their readings map into an ability's params.
 * {@link #collectFor} turns the caster's live readings into flat per-cast
 * modifiers.
 *
 * <p>{@code MMO_AbilityCostReduction} has no param-key mapping; it is emitted
 * by {@link #collectFor} as a negative flat modifier on {@code cost}.
 */
public final class AbilityChannels {

    private AbilityChannels() {}

    /** Cast reach. Adds flat to the ability's {@code distance} param. */
    public static final String RANGE = "MMO_AbilityRange";
    /** Search/impact radius. Adds flat to the ability's {@code radius} param. */
    public static final String RADIUS = "MMO_AbilityRadius";
    /** Damage radius. Adds flat to the ability's {@code damageRadius} param. */
    public static final String DAMAGE_RADIUS = "MMO_AbilityDamageRadius";
    /** Buff/effect duration in ms. Adds flat (milliseconds) to the {@code durationMs} param. */
    public static final String DURATION = "MMO_AbilityDuration";
    /** Ability cost reduction. Subtracted from the ability's {@code cost}. */
    public static final String COST_REDUCTION = "MMO_AbilityCostReduction";
    /** I-frames duration in ms. Adds flat (milliseconds) to the {@code iframesDurationMs} param. */
    public static final String IFRAMES = "MMO_AbilityIFrames";
    /** Projectile pierce. Adds flat enemy-pass count to the {@code pierceCount} param. */
    public static final String PIERCE = "MMO_AbilityPierce";

    /**
     * Every channel, COST_REDUCTION included, although only six of them have a param-key mapping.
     */
    public static final List<String> ALL = List.of(
            RANGE, RADIUS, DAMAGE_RADIUS, DURATION, COST_REDUCTION, IFRAMES, PIERCE);

    /**
     * ParamKey to stat-channel fold map. {@code MMO_AbilityCostReduction} has
     * no entry.
     */
    private static final Map<String, String> PARAM_KEY_CHANNELS = buildParamKeyMap();

    @Nonnull
    private static Map<String, String> buildParamKeyMap() {
        Map<String, String> m = new LinkedHashMap<>();
        m.put("distance", RANGE);
        m.put("radius", RADIUS);
        m.put("damageRadius", DAMAGE_RADIUS);
        m.put("durationMs", DURATION);
        m.put("iframesDurationMs", IFRAMES);
        m.put("pierceCount", PIERCE);
        // Immutable copy, so the map cannot change after class init.
        return Map.copyOf(m);
    }

    /** The stat channel that folds into {@code paramKey}, or {@code null} if it doesn't. */
    @Nullable
    public static String channelFor(@Nonnull String paramKey) {
        // Returns null for "cost", because cost reduction is applied by collectFor rather than
        // through this map.
        return PARAM_KEY_CHANNELS.get(paramKey);
    }

    /** Additive ability-param bonus from a channel's current reading. */
    public static double additive(double base, double channelValue) {
        return base + channelValue;
    }

    /**
     * Reduces an ability's raw stamina cost by {@code reduction} without
     * letting the result drop below zero.
     */
    public static int reduceCost(int baseCost, double reduction) {
        // Rounded before the floor; for example cost 10 with reduction 3.6 gives 6, and reduction
        // 12 gives 0 rather than -2.
        return (int) Math.max(0L, Math.round(baseCost - reduction));
    }

    /**
     * Scales a cooldown by cooldown-reduction percent, flooring at 5% of base so
     * a stack can't zero the recharge.
     */
    public static long applyCooldownReductionPercent(long baseCooldownMs, double cdr) {
        // cdr is a fraction; 0.3 on 1000 ms gives 700 ms, and any cdr of 0.95 or more gives 50 ms.
        return Math.round(baseCooldownMs * Math.max(0.05, 1.0 - cdr));
    }

    /**
     * Scales a duration value by a bonus percent.
     */
    public static double applyDurationBonusPercent(double base, double bonusPercent) {
        // bonusPercent is a fraction; 0.25 on 4000 gives 5000. Negative values shrink the duration
        // and are not floored.
        return base * (1.0 + bonusPercent);
    }

    /**
     * Collects the caster's live {@code MMO_Ability*} channels as flat per-cast
     * modifiers (one per non-zero channel); only {@link AbilityModifier#flat}
     * is ever produced. Returns empty when the store or caster is null.
     */
    @Nonnull
    public static List<AbilityModifier> collectFor(@Nullable Store<EntityStore> store,
                                                   @Nullable Ref<EntityStore> caster) {
        if (store == null || caster == null) return List.of();
        List<AbilityModifier> out = new ArrayList<>();

        // One getStatMax per channel; emit only when non-zero so the no-channel
        // case adds nothing.
        double range = StatModifierUtil.getStatMax(store, caster, RANGE);
        if (range != 0.0) out.add(AbilityModifier.flat("distance", range).build());

        double radius = StatModifierUtil.getStatMax(store, caster, RADIUS);
        if (radius != 0.0) out.add(AbilityModifier.flat("radius", radius).build());

        double damageRadius = StatModifierUtil.getStatMax(store, caster, DAMAGE_RADIUS);
        if (damageRadius != 0.0) out.add(AbilityModifier.flat("damageRadius", damageRadius).build());

        double duration = StatModifierUtil.getStatMax(store, caster, DURATION);
        if (duration != 0.0) out.add(AbilityModifier.flat("durationMs", duration).build());

        double iframes = StatModifierUtil.getStatMax(store, caster, IFRAMES);
        if (iframes != 0.0) out.add(AbilityModifier.flat("iframesDurationMs", iframes).build());

        double pierce = StatModifierUtil.getStatMax(store, caster, PIERCE);
        if (pierce != 0.0) out.add(AbilityModifier.flat("pierceCount", pierce).build());

        // Add stamina cost reduction as a flat negative modifier on cost.
        double costReduction = StatModifierUtil.getStatMax(store, caster, COST_REDUCTION);
        // Negated so a positive reduction lowers cost; a negative reading raises it.
        if (costReduction != 0.0) out.add(AbilityModifier.flat("cost", -costReduction).build());
        return out;
    }
}
