package com.eltavan.mmoskilltree.ability.modifier;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry of the reserved PARAM key vocabulary that ability body nodes and level-scaling
 * operations key on.
 *
 * <p><b>Canonical keys are FLAT</b> (no {@code "ability."}/domain prefix).
 *
 * <p>Each key carries (1) its name, (2) a {@link Kind} (does it alter an ABILITY's level value, act
 * on the body, or reach a non-ability paramId?), (3) a unit for display, and (4) a doc line.
 * {@link #get} is a fail-soft resolver: an unknown key yields {@code null} rather than throwing.
 */
public final class ParamKeys {

    // ── Canonical name constants (the SINGLE place these strings are spelled) ───────────────

    public static final String COOLDOWN_MS = "cooldownMs";
    /**
     * The constants in this block are spelled only here; ALL, the lookup maps and CANONICAL are
     * all built from them, so renaming one changes what authored JSON resolves to.
     */
    public static final String COST = "cost";
    public static final String DAMAGE = "damage";
    public static final String DAMAGE_MULTIPLIER = "damageMultiplier";
    public static final String ARM_MULTIPLIER = "armMultiplier";
    public static final String ARM_FLAT_BONUS = "armFlatBonus";
    public static final String DAMAGE_RADIUS = "damageRadius";
    public static final String RADIUS = "radius";
    public static final String DISTANCE = "distance";
    public static final String DURATION_MS = "durationMs";
    public static final String IFRAMES_DURATION_MS = "iframesDurationMs";
    public static final String PIERCE_COUNT = "pierceCount";
    public static final String ON_HIT_HEAL_PERCENT = "onHitHealPercent";
    public static final String LIFESTEAL = "lifesteal";
    public static final String COMBO_FINISHER_BONUS = "comboFinisherBonus";
    public static final String LOOT_MULTIPLIER = "lootMultiplier";
    public static final String SCHOOL_RESIST = "schoolResist";

    /**
     * Static-only holder; never instantiated.
     */
    private ParamKeys() {}

    /** Where a key applies. */
    public enum Kind {
        /** Alters an ABILITY's own value ({@code cost}/{@code cooldownMs}). */
        ABILITY_LEVEL,
        /** Acts on an ability BODY node (damage/radius/distance/duration/...). */
        BODY_PARAM,
        /** A NON-ability {@code paramId} sharing the vocabulary ({@code lifesteal}/
         *  {@code comboFinisherBonus} mastery-swing bonuses, {@code lootMultiplier} PERCENT-only loot
         *  bonus). Valid PARAM, but NOT a node body reads. */
        NON_ABILITY
    }

    /** One canonical key. {@code unit} is the display text for the key's unit. */
    public record Def(@Nonnull String name, @Nonnull Kind kind, @Nonnull String unit, @Nonnull String doc) {}

    /** The canonical vocabulary, ordered ability-level → body → non-ability. */
    @Nonnull
    public static final List<Def> ALL = List.of(
            new Def(COOLDOWN_MS, Kind.ABILITY_LEVEL, "ms", "The ability's cast cooldown; a FLAT negative shortens it."),
            new Def(COST, Kind.ABILITY_LEVEL, "resource units", "The primary cast cost (mana/stamina/health); a FLAT negative cheapens it."),
            new Def(DAMAGE, Kind.BODY_PARAM, "hit points", "A body node's direct damage amount (MmoDamage.Amount, projectile/beam/dot damage leaves)."),
            new Def(DAMAGE_MULTIPLIER, Kind.BODY_PARAM, "scale factor", "The multiplicative stack applied over a damage leaf's folded value (second key on [\"damage\",\"damageMultiplier\"] declarations)."),
            new Def(ARM_MULTIPLIER, Kind.BODY_PARAM, "scale factor", "The damage multiplier an MmoArmNextHit node arms onto the caster's next hit (base 1.0 = no buff)."),
            new Def(ARM_FLAT_BONUS, Kind.BODY_PARAM, "hit points", "The flat damage bonus an MmoArmNextHit node arms onto the caster's next hit."),
            new Def(DAMAGE_RADIUS, Kind.BODY_PARAM, "blocks", "The splash/impact radius of a damage-dealing shape (MmoDamage.Radius, MmoBeam.Radius, MmoDash.HitRadius)."),
            new Def(RADIUS, Kind.BODY_PARAM, "blocks", "A selection/zone geometry radius (MmoSelect.Sphere/Cone, MmoZone.Radius)."),
            new Def(DISTANCE, Kind.BODY_PARAM, "blocks", "A reach: raycast length, dash length, projectile pick distance (the one canonical reach key)."),
            new Def(DURATION_MS, Kind.BODY_PARAM, "ms", "A timed effect's duration (DOT/zone/buff/aura lifetime leaves)."),
            new Def(IFRAMES_DURATION_MS, Kind.BODY_PARAM, "ms", "The invulnerability window a dash/dodge grants."),
            new Def(PIERCE_COUNT, Kind.BODY_PARAM, "count", "How many targets a projectile passes through before stopping."),
            new Def(ON_HIT_HEAL_PERCENT, Kind.BODY_PARAM, "fraction of the hit", "The fraction of dealt damage healed back to the caster on an on-hit heal leaf."),
            new Def(LIFESTEAL, Kind.NON_ABILITY, "hit points per swing", "Flat weapon-swing lifesteal, summed by the mastery swing aggregator (MasteryService.getSwingFlatLifestealBonus)."),
            new Def(COMBO_FINISHER_BONUS, Kind.NON_ABILITY, "hit points", "Flat combo-finisher damage bonus, summed by the mastery swing aggregator."),
            new Def(LOOT_MULTIPLIER, Kind.NON_ABILITY, "percent (0.05 = +5%)",
                    "PERCENT-only, paired with a targetSkill: added to the luck-roll chance for that skill's gathering moments."),
            new Def(SCHOOL_RESIST, Kind.NON_ABILITY, "fraction (0.04 = 4 percent points on the channel)",
                    "PERCENT-only, paired with a school: victim-side school resistance, authored as a fraction and mirrored x100 onto the school's DamageResist_<Type> stats (whole percent points)."));

    // ── Fail-soft resolution + validation ────────────────────────────────────────────────────

    private static final Map<String, Def> BY_NAME = byName();
    /** Case-insensitive lookup so JSON {@code "Damage"}/{@code "durationMS"} still resolve to a
     *  canonical entry. */
    private static final Map<String, Def> BY_LOWER_NAME = byLowerName();

    /** Every canonical name, in {@link #ALL} order. */
    @Nonnull
    public static final Set<String> CANONICAL = names(d -> true);

    /**
     * Built once at class init from ALL, so ALL must be declared above these fields or it would
     * still be null here. A duplicate name in ALL would silently keep the later Def.
     */
    @Nonnull
    private static Map<String, Def> byName() {
        Map<String, Def> m = new LinkedHashMap<>();
        for (Def d : ALL) m.put(d.name(), d);
        return Collections.unmodifiableMap(m);
    }

    /**
     * Two canonical names that differ only in case would collide here and the later one would win,
     * so canonical() and isKnown() would fold both onto it.
     */
    @Nonnull
    private static Map<String, Def> byLowerName() {
        Map<String, Def> m = new LinkedHashMap<>();
        for (Def d : ALL) m.put(d.name().toLowerCase(Locale.ROOT), d);
        return Collections.unmodifiableMap(m);
    }

    /**
     * LinkedHashSet keeps ALL order; the result is read-only so callers cannot widen the
     * vocabulary.
     */
    @Nonnull
    private static Set<String> names(@Nonnull Predicate<Def> filter) {
        Set<String> out = new LinkedHashSet<>();
        for (Def d : ALL) if (filter.test(d)) out.add(d.name());
        return Collections.unmodifiableSet(out);
    }

    /** The canonical names of every entry of a {@link Kind}. */
    @Nonnull
    public static Set<String> namesOf(@Nonnull Kind kind) {
        // Builds a fresh set on every call; an empty Kind yields an empty set, never null.
        return names(d -> d.kind() == kind);
    }

    /** The descriptor for a canonical key, or {@code null} for an unknown / differently-cased
     *  spelling. Exact-case only. */
    @javax.annotation.Nullable
    public static Def get(@Nonnull String key) {
        // Exact-case only: "Damage" returns null here even though canonical("Damage") returns
        // "damage". Call canonical() first to accept author spellings.
        return BY_NAME.get(key);
    }

    /** True iff {@code key} is an exact-case canonical name. */
    public static boolean isCanonical(@javax.annotation.Nullable String key) {
        // Null-tolerant, unlike get(); a case variant such as "durationMS" is false.
        return key != null && BY_NAME.containsKey(key);
    }

    /** Canonical form: the exact name, else the case-insensitive canonical match, else the key
     *  unchanged. Folds author-spelling variance ({@code "Damage"}) onto the canonical name. */
    @Nullable
    public static String canonical(@Nullable String key) {
        // The exact-case check first skips the lowercase allocation on the common path.
        if (key == null || BY_NAME.containsKey(key)) return key;
        Def hit = BY_LOWER_NAME.get(key.toLowerCase(Locale.ROOT));
        // An unknown key passes through unchanged rather than becoming null, so callers can keep
        // pack-declared keys as authored.
        return hit != null ? hit.name() : key;
    }

    /**
     * Whether {@code key} is an accepted PARAM selector: a canonical name, a case-variant of one, or
     * a key the content pack declared itself (passed lowercased in {@code packDeclaredLowercase}).
     * Null or blank keys are never known.
     */
    public static boolean isKnown(@Nullable String key, @Nonnull Collection<String> packDeclaredLowercase) {
        // Blank keys are rejected before the pack set is consulted, so a pack declaring "" or
        // whitespace can never make a blank selector valid.
        if (key == null || key.isBlank()) return false;
        if (BY_NAME.containsKey(key)) return true;
        String lower = key.toLowerCase(Locale.ROOT);
        // Pack keys are matched only in lowercase; the caller must lowercase them with the same
        // Locale.ROOT or a mixed-case declaration never matches.
        return BY_LOWER_NAME.containsKey(lower) || packDeclaredLowercase.contains(lower);
    }
}
