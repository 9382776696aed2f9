package com.eltavan.mmoskilltree.reward;

import com.eltavan.common.stats.EquipStatBridge;
import com.eltavan.mmoskilltree.ability.modifier.ModifierSource;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stat catalogue for the {@code com.eltavan.mmoskilltree} plugin: block-key constants, the fixed
 * {@code MMO_} stat ids, the per-skill and per-ability stat id helpers, and the block-key segment policy.
 *
 * <p>Convention: {@code MMO_<Concept>} for plugin-owned stats, {@code MMO_<Concept>_<skillId>} for the
 * per-skill variants.
 */
public final class MmoStats {

    private MmoStats() {}

    // -- Block tracking / mastery keys (mmoskilltree-namespaced) --

    public static final String TREE_KEY = "mmoskilltree:tree";
    public static final String MASTERY_KEY = "mmoskilltree:mastery";
    public static final String RESIDUAL_KEY = "mmoskilltree:residual";
    public static final String LEVEL_KEY = "mmoskilltree:level";
    /** Mastery loot-quality bonus key. */
    public static final String MASTERY_LOOT_KEY = "mmoskilltree:mastery_loot";
    /** Mastery outgoing-damage bonus key. */
    public static final String MASTERY_DAMAGE_KEY = "mmoskilltree:mastery_damage";
    public static final String CLASS_KEY = "mmoskilltree:class";

    // -- Fixed plugin-owned stat ids --

    public static final String DEFENSE = "MMO_Defense";
    public static final String DAMAGE = "MMO_Damage";
    public static final String DAMAGE_FLAT = "MMO_DamageFlat";
    public static final String CRIT_CHANCE = "MMO_CritChance";
    public static final String LIFESTEAL = "MMO_Lifesteal";
    public static final String LIFESTEAL_FLAT = "MMO_LifestealFlat";
    public static final String COMBO_DAMAGE = "MMO_ComboDamage";
    public static final String COMBO_DAMAGE_FLAT = "MMO_ComboDamageFlat";
    public static final String FALL_DAMAGE_REDUCTION = "MMO_FallDamageReduction";
    public static final String EFFECT_DURATION = "MMO_EffectDuration";
    public static final String COOLDOWN_REDUCTION = "MMO_CooldownReduction";
    public static final String LUCK = "MMO_Luck";
    public static final String BONUS_XP = "MMO_BonusXp";
    public static final String CRIT_MULTIPLIER = "MMO_CritMultiplier";
    public static final String COMBAT_LEVEL = "MMO_CombatLevel";
    public static final String TOTAL_LEVEL = "MMO_TotalLevel";
    public static final String HIGHEST_SKILL_LEVEL = "MMO_HighestSkillLevel";

    /**
     * The fixed {@code MMO_} writer-stat ids. Excludes {@link #CRIT_MULTIPLIER} and the level stats
     * ({@link #COMBAT_LEVEL}, {@link #TOTAL_LEVEL}, {@link #HIGHEST_SKILL_LEVEL}).
     */
    public static final List<String> WRITER_STATS = List.of(
        DEFENSE, DAMAGE, DAMAGE_FLAT, CRIT_CHANCE, LIFESTEAL, LIFESTEAL_FLAT, COMBO_DAMAGE, COMBO_DAMAGE_FLAT,
        FALL_DAMAGE_REDUCTION, EFFECT_DURATION, COOLDOWN_REDUCTION, LUCK, BONUS_XP);

    // -- Per-skill stat family id helpers --

    @Nonnull
    public static String damageStatId(@Nonnull String skillId) {
        // Per-skill ids append the skill id as given, with no case folding, so "Mining" and
        // "mining" yield two distinct stats; for example, skill "mining" gives
        // "MMO_Damage_mining".
        return DAMAGE + "_" + skillId;
    }

    @Nonnull
    public static String luckStatId(@Nonnull String skillId) {
        return LUCK + "_" + skillId;
    }

    @Nonnull
    public static String bonusXpStatId(@Nonnull String skillId) {
        return BONUS_XP + "_" + skillId;
    }

    @Nonnull
    public static String damageFlatStatId(@Nonnull String skillId) {
        return DAMAGE_FLAT + "_" + skillId;
    }

    /**
     * Per-ability damage multiplier stat id ({@code MMO_Damage_Ability_<id>}). A sibling of
     * {@link #damageStatId}; the {@code <id>} is the lower-cased ability id.
     */
    @Nonnull
    public static String abilityDamageStatId(@Nonnull String abilityId) {
        // Unlike the per-skill helpers, the ability id is lower-cased with the root locale, so
        // "Fireball" and "FIREBALL" map to the same stat "MMO_Damage_Ability_fireball" whatever
        // the server locale.
        return DAMAGE + "_Ability_" + abilityId.toLowerCase(Locale.ROOT);
    }

    /** Per-ability flat-addition damage stat id ({@code MMO_DamageFlat_Ability_<id>}). Sibling of {@link #damageFlatStatId}. */
    @Nonnull
    public static String abilityDamageFlatStatId(@Nonnull String abilityId) {
        // This uses the same root-locale lower-casing as abilityDamageStatId, so both ability
        // stats for one ability share one id suffix.
        return DAMAGE_FLAT + "_Ability_" + abilityId.toLowerCase(Locale.ROOT);
    }

    @Nonnull
    public static String critChanceStatId(@Nonnull String skillId) {
        return CRIT_CHANCE + "_" + skillId;
    }

    @Nonnull
    public static String critMultiplierStatId(@Nonnull String skillId) {
        return CRIT_MULTIPLIER + "_" + skillId;
    }

    @Nonnull
    public static String lifestealStatId(@Nonnull String skillId) {
        return LIFESTEAL + "_" + skillId;
    }

    @Nonnull
    public static String lifestealFlatStatId(@Nonnull String skillId) {
        return LIFESTEAL_FLAT + "_" + skillId;
    }

    @Nonnull
    public static String comboDamageStatId(@Nonnull String skillId) {
        return COMBO_DAMAGE + "_" + skillId;
    }

    @Nonnull
    public static String comboDamageFlatStatId(@Nonnull String skillId) {
        return COMBO_DAMAGE_FLAT + "_" + skillId;
    }

    @Nonnull
    public static String cooldownReductionStatId(@Nonnull String skillId) {
        return COOLDOWN_REDUCTION + "_" + skillId;
    }

    /**
     * Per-skill level stat.
     *
     * <pre>MMO_Level_&lt;skillId&gt;</pre>
     */
    @Nonnull
    public static String levelStatId(@Nonnull String skillId) {
        // The literal prefix is not built from a constant, so it stays separate from the fixed
        // stat ids and is not in WRITER_STATS.
        return "MMO_Level_" + skillId;
    }

    // -- Block-key segment policy --

    /**
     * Owner of the block-key segment vocabulary, the engine-native key predicate and the enhancement-bridge
     * namespace prefix.
     */
    public static final class KeySegments {

        private KeySegments() {}

        /** The plugin namespace every plugin block key is prefixed with. */
        public static final String NAMESPACE_PREFIX = "mmoskilltree:";

        /** The enhancement-bridge block-key segments under the bridge {@code <ns>:} namespace. */
        private static final Set<String> BRIDGE_SEGMENTS = Set.of("held", "armor", "offhand", "util");

        /**
         * Lower-cased {@code <ns>:} prefix of the bound {@link EquipStatBridge} namespace; {@code null} until
         * {@link #bindBridge} is called. Volatile because it may be written and read on different threads.
         */
        @Nullable private static volatile String bridgeNamespacePrefix;

        /** Bind the bridge namespace prefix. Re-binding the same bridge re-derives the same prefix. */
        public static void bindBridge(@Nonnull EquipStatBridge bridge) {
            // The namespace is lower-cased and given a trailing colon once here, so that
            // isEnhancementBridgeKey only has to lower-case the key, not the prefix, on each call.
            bridgeNamespacePrefix = bridge.getNamespace().toLowerCase(Locale.ROOT) + ':';
        }

        /** The {@code <ns>:} prefix for the bridge namespace, or {@code null} before {@link #bindBridge}. */
        @Nullable
        public static String bridgeNamespacePrefix() {
            return bridgeNamespacePrefix;
        }

        /** Test-only: clear the bound prefix. */
        public static void resetBridgeForTest() {
            bridgeNamespacePrefix = null;
        }

        /**
         * These two sets split the plugin segments by category for categoryOf; a segment in
         * neither, reserved or not, falls through to SKILLS.
         */
        private static final Set<String> SKILLS_SEGMENTS = Set.of("tree", "residual", "level", "class");
        /**
         * The mastery_xp segment has no matching *_KEY constant in MmoStats, but it is still
         * classed as MASTERY here and is reserved.
         */
        private static final Set<String> MASTERY_SEGMENTS = Set.of("mastery", "mastery_loot", "mastery_damage", "mastery_xp");

        /** Every reserved segment. */
        public static final java.util.List<String> RESERVED_SEGMENTS = java.util.List.of(
            "tree",
            "residual",
            "level",
            "class",
            "mastery",
            "mastery_loot",
            "mastery_damage",
            "mastery_xp",
            "held", "armor", "offhand", "util" // the enhancement-bridge segments
        );

        /** {@code true} for a reserved block-key segment (case-insensitive). */
        public static boolean isReservedSegment(@Nullable String segment) {
            // Null and empty input are never reserved, so callers need not guard either case.
            if (segment == null || segment.isEmpty()) return false;
            String lower = segment.toLowerCase(Locale.ROOT);
            // This linear scan over the list is done after lower-casing, which makes the check
            // case-insensitive; the entries must therefore stay lower-case or they will never
            // match.
            for (String s : RESERVED_SEGMENTS) if (s.equals(lower)) return true;
            return false;
        }

        /**
         * The lower-cased first segment after the {@code mmoskilltree:} namespace (up to the next colon), or
         * {@code null} when {@code key} is not under it or the segment is empty.
         */
        @Nullable
        public static String segmentOf(@Nullable String key) {
            // The namespace prefix is matched case-sensitively, so "MMOSKILLTREE:tree" gives null,
            // although the segment that is returned is lower-cased.
            if (key == null || !key.startsWith(NAMESPACE_PREFIX)) return null;
            String rest = key.substring(NAMESPACE_PREFIX.length());
            int colon = rest.indexOf(':');
            // When there is no further colon the whole rest is the segment; for example,
            // "mmoskilltree:mastery_loot:x" gives "mastery_loot", and "mmoskilltree:" gives an
            // empty segment and so null.
            String seg = (colon < 0) ? rest : rest.substring(0, colon);
            return seg.isEmpty() ? null : seg.toLowerCase(Locale.ROOT);
        }

        /**
         * {@code true} when {@code key} (case-insensitive) is under the bound bridge namespace with a
         * held/armor/offhand/util segment. Always {@code false} before {@link #bindBridge}.
         */
        public static boolean isEnhancementBridgeKey(@Nullable String key) {
            // The volatile field is read once into a local, so a concurrent rebind or reset cannot
            // swap the prefix between the null check and its use.
            String prefix = bridgeNamespacePrefix;
            if (prefix == null || key == null) return false;
            // The whole key is lower-cased to match the prefix that was lower-cased at bind time;
            // the segment lookup then relies on BRIDGE_SEGMENTS being lower-case.
            String lower = key.toLowerCase(Locale.ROOT);
            if (!lower.startsWith(prefix)) return false;
            String rest = lower.substring(prefix.length());
            int colon = rest.indexOf(':');
            String seg = (colon < 0) ? rest : rest.substring(0, colon);
            return BRIDGE_SEGMENTS.contains(seg);
        }

        /** {@code true} when {@code key} is plugin-namespaced with a non-empty segment and not a bridge key. */
        public static boolean isProgressionKey(@Nullable String key) {
            // A key can pass segmentOf and still be a bridge key only when the bound bridge
            // namespace is itself "mmoskilltree", so this exclusion matters for that case.
            return segmentOf(key) != null && !isEnhancementBridgeKey(key);
        }

        /**
         * The {@link ModifierSource} category of a block {@code key}: {@link ModifierSource#GEAR} for bridge and
         * engine-native keys, {@link ModifierSource#MASTERY} for {@code mastery*} segments,
         * {@link ModifierSource#SKILLS} for any other plugin segment, and {@link ModifierSource#OTHER} otherwise.
         */
        @Nonnull
        public static ModifierSource categoryOf(@Nullable String key) {
            if (key == null || key.isEmpty()) return ModifierSource.OTHER;
            // The bridge check runs before segmentOf, so a bridge key under the plugin's own
            // namespace is classed as GEAR and not as SKILLS or MASTERY.
            if (isEnhancementBridgeKey(key)) return ModifierSource.GEAR;
            // Engine-native prefixes are matched case-sensitively and without a namespace; for
            // example, "ArmorHelmet" counts as GEAR.
            if (isEngineNativeKey(key)) return ModifierSource.GEAR;
            String seg = segmentOf(key);
            if (seg == null) return ModifierSource.OTHER;
            // The segment is already lower-case from segmentOf, so the lookup in the lower-case
            // set is case-insensitive overall.
            if (MASTERY_SEGMENTS.contains(seg)) return ModifierSource.MASTERY;
            return ModifierSource.SKILLS;
        }

        /** Engine-native gear/effect block-key prefixes (armor, effect, weapon, utility). */
        private static boolean isEngineNativeKey(@Nonnull String key) {
            return key.startsWith("Armor") || key.startsWith("Effect") || key.startsWith("*Weapon_") || key.startsWith("*Utility_");
        }
    }
}
