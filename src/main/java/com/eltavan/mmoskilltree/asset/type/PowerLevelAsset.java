/*
 * Holds the power-level tuning that the asset store decodes from JSON through CODEC, where every
 * value may be absent. Several decoded assets are merged with overlay, one after another, into a
 * single asset. toSettings then turns the merged asset into PowerLevelSettings and fills any
 * remaining gaps with built-in defaults. The nested Clamp, Pillars, FactorTuning,
 * StatRewardsTuning, MaxHealthTuning and Modes types each follow the same overlay rule, so merging
 * recurses down the JSON tree. When the base side is null, the overlaid object is adopted by
 * reference rather than copied, so the merged asset can share sub-objects and maps with the assets
 * layered into it.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.mmoskilltree.power.PowerLevelSettings;
import com.eltavan.mmoskilltree.power.PowerMode;
import com.eltavan.mmoskilltree.reward.StatSourceAggregator;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Power-level tuning asset. All scalar fields are boxed (null = not set by this
 * asset), so several assets can be layered on top of each other via {@link #overlay}.
 *
 * <pre>{
 *   "SchemaVersion": 2,
 *   "Enabled": true,
 *   "DefaultMode": "BALANCED",
 *   "Clamp":  { "MinPower": 1.0, "MaxPower": 100.0, "BaseOffset": 0.0 },
 *   "Pillars": {
 *     "Combat":       { "Factor": 0.0 },
 *     "StatRewards":  { "Factors": { ... } },
 *     "MaxHealth":    { "BaseHealth": 100.0, "Factor": 0.0 },
 *     "Abilities":    { "Factor": 0.0 },
 *     "Mastery":      { "Factor": 0.0 },
 *     "Achievements": { "Factor": 0.0 }
 *   },
 *   "Modes": {
 *     "CombatOnly":    { ... },
 *     "Balanced":      { ... },
 *     "Completionist": { ... }
 *   }
 * }</pre>
 */
public final class PowerLevelAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, PowerLevelAsset>> {

    /** Schema version assumed when an asset declares none. */
    public static final int SCHEMA_VERSION = 2;

    /** Codec for String → Double maps (stat factors and mode weights). */
    private static final MapCodec<Double, HashMap<String, Double>> DOUBLE_MAP_CODEC =
            new MapCodec<>(Codec.DOUBLE, HashMap::new);

    /**
     * Asset key, set through the CODEC's id setter rather than from any JSON field.
     */
    private String id;
    /**
     * Extra asset-store info, stored and returned only through the CODEC's accessors.
     */
    private AssetExtraInfo.Data data;

    /**
     * Null here means this asset leaves the value to lower layers; toSettings falls back to
     * enabled true and mode BALANCED.
     */
    @Nullable private Integer schemaVersion;
    @Nullable private Boolean enabled;
    @Nullable private String defaultMode;

    /**
     * After overlay these may be the very objects of an asset layered on top, so later overlays
     * can mutate them.
     */
    @Nullable private Clamp clamp;
    @Nullable private Pillars pillars;
    @Nullable private Modes modes;

    @Override
    public String getId() { return id; }

    /**
     * Schema version declared by this asset, defaulting to {@link #SCHEMA_VERSION} when absent.
     */
    public int getSchemaVersion() { return schemaVersion != null ? schemaVersion : SCHEMA_VERSION; }

    /**
     * Layer {@code over} on top of this asset (mutating + returning {@code this}).
     * Scalars override when non-null (a blank default mode is ignored); the sub-objects
     * are overlaid field-by-field via their own {@code overlay}, and the weight maps
     * merge key-by-key. Never returns {@code null} — {@code over == null} returns {@code this}.
     */
    @Nonnull
    public PowerLevelAsset overlay(@Nullable PowerLevelAsset over) {
        // A null layer is a no-op, so a caller can chain overlays over assets that may not exist.
        if (over == null) return this;
        if (over.schemaVersion != null) this.schemaVersion = over.schemaVersion;
        if (over.enabled != null) this.enabled = over.enabled;
        // An empty or whitespace-only mode such as "  " counts as unset, so it cannot erase a mode
        // chosen by a lower layer.
        if (over.defaultMode != null && !over.defaultMode.isBlank()) this.defaultMode = over.defaultMode;
        // If this asset has no Clamp yet, it takes over's Clamp object itself; otherwise over's
        // non-null fields are copied into the existing one.
        if (over.clamp != null) this.clamp = Clamp.overlay(this.clamp, over.clamp);
        // Pillars merge per pillar, then per field, so an overlay that sets only Mastery.Factor
        // leaves every other pillar value as the lower layers set it.
        if (over.pillars != null) this.pillars = Pillars.overlay(this.pillars, over.pillars);
        // Mode maps merge key by key through mergeMap, so an overlay with Balanced {"Combat": 2.0}
        // changes that one weight and keeps the rest.
        if (over.modes != null) this.modes = Modes.overlay(this.modes, over.modes);
        return this;
    }

    // ---------------------------------------------------------------
    // Resolved settings
    // ---------------------------------------------------------------

    /**
     * Resolve this (already merged) asset into {@link PowerLevelSettings}, falling back
     * to built-in defaults for absent values. Mode-weight keys get their first letter
     * lowercased via {@link #normalizePillarKey}.
     */
    @Nonnull
    public PowerLevelSettings toSettings() {
        // All three modes are always put, so the settings map has every PowerMode, each with a
        // possibly empty weight map.
        Map<PowerMode, Map<String, Double>> modeWeights = new EnumMap<>(PowerMode.class);
        modeWeights.put(PowerMode.COMBAT_ONLY, weightMap(modes != null ? modes.combatOnly : null));
        modeWeights.put(PowerMode.BALANCED, weightMap(modes != null ? modes.balanced : null));
        modeWeights.put(PowerMode.COMPLETIONIST, weightMap(modes != null ? modes.completionist : null));
        Pillars p = pillars != null ? pillars : new Pillars();
        // The constructor takes positional arguments, many of them doubles, so reordering them
        // still compiles but feeds values to the wrong settings. Enabled is true unless explicitly
        // false.
        return new PowerLevelSettings(
                enabled == null || enabled,
                PowerMode.fromString(defaultMode != null ? defaultMode : "BALANCED"),
                leaf(clamp != null ? clamp.minPower : null, 1.0),
                leaf(clamp != null ? clamp.maxPower : null, 100.0),
                leaf(clamp != null ? clamp.baseOffset : null, 0.0),
                factorOf(p.combat),
                statKeyFactors(p.statRewards != null ? p.statRewards.factors : null),
                leaf(p.maxHealth != null ? p.maxHealth.baseHealth : null, 100.0),
                leaf(p.maxHealth != null ? p.maxHealth.factor : null, 0.0),
                factorOf(p.abilities),
                factorOf(p.mastery),
                factorOf(p.achievements),
                modeWeights);
    }

    /**
     * Unboxes an optional value, so an absent Clamp gives MinPower 1.0, MaxPower 100.0 and
     * BaseOffset 0.0.
     */
    private static double leaf(@Nullable Double v, double fallback) {
        return v != null ? v : fallback;
    }

    /**
     * A missing pillar and a pillar without Factor both give 0.0, so a pillar adds nothing unless
     * a Factor is authored.
     */
    private static double factorOf(@Nullable FactorTuning t) {
        return t != null && t.factor != null ? t.factor : 0.0;
    }

    /**
     * Map a raw per-stat factor block onto {@link StatSourceAggregator.StatKey} by exact
     * enum name ({@code StatKey.valueOf}). Null values are skipped; unknown names are
     * skipped and logged at fine.
     */
    @Nonnull
    private static Map<StatSourceAggregator.StatKey, Double> statKeyFactors(@Nullable Map<String, Double> raw) {
        // Absent or empty input returns the shared immutable empty map, not a new EnumMap.
        if (raw == null || raw.isEmpty()) return Collections.emptyMap();
        Map<StatSourceAggregator.StatKey, Double> out = new EnumMap<>(StatSourceAggregator.StatKey.class);
        for (Map.Entry<String, Double> e : raw.entrySet()) {
            // A null factor is dropped rather than stored, so it never reaches the settings as a
            // value.
            if (e.getValue() == null) continue;
            try {
                // valueOf needs the exact constant name, so a key that differs from a constant
                // only in letter case is logged and skipped too.
                out.put(StatSourceAggregator.StatKey.valueOf(e.getKey()), e.getValue());
            } catch (IllegalArgumentException unknown) {
                // Not a known stat key — skipped.
                SafeLog.fine("PowerLevel StatRewards.Factors: unknown stat key '" + e.getKey() + "' skipped");
            }
        }
        // EnumMap iterates in StatKey declaration order, whatever the order of keys in the JSON.
        return out;
    }

    /** Lowercase the first character of a PascalCase JSON key. */
    @Nonnull
    public static String normalizePillarKey(@Nonnull String key) {
        // Example: "Combat" becomes "combat", "combat" is returned unchanged, "A" becomes "a", and
        // "" is returned as is.
        return key.isEmpty() || Character.isLowerCase(key.charAt(0))
                ? key : Character.toLowerCase(key.charAt(0)) + key.substring(1);
    }

    /**
     * Builds one mode's weight map for toSettings with normalized keys and no null weights.
     */
    @Nonnull
    private static Map<String, Double> weightMap(@Nullable Map<String, Double> raw) {
        // Absent or empty input yields an immutable empty map.
        if (raw == null || raw.isEmpty()) return Collections.emptyMap();
        Map<String, Double> m = new HashMap<>();
        for (Map.Entry<String, Double> e : raw.entrySet()) {
            if (e.getValue() == null) continue;
            // Keys that normalize alike, such as "Combat" and "combat", collapse into one entry;
            // the one met later in iteration order wins.
            m.put(normalizePillarKey(e.getKey()), e.getValue());
        }
        return m;
    }

    /**
     * The raw per-stat factor block from the merged asset, keyed by
     * {@link StatSourceAggregator.StatKey#name()}, defaults not folded in. Empty when
     * the section is absent.
     */
    @Nonnull
    public Map<String, Double> rawStatRewardFactors() {
        // A missing Pillars, StatRewards or Factors block all read as empty.
        if (pillars == null || pillars.statRewards == null || pillars.statRewards.factors == null) {
            return Collections.emptyMap();
        }
        // A read-only view over the merged asset's own map, not a copy; keys are the raw names,
        // including unknown ones that toSettings would skip.
        return Collections.unmodifiableMap(pillars.statRewards.factors);
    }

    /**
     * The raw mode weights (mode-map-name → key → weight) from the merged asset,
     * absent modes omitted. Empty when no Modes block is authored.
     */
    @Nonnull
    public Map<String, Map<String, Double>> rawModeWeights() {
        // Without a Modes block the result is the shared immutable empty map.
        if (modes == null) return Collections.emptyMap();
        // Keys are the JSON block names in fixed order CombatOnly, Balanced, Completionist; the
        // inner maps are the asset's stored maps, with unnormalized keys, not copies.
        Map<String, Map<String, Double>> out = new java.util.LinkedHashMap<>();
        if (modes.combatOnly != null) out.put("CombatOnly", modes.combatOnly);
        if (modes.balanced != null) out.put("Balanced", modes.balanced);
        if (modes.completionist != null) out.put("Completionist", modes.completionist);
        return out;
    }

    // ---------------------------------------------------------------
    // Nested overlay types (all fields nullable — null = not overridden)
    // ---------------------------------------------------------------

    public static final class Clamp {
        /**
         * Left null when absent; toSettings applies the defaults 1.0, 100.0 and 0.0.
         */
        @Nullable protected Double minPower;
        @Nullable protected Double maxPower;
        @Nullable protected Double baseOffset;

        /**
         * The overlay rule shared by every nested type: a null base adopts over itself, otherwise
         * over's non-null fields are written into base and base is returned.
         */
        @Nonnull
        static Clamp overlay(@Nullable Clamp base, @Nonnull Clamp over) {
            if (base == null) return over;
            if (over.minPower != null) base.minPower = over.minPower;
            if (over.maxPower != null) base.maxPower = over.maxPower;
            if (over.baseOffset != null) base.baseOffset = over.baseOffset;
            return base;
        }

        /**
         * Maps the JSON keys MinPower, MaxPower and BaseOffset to the fields; a key missing from
         * the JSON leaves its field null, so overlay skips it.
         */
        public static final BuilderCodec<Clamp> CODEC = BuilderCodec.builder(Clamp.class, Clamp::new)
                .append(new KeyedCodec<>("MinPower", Codec.DOUBLE, false), (o, v) -> o.minPower = v, o -> o.minPower).add()
                .append(new KeyedCodec<>("MaxPower", Codec.DOUBLE, false), (o, v) -> o.maxPower = v, o -> o.maxPower).add()
                .append(new KeyedCodec<>("BaseOffset", Codec.DOUBLE, false), (o, v) -> o.baseOffset = v, o -> o.baseOffset).add()
                .build();
    }

    /** Shared shape for pillars that carry only a contribution factor (optional). */
    public static final class FactorTuning {
        /**
         * Null resolves to 0.0 in toSettings through factorOf.
         */
        @Nullable protected Double factor;

        /**
         * Used for each of the four factor-only pillars, so all of them merge the same way.
         */
        @Nonnull
        static FactorTuning overlay(@Nullable FactorTuning base, @Nonnull FactorTuning over) {
            if (base == null) return over;
            if (over.factor != null) base.factor = over.factor;
            return base;
        }

        public static final BuilderCodec<FactorTuning> CODEC = BuilderCodec.builder(FactorTuning.class, FactorTuning::new)
                .append(new KeyedCodec<>("Factor", Codec.DOUBLE, false), (o, v) -> o.factor = v, o -> o.factor).add()
                .build();
    }

    /** Per-stat reward pillar: a raw {@code StatKey name → factor} map. */
    public static final class StatRewardsTuning {
        /**
         * Keys stay raw strings through merging; they are checked against StatKey only in
         * toSettings.
         */
        @Nullable protected Map<String, Double> factors;

        @Nonnull
        static StatRewardsTuning overlay(@Nullable StatRewardsTuning base, @Nonnull StatRewardsTuning over) {
            if (base == null) return over;
            // The factor maps are merged rather than replaced: base {A: 1.0, B: 2.0} with over {B:
            // 5.0} becomes {A: 1.0, B: 5.0}.
            base.factors = mergeMap(base.factors, over.factors);
            return base;
        }

        public static final BuilderCodec<StatRewardsTuning> CODEC = BuilderCodec.builder(StatRewardsTuning.class, StatRewardsTuning::new)
                .append(new KeyedCodec<>("Factors", DOUBLE_MAP_CODEC, false), (o, v) -> o.factors = v, o -> o.factors).add()
                .build();
    }

    /** MaxHealth pillar: a base health value and a contribution factor. */
    public static final class MaxHealthTuning {
        /**
         * Defaults when absent: base health 100.0, factor 0.0.
         */
        @Nullable protected Double baseHealth;
        @Nullable protected Double factor;

        /**
         * Each field is overridden on its own, so an overlay can change Factor and keep the
         * authored BaseHealth.
         */
        @Nonnull
        static MaxHealthTuning overlay(@Nullable MaxHealthTuning base, @Nonnull MaxHealthTuning over) {
            if (base == null) return over;
            if (over.baseHealth != null) base.baseHealth = over.baseHealth;
            if (over.factor != null) base.factor = over.factor;
            return base;
        }

        public static final BuilderCodec<MaxHealthTuning> CODEC = BuilderCodec.builder(MaxHealthTuning.class, MaxHealthTuning::new)
                .append(new KeyedCodec<>("BaseHealth", Codec.DOUBLE, false), (o, v) -> o.baseHealth = v, o -> o.baseHealth).add()
                .append(new KeyedCodec<>("Factor", Codec.DOUBLE, false), (o, v) -> o.factor = v, o -> o.factor).add()
                .build();
    }

    /**
     * The pillars. Each carries a contribution {@code Factor};
     * {@code StatRewards}/{@code MaxHealth} have their own blocks.
     */
    public static final class Pillars {
        /**
         * Combat, Abilities, Mastery and Achievements share FactorTuning, and with it the same
         * overlay and codec.
         */
        @Nullable protected FactorTuning combat;
        @Nullable protected StatRewardsTuning statRewards;
        @Nullable protected MaxHealthTuning maxHealth;
        @Nullable protected FactorTuning abilities;
        @Nullable protected FactorTuning mastery;
        @Nullable protected FactorTuning achievements;

        @Nonnull
        static Pillars overlay(@Nullable Pillars base, @Nonnull Pillars over) {
            // With no base Pillars, over's object becomes the merged one, and with it all of its
            // nested tuning objects.
            if (base == null) return over;
            // Each pillar is merged only when over authors it, so an absent pillar never clears
            // one from a lower layer.
            if (over.combat != null) base.combat = FactorTuning.overlay(base.combat, over.combat);
            if (over.statRewards != null) base.statRewards = StatRewardsTuning.overlay(base.statRewards, over.statRewards);
            if (over.maxHealth != null) base.maxHealth = MaxHealthTuning.overlay(base.maxHealth, over.maxHealth);
            if (over.abilities != null) base.abilities = FactorTuning.overlay(base.abilities, over.abilities);
            if (over.mastery != null) base.mastery = FactorTuning.overlay(base.mastery, over.mastery);
            if (over.achievements != null) base.achievements = FactorTuning.overlay(base.achievements, over.achievements);
            return base;
        }

        /**
         * The PascalCase JSON pillar names map to the lowercase fields; each nested block uses its
         * own type's codec.
         */
        public static final BuilderCodec<Pillars> CODEC = BuilderCodec.builder(Pillars.class, Pillars::new)
                .append(new KeyedCodec<>("Combat", FactorTuning.CODEC, false), (o, v) -> o.combat = v, o -> o.combat).add()
                .append(new KeyedCodec<>("StatRewards", StatRewardsTuning.CODEC, false), (o, v) -> o.statRewards = v, o -> o.statRewards).add()
                .append(new KeyedCodec<>("MaxHealth", MaxHealthTuning.CODEC, false), (o, v) -> o.maxHealth = v, o -> o.maxHealth).add()
                .append(new KeyedCodec<>("Abilities", FactorTuning.CODEC, false), (o, v) -> o.abilities = v, o -> o.abilities).add()
                .append(new KeyedCodec<>("Mastery", FactorTuning.CODEC, false), (o, v) -> o.mastery = v, o -> o.mastery).add()
                .append(new KeyedCodec<>("Achievements", FactorTuning.CODEC, false), (o, v) -> o.achievements = v, o -> o.achievements).add()
                .build();
    }

    /** Per-mode weight maps (key → weight), one per {@link PowerMode}. */
    public static final class Modes {
        /**
         * Weight keys are kept exactly as authored; normalizePillarKey is applied only when
         * toSettings builds the settings.
         */
        @Nullable protected Map<String, Double> combatOnly;
        @Nullable protected Map<String, Double> balanced;
        @Nullable protected Map<String, Double> completionist;

        @Nonnull
        static Modes overlay(@Nullable Modes base, @Nonnull Modes over) {
            if (base == null) return over;
            // A mode that over does not author keeps the base map, because mergeMap returns base
            // when over is null.
            base.combatOnly = mergeMap(base.combatOnly, over.combatOnly);
            base.balanced = mergeMap(base.balanced, over.balanced);
            base.completionist = mergeMap(base.completionist, over.completionist);
            return base;
        }

        /**
         * Mode block names here must match the names rawModeWeights reports and the three modes
         * read by toSettings.
         */
        public static final BuilderCodec<Modes> CODEC = BuilderCodec.builder(Modes.class, Modes::new)
                .append(new KeyedCodec<>("CombatOnly", DOUBLE_MAP_CODEC, false), (o, v) -> o.combatOnly = v, o -> o.combatOnly).add()
                .append(new KeyedCodec<>("Balanced", DOUBLE_MAP_CODEC, false), (o, v) -> o.balanced = v, o -> o.balanced).add()
                .append(new KeyedCodec<>("Completionist", DOUBLE_MAP_CODEC, false), (o, v) -> o.completionist = v, o -> o.completionist).add()
                .build();
    }

    @Nullable
    private static Map<String, Double> mergeMap(@Nullable Map<String, Double> base, @Nullable Map<String, Double> over) {
        // An absent overlay map leaves the base map object as is.
        if (over == null) return base;
        // With no base map, over's own map object is adopted, not copied.
        if (base == null) return over;
        // Only when both sides exist is a new map built, so neither input map is changed; base
        // keys keep their order and new keys follow.
        Map<String, Double> out = new java.util.LinkedHashMap<>(base);
        // Over's entries win on shared keys: {Combat: 1.0} with {Combat: 3.0, Mastery: 0.5} gives
        // {Combat: 3.0, Mastery: 0.5}.
        out.putAll(over);
        return out;
    }

    // ---------------------------------------------------------------
    // Codec
    // ---------------------------------------------------------------

    public static final AssetBuilderCodec<String, PowerLevelAsset> CODEC = AssetBuilderCodec.builder(
                    PowerLevelAsset.class, PowerLevelAsset::new, Codec.STRING,
                    (a, s) -> a.id = s, a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .append(new KeyedCodec<>("Name", Codec.STRING, false), (a, v) -> {}, a -> a.id).add()
            .append(new KeyedCodec<>("SchemaVersion", Codec.INTEGER, false), (a, v) -> a.schemaVersion = v, a -> a.schemaVersion).add()
            .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN, false), (a, v) -> a.enabled = v, a -> a.enabled).add()
            .append(new KeyedCodec<>("DefaultMode", Codec.STRING, false), (a, v) -> a.defaultMode = v, a -> a.defaultMode)
            .metadata(EditorSchema.oneOfDocumented("COMBAT_ONLY", "Weighs combat skills only",
                    "BALANCED", "Weighs every pillar evenly",
                    "COMPLETIONIST", "Weighs breadth across everything"))
            .metadata(EditorSchema.defaultValue("BALANCED"))
            .add()
            .append(new KeyedCodec<>("Clamp", Clamp.CODEC, false), (a, v) -> a.clamp = v, a -> a.clamp).add()
            .append(new KeyedCodec<>("Pillars", Pillars.CODEC, false), (a, v) -> a.pillars = v, a -> a.pillars).add()
            .append(new KeyedCodec<>("Modes", Modes.CODEC, false), (a, v) -> a.modes = v, a -> a.modes).add()
            .build();
}
