package com.eltavan.mmoskilltree.ability.damage;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.DamageEntityInteraction;
import com.eltavan.common.interaction.ChainNode;
import com.eltavan.common.interaction.ChainWalk;
import com.eltavan.common.interaction.ChainWalker;
import com.eltavan.common.stats.damage.TypedDamageBonuses;
import com.eltavan.mmoskilltree.ability.catalog.NativeChainAudit;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.interaction.MmoArmNextHitInteraction;
import com.eltavan.mmoskilltree.interaction.MmoBeamInteraction;
import com.eltavan.mmoskilltree.interaction.MmoDamageInteraction;
import com.eltavan.mmoskilltree.interaction.MmoDotInteraction;
import com.eltavan.mmoskilltree.interaction.MmoMarkInteraction;
import com.eltavan.mmoskilltree.interaction.MmoZoneInteraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The element/school taxonomy a hit is tagged with, derived from the engine {@link DamageCause}.
 * Physical keeps its native sub-causes (Bludgeoning/Slashing/Crush/Projectile), which map to the
 * {@link #PHYSICAL} school.
 *
 * <ul>
 *   <li>{@link #resolveSchool} — a hit's cause id to its school.</li>
 *   <li>{@link #ROSTER} / {@link #SCHOOL_IDS} — the canonical school ids the per-school stat ids
 *       ({@code DamageBonus_*}, {@code DamageBonusFlat_*}, {@code DamageResist_*}) are built from.</li>
 * </ul>
 */
public final class DamageSchools {

    /** School id constants — these are also the suffixes of the per-school stat ids. */
    public static final String FIRE = "Fire";
    public static final String ICE = "Ice";
    public static final String LIGHTNING = "Lightning";
    public static final String WATER = "Water";
    public static final String WIND = "Wind";
    public static final String EARTH = "Earth";
    public static final String ARCANE = "Arcane";
    public static final String VOID = "Void";
    public static final String POISON = "Poison";
    public static final String LIFE = "Life";
    /** The generic-physical school every native physical sub-cause collapses to (also the cause-id fallback). */
    public static final String PHYSICAL = "Physical";

    private DamageSchools() {}

    /**
     * The canonical school roster. {@link #PHYSICAL} first (the fallback), then the typed elements.
     */
    public static final List<String> ROSTER = List.of(
            PHYSICAL, FIRE, ICE, LIGHTNING, WATER, WIND, EARTH, POISON, ARCANE, VOID, LIFE);

    /** Set view of {@link #ROSTER}. */
    public static final Set<String> SCHOOL_IDS = Set.copyOf(ROSTER);

    /**
     * Native engine sub-causes that refine {@link #PHYSICAL}. {@link #schoolOfCause} maps each to
     * {@code Physical}, and the physical stat-id lists include their ids.
     */
    private static final List<String> PHYSICAL_SUB_CAUSES =
            List.of("Bludgeoning", "Slashing", "Crush", "Projectile");

    /** Depth and distinct-node bounds for walking an ability body's interaction chain. */
    private static final int BODY_MAX_DEPTH = 64;
    private static final int BODY_MAX_NODES = 512;

    /**
     * The school a hit with engine cause id {@code causeId} belongs to.
     *
     * <p>Resolution: a roster id (case-insensitive) returns its canonical form; any other registered
     * cause resolves by INHERITANCE — the most-derived roster school whose cause it derives from;
     * an unregistered id, or a registered cause inheriting no roster school, falls back to
     * {@link #PHYSICAL}.
     *
     * @param causeId the hit's cause id
     * @return a {@link #SCHOOL_IDS} member, or {@code null} for a null/empty id
     */
    @Nullable
    public static String resolveSchool(@Nullable String causeId) {
        if (causeId == null || causeId.isEmpty()) return null;
        // Roster ids short-circuit here, so a roster school resolves even if its cause asset is
        // not loaded.
        String canonical = canonicalSchool(causeId);
        if (canonical != null) return canonical;
        // Look up every school id and test which one the hit's cause derives from; prefer the
        // most-derived match.
        DamageCause cause = DamageCause.getAssetMap().getAsset(causeId);
        // An unregistered id is known to be non-null and non-empty here, so it falls back to
        // Physical rather than null.
        if (cause == null) return PHYSICAL; // unregistered id
        String nearest = null;
        DamageCause nearestCause = null;
        for (String school : ROSTER) {
            DamageCause ancestor = DamageCause.getAssetMap().getAsset(school);
            // A candidate replaces the current match only if it itself inherits from that match,
            // so the deepest ancestor wins; for two unrelated matching ancestors the earlier
            // ROSTER entry is kept.
            if (ancestor != null && cause.isOrInherits(ancestor)
                    && (nearestCause == null || ancestor.isOrInherits(nearestCause))) {
                nearest = school;
                nearestCause = ancestor;
            }
        }
        return nearest != null ? nearest : PHYSICAL;
    }

    /**
     * Variant of {@link #resolveSchool} that never returns null: a null/empty cause id collapses to
     * {@link #PHYSICAL}.
     *
     * @param causeId the hit's engine cause id (possibly null)
     */
    @Nonnull
    public static String resolveHitSchool(@Nullable String causeId) {
        String school = resolveSchool(causeId);
        return school != null ? school : PHYSICAL;
    }

    /**
     * The damage-BONUS stat id for {@code school} (e.g. {@code DamageBonus_Fire}), or {@code null}
     * when the school is not on the roster.
     *
     * @param school a {@link #SCHOOL_IDS} member
     */
    @Nullable
    public static String bonusStatId(@Nullable String school) {
        // Unlike resistStatIds, this is case-sensitive: "fire" returns null while "Fire" returns
        // "DamageBonus_Fire".
        return school != null && ROSTER.contains(school) ? "DamageBonus_" + school : null;
    }

    /**
     * The FLAT damage-bonus stat id for {@code school} (e.g. {@code DamageBonusFlat_Fire}), or
     * {@code null} when the school is not on the roster.
     *
     * @param school a {@link #SCHOOL_IDS} member
     */
    @Nullable
    public static String bonusFlatStatId(@Nullable String school) {
        return school != null && ROSTER.contains(school) ? "DamageBonusFlat_" + school : null;
    }

    /**
     * Every {@code DamageBonus_*} stat id for {@code school}: the school's own id plus its native
     * sub-causes that are typed damage ids (e.g. Physical also covers
     * {@code Bludgeoning/Slashing/Crush/Projectile}). An unknown school returns empty.
     *
     * @param school a {@link #SCHOOL_IDS} member
     */
    @Nonnull
    public static List<String> bonusStatIds(@Nullable String school) {
        return statIds(school, "DamageBonus_");
    }

    /**
     * Every {@code DamageBonusFlat_*} stat id for {@code school}: the school's own id plus its
     * {@link #nativeSubCauses} that are typed damage ids. An unknown school returns empty.
     */
    @Nonnull
    public static List<String> bonusFlatStatIds(@Nullable String school) {
        return statIds(school, "DamageBonusFlat_");
    }

    /**
     * Every {@code DamageResist_*} stat id for {@code school}: the school's own id plus its native
     * sub-causes that are typed damage ids.
     *
     * @param school a {@link #SCHOOL_IDS} member (case-insensitive; canonicalized)
     */
    @Nonnull
    public static List<String> resistStatIds(@Nullable String school) {
        // Resist lookups canonicalize first, so "fire" yields ["DamageResist_Fire"], unlike the
        // case-sensitive bonus variants.
        return statIds(canonicalSchool(school), "DamageResist_");
    }

    /** The school a {@code DamageBonus_*} / {@code DamageBonusFlat_*} stat targets, or {@code null}. */
    @Nullable
    public static String schoolOfBonusStat(@Nullable String statId) {
        return schoolOfStat(statId, "DamageBonus_", "DamageBonusFlat_");
    }

    /** The school a {@code DamageResist_*} stat mitigates, or {@code null}. */
    @Nullable
    public static String schoolOfResistStat(@Nullable String statId) {
        return schoolOfStat(statId, "DamageResist_");
    }

    @Nullable
    private static String schoolOfStat(@Nullable String statId, @Nonnull String... prefixes) {
        if (statId == null) return null;
        for (String school : ROSTER) {
            for (String prefix : prefixes) {
                // Because statIds includes physical sub-causes, "DamageBonus_Slashing" maps to
                // Physical when Slashing is a typed damage id.
                if (statIds(school, prefix).contains(statId)) return school;
            }
        }
        return null;
    }

    /** Shared aggregation: {@code prefix} + the school id, then + each native sub-cause's id. */
    @Nonnull
    private static List<String> statIds(@Nullable String school, @Nonnull String prefix) {
        // Only exact roster ids are accepted here; callers needing case-insensitivity canonicalize
        // before calling.
        if (school == null || !ROSTER.contains(school)) return List.of();
        List<String> out = new ArrayList<>();
        out.add(prefix + school);
        // For Physical with all sub-causes typed, "DamageBonus_" yields DamageBonus_Physical then
        // the four sub-cause ids, five entries in order.
        for (String sub : nativeSubCauses(school)) {
            // Only emit native sub-causes that are typed damage ids, skipping the school itself.
            if (TypedDamageBonuses.TYPE_IDS.contains(sub) && !sub.equals(school)) out.add(prefix + sub);
        }
        return out;
    }

    // ---- retired stat ids ----

    /**
     * The RETIRED {@code MMO_Bonus_*} stat id for {@code school}.
     *
     * @param school a {@link #SCHOOL_IDS} member
     */
    @Nonnull
    public static String retiredBonusStatId(@Nonnull String school) {
        return "MMO_Bonus_" + school;
    }

    /**
     * The RETIRED {@code MMO_BonusFlat_*} stat id for {@code school}.
     *
     * @param school a {@link #SCHOOL_IDS} member
     */
    @Nonnull
    public static String retiredBonusFlatStatId(@Nonnull String school) {
        return "MMO_BonusFlat_" + school;
    }

    /**
     * The school-RESIST stat id for {@code school}, or {@code null} when the school is not on the
     * roster.
     *
     * @param school a {@link #SCHOOL_IDS} member (case-insensitive)
     */
    @Nullable
    public static String schoolResistStatId(@Nullable String school) {
        String canonical = canonicalSchool(school);
        return canonical != null ? "DamageResist_" + canonical : null;
    }

    /**
     * The RETIRED {@code MMO_SchoolResist_*} stat id for {@code school}.
     *
     * @param school a {@link #SCHOOL_IDS} member
     */
    @Nonnull
    public static String retiredResistStatId(@Nonnull String school) {
        return "MMO_SchoolResist_" + school;
    }

    /**
     * Case-insensitively canonicalizes {@code id} to its {@link #ROSTER} id, or {@code null} when
     * it is not on the roster.
     */
    @Nullable
    public static String canonicalSchool(@Nullable String id) {
        if (id == null) return null;
        for (String school : ROSTER) {
            // Scans ROSTER in order; the first case-insensitive match returns its canonical
            // spelling, e.g. "FIRE" returns "Fire".
            if (school.equalsIgnoreCase(id)) return school;
        }
        return null;
    }

    /**
     * The school a damage-CAUSE id belongs to: any {@link #ROSTER} id, a native physical sub-cause
     * (→ {@link #PHYSICAL}), or {@code null} for any other id. Case-insensitive; no asset lookup.
     */
    @Nullable
    public static String schoolOfCause(@Nullable String causeId) {
        String canonical = canonicalSchool(causeId);
        if (canonical != null) return canonical;
        if (causeId != null) {
            for (String sub : PHYSICAL_SUB_CAUSES) {
                // Sub-causes are only recognized here, without asset lookup; resolveSchool instead
                // relies on registered inheritance.
                if (sub.equalsIgnoreCase(causeId)) return PHYSICAL;
            }
        }
        return null;
    }

    /**
     * The native sub-cause ids refining {@code school}: the physical sub-causes for
     * {@link #PHYSICAL}, empty for every other school.
     */
    @Nonnull
    public static List<String> nativeSubCauses(@Nullable String school) {
        return PHYSICAL.equals(school) ? PHYSICAL_SUB_CAUSES : List.of();
    }

    // ---- analyzer display helpers ----

    /**
     * Per-school fallback display colors, used when the engine {@link DamageCause} or its damage
     * text color is unavailable.
     */
    private static final Map<String, String> FALLBACK_COLOR = Map.ofEntries(
            Map.entry(FIRE, "#FF6B2B"), Map.entry(ICE, "#7FDBFF"), Map.entry(LIGHTNING, "#FFE14D"),
            Map.entry(WATER, "#2B5FCC"), Map.entry(WIND, "#A5D8F5"), Map.entry(EARTH, "#B2C96B"),
            Map.entry(ARCANE, "#C77DFF"), Map.entry(VOID, "#7B2CBF"), Map.entry(POISON, "#228B22"),
            Map.entry(LIFE, "#44FF88"), Map.entry(PHYSICAL, "#C0C6CE"));

    /**
     * Per-school display color, preferring the engine {@code DamageCause.resolveDamageTextColor()}
     * and falling back to {@link #FALLBACK_COLOR} (white for an unknown school).
     */
    @Nonnull
    public static String displayColor(@Nonnull String school) {
        try {
            DamageCause cause = DamageCause.getAssetMap().getAsset(school);
            if (cause != null) {
                Color color = cause.resolveDamageTextColor();
                if (color != null) {
                    // Each channel is masked with 0xFF so signed byte values print as two hex
                    // digits 00..FF rather than a negative number.
                    return String.format(Locale.ROOT, "#%02X%02X%02X",
                            color.red & 0xFF, color.green & 0xFF, color.blue & 0xFF);
                }
            }
        } catch (Throwable ignored) {
            // fall through to fallback
        }
        // The fallback table covers every roster school; only an off-roster id reaches the white
        // default.
        return FALLBACK_COLOR.getOrDefault(school, "#FFFFFF");
    }

    /**
     * Infers an ability's damage SCHOOL by walking its body's interaction chain and reading the
     * causes its damage nodes fire. The first non-Physical school found wins.
     *
     * @return a {@link #SCHOOL_IDS} member, {@code Physical} when the damage nodes fire only
     *         physical or untyped damage, or {@code null} when there is no body, it cannot be
     *         resolved, or no node deals damage
     */
    @Nullable
    public static String resolveAbilitySchool(@Nonnull AbilityAsset asset) {
        String bodyId = asset.getBody();
        if (bodyId == null || bodyId.isBlank()) return null;

        ChainWalk walk;
        try {
            // The depth and node caps bound the walk on cyclic or very large chains.
            walk = ChainWalker.walk(bodyId, InteractionType.Dodge, BODY_MAX_DEPTH, BODY_MAX_NODES);
        } catch (Throwable t) {
            // The chain cannot be walked: attribute nothing.
            return null;
        }
        // An unresolved root means the body id names no known interaction, so no school is
        // claimed.
        if (!walk.rootResolved()) return null;

        boolean sawDamageNode = false;
        for (ChainNode node : walk.nodes()) {
            Interaction interaction = node.interaction();
            // Damage-owning nodes count even when they author no cause, so an untyped damage body
            // still reports Physical.
            sawDamageNode |= ownsDamage(interaction);
            for (String cause : damageTypesOf(interaction)) {
                // Causes are classified without asset lookup, so a custom cause that only inherits
                // an element school contributes nothing here.
                String school = schoolOfCause(cause);
                // First non-Physical school wins; Physical never wins outright.
                if (school != null && !DamageSchools.PHYSICAL.equals(school)) return school;
            }
        }
        // Only physical or untyped damage (or none) was found.
        return sawDamageNode ? DamageSchools.PHYSICAL : null;
    }

    /** The damage causes one chain node emits: all cause ids of a native damage hit, or the single
     * authored cause of an Mmo damage family. Empty when they cannot be read. */
    @Nonnull
    private static Set<String> damageTypesOf(@Nullable Interaction interaction) {
        if (interaction instanceof DamageEntityInteraction damage) {
            try {
                return NativeChainAudit.damageCauseIdsOf(damage);
            } catch (Throwable t) {
                // If the native cause ids cannot be read, the node contributes no causes but still
                // counts as dealing damage.
                return Set.of();
            }
        }
        String authored = authoredCause(interaction);
        // A null authored cause, or any family other than the Mmo damage ones, contributes no
        // causes.
        return authored != null ? Set.of(authored) : Set.of();
    }

    /** True for any interaction family that can deal damage. */
    private static boolean ownsDamage(@Nullable Interaction interaction) {
        return interaction instanceof MmoDamageInteraction
                || interaction instanceof MmoDotInteraction
                || interaction instanceof MmoZoneInteraction
                || interaction instanceof MmoBeamInteraction
                || interaction instanceof MmoMarkInteraction
                || interaction instanceof MmoArmNextHitInteraction
                || interaction instanceof DamageEntityInteraction;
    }

    /** An Mmo* damage family's authored {@code Cause}, or null for any other family. */
    @Nullable
    public static String authoredCause(@Nullable Interaction interaction) {
        if (interaction instanceof MmoDamageInteraction d) {
            return d.getCause();
        }
        if (interaction instanceof MmoDotInteraction d) {
            return d.getCause();
        }
        if (interaction instanceof MmoZoneInteraction d) {
            return d.getCause();
        }
        if (interaction instanceof MmoBeamInteraction d) {
            return d.getCause();
        }
        if (interaction instanceof MmoMarkInteraction d) {
            return d.getCause();
        }
        if (interaction instanceof MmoArmNextHitInteraction d) {
            return d.getCause();
        }
        return null;
    }
}
