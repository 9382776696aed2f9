package com.eltavan.mmoskilltree.asset.type;

import com.google.gson.JsonElement;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.common.codec.InheritMapCodec;
import com.eltavan.common.codec.JsonTreeCodec;
import com.eltavan.common.progress.gate.GateSpec;

import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nullable;

/**
 * MMOSkillTree: ClassDefinition. A selectable class: its selection gate, switch policy, the
 * grants it gives while selected, and its rank ladder of advancements.
 */
public final class ClassDefinitionAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, ClassDefinitionAsset>> {

        /**
         * Asset key, lower-cased in Locale.ROOT by the codec, so "Warrior" and "WARRIOR" load as
         * the same id and lookups must use the lower-case form.
         */
        private String id;
        /**
         * Asset-store bookkeeping handed over by the codec; this class only stores and returns it.
         */
        private AssetExtraInfo.Data data;

        // --- Base ------------------------------------------------------------
        /**
         * Marks a shared base other classes name as their Parent. An abstract file never becomes
         * a selectable class itself, and the flag never inherits, so a child of a base is a real class.
         */
        @Nullable
        private Boolean abstractBase;

        /**
         * Whether this class loads at all; unauthored means true. Set false to park a class without deleting its file.
         */
        @Nullable
        private Boolean enabled;

        /** Item id shown as the class icon. */
        @Nullable
        private String icon;

        /** Hex accent color for the class UI, e.g. #a04a4a. */
        @Nullable
        private String color;

        // --- Requirements ------------------------------------------------------------
        /** What unlocks SELECTING this class, in the shared {@code Requires} grammar (Factors /
         * Permission / Quests / AllOf / AnyOf). Unauthored means freely selectable. */
        @Nullable
        private GateSpec requires;

        // --- Dependencies ------------------------------------------------------------
        /** Per-class override of the server's class-switch policy; unauthored uses the global one. */
        @Nullable
        private SwitchPolicyAsset switchPolicy;

        // --- Class-only blocks ------------------------------------------------------------
        /**
         * What being this class gives while it is selected: XP multipliers, ability/mastery/skill-reward
         * gates, passive rewards, and the one-time starting kit.
         */
        @Nullable
        private Grants grants;

        /**
         * The rank ladder, keyed by rank id in unlock order. Each rank's {@code Grants} stack
         * additively over the class {@code Grants} and every earlier rank; under a {@code Parent}
         * the map merges per rank id. A rank id is what a player's unlocks are saved under, so
         * renaming one orphans everybody who reached it.
         */
        @Nullable
        private Map<String, Advancement> advancements;

        /**
         * Id setter lower-cases with Locale.ROOT, not the default locale, so an id keeps the same
         * key on every server; under a Turkish locale an "I" would otherwise become a dotless i. A
         * null id stays null.
         */
        public static final AssetBuilderCodec<String, ClassDefinitionAsset> CODEC = AssetBuilderCodec
                .builder(ClassDefinitionAsset.class, ClassDefinitionAsset::new, Codec.STRING,
                (a, v) ->
                a.id = v == null ? null : v.toLowerCase(Locale.ROOT), a -> a.id,
                (a, d) ->
                a.data = d, a -> a.data)
                // ─── Base ─────────────────────────────────────────────────────────────
                .append(new KeyedCodec<>("Abstract", Codec.BOOLEAN, false),
                (a, v) ->
                a.abstractBase = v,
                a -> a.abstractBase)
                .documentation("Marks a shared base other classes name as their Parent. An abstract file " +
                    "never becomes a selectable class itself, and the flag never inherits, so a child of a " +
                    "base is a real class.")
                .add()
                .appendInherited(new KeyedCodec<>("Enabled", Codec.BOOLEAN, false),
                (a, v) ->
                a.enabled = v,
                a -> a.enabled,
                (a, p) ->
                a.enabled = p.enabled)
                .metadata(EditorSchema.defaultValue(true))
                .documentation("Whether this class loads at all; unauthored means true. Set false to park " +
                    "a class without deleting its file.")
                .add()
                .appendInherited(new KeyedCodec<>("Icon", Codec.STRING, false),
                (a, v) ->
                a.icon = v,
                a -> a.icon,
                (a, p) ->
                a.icon = p.icon)
                .documentation("Item id shown as the class icon.").add()
                .appendInherited(new KeyedCodec<>("Color", Codec.STRING, false),
                (a, v) ->
                a.color = v,
                a -> a.color,
                (a, p) ->
                a.color = p.color)
                .documentation("Hex accent color for the class UI, e.g. #a04a4a.").add()
                // ─── Requirements ─────────────────────────────────────────────────────
                .appendInherited(new KeyedCodec<>("Requires", GateSpec.CODEC, false),
                (a, v) ->
                a.requires = v,
                a -> a.requires,
                (a, p) ->
                a.requires = p.requires)
                .documentation("What unlocks SELECTING this class, in the shared Requires grammar " +
                    "(Factors / Permission / Quests / AllOf / AnyOf). Unauthored means freely selectable.").add()
                // ─── Dependencies ───────────────────────────────────────────────────────
                .appendInherited(new KeyedCodec<>("SwitchPolicy", SwitchPolicyAsset.CODEC, false),
                (a, v) ->
                a.switchPolicy = v,
                a -> a.switchPolicy,
                (a, p) ->
                a.switchPolicy = p.switchPolicy)
                .documentation("Per-class override of the server's class-switch policy; unauthored uses " +
                    "the global one.").add()
                // ─── Class-only blocks ──────────────────────────────────────────────────────
                .appendInherited(new KeyedCodec<>("Grants", Grants.CODEC, false),
                (a, v) ->
                a.grants = v,
                a -> a.grants,
                (a, p) ->
                a.grants = p.grants)
                .documentation("What being this class gives while it is selected: XP multipliers, " +
                    "ability/mastery/skill-reward gates, passive rewards, and the one-time starting kit.").add()
                .appendInherited(new KeyedCodec<>("Advancements",
                new InheritMapCodec<>(Advancement.CODEC), false),
                (a, v) ->
                a.advancements = v,
                a -> a.advancements,
                (a, p) ->
                a.advancements = p.advancements)
                .documentation("The rank ladder, keyed by rank id in unlock order. Each rank's Grants " +
                    "stack additively over the class Grants and every earlier rank; under a Parent the map " +
                    "merges per rank id. A rank id is what a player's unlocks are saved under, so renaming " +
                    "one orphans everybody who reached it.").add()
                .build();

    /**
     * Always the lower-cased form set by the codec, or null if none was given.
     */
    @Override
    public String getId() {
            return id;
        }

    /**
     * Null, meaning unauthored, counts as not abstract; only an explicit true marks a base.
     */
    public boolean isAbstract() {
            return abstractBase != null && abstractBase;
        }

    /** Defaults to true when unauthored — see {@link #enabled}. */
    public boolean isEnabled() {
            // Null counts as enabled, so only an explicit false parks a class; this is the reverse
            // of isAbstract's null handling.
            return enabled == null || enabled;
        }

        // =====================================================================
        // Accessors (null = not authored at this layer)
        // =====================================================================
    @Nullable
        public String getIcon() {
            // Every getter below returns null when the block was authored neither here nor on any
            // parent it inherits from; callers must handle null.
            return icon;
        }

    @Nullable
        public String getColor() {
            return color;
        }

    @Nullable
        public GateSpec getRequires() {
            return requires;
        }

    @Nullable
        public SwitchPolicyAsset getSwitchPolicy() {
            return switchPolicy;
        }

    @Nullable
        public Grants getGrants() {
            return grants;
        }

    /**
     * May be the parent's map object or a merged map; callers should treat it as read-only.
     */
    @Nullable
        public Map<String, Advancement> getAdvancements() {
            return advancements;
        }

        /**
         * True when a non-abstract class decoded with none of the declared content blocks
         * (icon, color, requires, grants, advancements), as a class written under an older
         * schema would.
         */
        public boolean looksLikeLegacyPayload() {
            // An empty Advancements map counts the same as an absent one, since an empty {} block
            // carries no ranks. An abstract base is never flagged, because a bare base is valid.
            return icon == null
                && color == null
                && requires == null
                && grants == null
                && (advancements == null || advancements.isEmpty())
                && !isAbstract();
        }

    // =====================================================================
    // SwitchPolicy block
    // =====================================================================

    public static final class SwitchPolicyAsset {

        /** Whether the player's first ever class switch costs nothing. */
        @Nullable
        protected Boolean firstSwitchFree;
        /** What a switch costs: a wallet amount and/or items. */
        @Nullable
        protected SwitchCost cost;
        /** Milliseconds a player must wait between switches. */
        @Nullable
        protected Long cooldownMs;
        /** How much dearer each further switch gets; 1.0 keeps the price flat. */
        @Nullable
        protected Double escalationMultiplier;
        /** When true, picking this class is forever - no switching away. */
        @Nullable
        protected Boolean permanentLock;

        /**
         * Each SwitchPolicy field inherits on its own, so a child can override CooldownMs and keep
         * the parent's Cost.
         */
        public static final BuilderCodec<SwitchPolicyAsset> CODEC = BuilderCodec
                .builder(SwitchPolicyAsset.class, SwitchPolicyAsset::new)
                .appendInherited(new KeyedCodec<>("FirstSwitchFree", Codec.BOOLEAN, false),
                    (a, v) -> a.firstSwitchFree = v, a -> a.firstSwitchFree,
                    (a, p) -> a.firstSwitchFree = p.firstSwitchFree)
                .documentation("Whether the player's first ever class switch costs nothing.").add()
                .appendInherited(new KeyedCodec<>("Cost", SwitchCost.CODEC, false),
                    (a, v) -> a.cost = v, a -> a.cost,
                    (a, p) -> a.cost = p.cost)
                .documentation("What a switch costs: a wallet amount and/or items.").add()
                .appendInherited(new KeyedCodec<>("CooldownMs", Codec.LONG, false),
                    (a, v) -> a.cooldownMs = v, a -> a.cooldownMs,
                    (a, p) -> a.cooldownMs = p.cooldownMs)
                .documentation("Milliseconds a player must wait between switches.").add()
                .appendInherited(new KeyedCodec<>("EscalationMultiplier", Codec.DOUBLE, false),
                    (a, v) -> a.escalationMultiplier = v, a -> a.escalationMultiplier,
                    (a, p) -> a.escalationMultiplier = p.escalationMultiplier)
                .documentation("How much dearer each further switch gets; 1.0 keeps the price flat.").add()
                .appendInherited(new KeyedCodec<>("PermanentLock", Codec.BOOLEAN, false),
                    (a, v) -> a.permanentLock = v, a -> a.permanentLock,
                    (a, p) -> a.permanentLock = p.permanentLock)
                .documentation("When true, picking this class is forever - no switching away.").add()
                .build();

        @Nullable
        public Boolean getFirstSwitchFree() {
            return firstSwitchFree;
        }

        @Nullable
        public SwitchCost getCost() {
            return cost;
        }

        @Nullable
        public Long getCooldownMs() {
            // Milliseconds; for example 3600000 is one hour.
            return cooldownMs;
        }

        @Nullable
        public Double getEscalationMultiplier() {
            // Multiplies the price per further switch, e.g. base 100 at 1.5 gives 100, 150, 225.
            return escalationMultiplier;
        }

        @Nullable
        public Boolean getPermanentLock() {
            return permanentLock;
        }
    }

    /** One class-switch cost shape. */
    public static final class SwitchCost {

        /** The wallet charged, by currency id. */
        @Nullable
        protected String currency;
        /** How much of the currency a switch costs. */
        @Nullable
        protected Long amount;
        /** Items taken as payment, keyed by item id with a count each. */
        @Nullable
        protected Map<String, Integer> items;

        /**
         * Amount and Items are independent; either, both or neither may be set.
         */
        public static final BuilderCodec<SwitchCost> CODEC = BuilderCodec
                .builder(SwitchCost.class, SwitchCost::new)
                .appendInherited(new KeyedCodec<>("Currency", Codec.STRING, false),
                    (a, v) -> a.currency = v, a -> a.currency,
                    (a, p) -> a.currency = p.currency)
                .documentation("The wallet charged, by currency id.").add()
                .appendInherited(new KeyedCodec<>("Amount", Codec.LONG, false),
                    (a, v) -> a.amount = v, a -> a.amount,
                    (a, p) -> a.amount = p.amount)
                .documentation("How much of the currency a switch costs.").add()
                .appendInherited(new KeyedCodec<>("Items", new InheritMapCodec<>(Codec.INTEGER), false),
                    (a, v) -> a.items = v, a -> a.items,
                    (a, p) -> a.items = p.items)
                .documentation("Items taken as payment, keyed by item id with a count each.").add()
                .build();

        @Nullable
        public String getCurrency() {
            return currency;
        }

        @Nullable
        public Long getAmount() {
            return amount;
        }

        @Nullable
        public Map<String, Integer> getItems() {
            return items;
        }
    }

    // =====================================================================
    // Grants block
    // =====================================================================

    /** An {Allow, Deny} pair gating ability, mastery or reward ids. */
    public static final class AllowDeny {

        /** When authored, ONLY these ids are allowed. Empty or unauthored gates nothing. ONE leaf: authoring it replaces an inherited list whole. */
        @Nullable
        protected String[] allow;
        /** Ids never allowed; Deny always beats Allow. */
        @Nullable
        protected String[] deny;

        /**
         * Allow and Deny each inherit whole: authoring either array replaces the parent's array,
         * with no merging of entries.
         */
        public static final BuilderCodec<AllowDeny> CODEC = BuilderCodec
                .builder(AllowDeny.class, AllowDeny::new)
                .appendInherited(new KeyedCodec<>("Allow", Codec.STRING_ARRAY, false),
                    (a, v) -> a.allow = v, a -> a.allow,
                    (a, p) -> a.allow = p.allow)
                .documentation("When authored, ONLY these ids are allowed. Empty or unauthored gates " +
                    "nothing. ONE leaf: authoring it replaces an inherited list whole.").add()
                .appendInherited(new KeyedCodec<>("Deny", Codec.STRING_ARRAY, false),
                    (a, v) -> a.deny = v, a -> a.deny,
                    (a, p) -> a.deny = p.deny)
                .documentation("Ids never allowed; Deny always beats Allow.").add()
                .build();

        @Nullable
        public String[] getAllow() {
            // Null and an empty array both gate nothing, so callers must treat them the same.
            return allow;
        }

        @Nullable
        public String[] getDeny() {
            // Checked before Allow: an id in both lists is denied.
            return deny;
        }
    }

    /**
     * What being this class gives. Also the shape of each {@link Advancement}'s {@code Grants},
     * which stack over it.
     */
    public static final class Grants {

        /** Per-skill XP scaling while this class is active, keyed by skill id: 1.25 is +25%, 0.5 halves it, 0.0 stops that skill gaining at all. */
        @Nullable
        protected Map<String, Double> xpMultipliers;
        /** Which ability ids this class may use, as an {Allow, Deny} pair: Allow, when authored, means only those; Deny always wins. */
        @Nullable
        protected AllowDeny abilities;
        /** Which mastery tracks or 'trackId:nodeId' nodes this class may buy, as an {Allow, Deny} pair. */
        @Nullable
        protected AllowDeny mastery;
        /** Which skill-tree reward ids this class may claim, as an {Allow, Deny} pair. */
        @Nullable
        protected AllowDeny skillRewards;
        /** Passive effects active while this class is selected, each in the skill-tree reward shape: {"id", "type" (FLAT_DAMAGE / STAT_HEALTH / CRITICAL_CHANCE / ...), "value"} plus optional combat scoping (combatTarget / customCombatTargetId / HP-range fields). ONE leaf: authoring it replaces an inherited list whole. */
        @Nullable
        protected JsonElement passiveRewards;
        /** Items handed over ONCE when the class is first selected, keyed by item id with a count each. */
        @Nullable
        protected Map<String, Integer> startingItems;
        /** 'trackId:nodeId' mastery nodes granted automatically on selection. */
        @Nullable
        protected String[] startingMasteryNodes;
        /** Quest ids available only while this class is active. */
        @Nullable
        protected String[] classQuests;

        /**
         * Map fields (XpMultipliers, StartingItems) merge per key with a parent; array and JSON
         * fields replace the parent value whole.
         */
        public static final BuilderCodec<Grants> CODEC = BuilderCodec
                .builder(Grants.class, Grants::new)
                .appendInherited(new KeyedCodec<>("XpMultipliers", new InheritMapCodec<>(Codec.DOUBLE), false),
                    (a, v) -> a.xpMultipliers = v, a -> a.xpMultipliers,
                    (a, p) -> a.xpMultipliers = p.xpMultipliers)
                .documentation("Per-skill XP scaling while this class is active, keyed by skill id: " +
                    "1.25 is +25%, 0.5 halves it, 0.0 stops that skill gaining at all.").add()
                .appendInherited(new KeyedCodec<>("Abilities", AllowDeny.CODEC, false),
                    (a, v) -> a.abilities = v, a -> a.abilities,
                    (a, p) -> a.abilities = p.abilities)
                .documentation("Which ability ids this class may use, as an {Allow, Deny} pair: Allow, " +
                    "when authored, means only those; Deny always wins.").add()
                .appendInherited(new KeyedCodec<>("Mastery", AllowDeny.CODEC, false),
                    (a, v) -> a.mastery = v, a -> a.mastery,
                    (a, p) -> a.mastery = p.mastery)
                .documentation("Which mastery tracks or 'trackId:nodeId' nodes this class may buy, as an " +
                    "{Allow, Deny} pair.").add()
                .appendInherited(new KeyedCodec<>("SkillRewards", AllowDeny.CODEC, false),
                    (a, v) -> a.skillRewards = v, a -> a.skillRewards,
                    (a, p) -> a.skillRewards = p.skillRewards)
                .documentation("Which skill-tree reward ids this class may claim, as an {Allow, Deny} pair.").add()
                .appendInherited(new KeyedCodec<>("PassiveRewards", JsonTreeCodec.array(), false),
                    (a, v) -> a.passiveRewards = v, a -> a.passiveRewards,
                    (a, p) -> a.passiveRewards = p.passiveRewards)
                .documentation("Passive effects active while this class is selected, each in the " +
                    "skill-tree reward shape: {\"id\", \"type\" (FLAT_DAMAGE / STAT_HEALTH / " +
                    "CRITICAL_CHANCE / ...), \"value\"} plus optional combat scoping (combatTarget / " +
                    "customCombatTargetId / HP-range fields). ONE leaf: authoring it replaces an inherited " +
                    "list whole.").add()
                .appendInherited(new KeyedCodec<>("StartingItems", new InheritMapCodec<>(Codec.INTEGER), false),
                    (a, v) -> a.startingItems = v, a -> a.startingItems,
                    (a, p) -> a.startingItems = p.startingItems)
                .documentation("Items handed over ONCE when the class is first selected, keyed by item " +
                    "id with a count each.").add()
                .appendInherited(new KeyedCodec<>("StartingMasteryNodes", Codec.STRING_ARRAY, false),
                    (a, v) -> a.startingMasteryNodes = v, a -> a.startingMasteryNodes,
                    (a, p) -> a.startingMasteryNodes = p.startingMasteryNodes)
                .documentation("'trackId:nodeId' mastery nodes granted automatically on selection.").add()
                .appendInherited(new KeyedCodec<>("ClassQuests", Codec.STRING_ARRAY, false),
                    (a, v) -> a.classQuests = v, a -> a.classQuests,
                    (a, p) -> a.classQuests = p.classQuests)
                .documentation("Quest ids available only while this class is active.").add()
                .build();

        @Nullable
        public Map<String, Double> getXpMultipliers() {
            // Keyed by skill id; a skill missing from the map has no multiplier entry at all.
            return xpMultipliers;
        }

        @Nullable
        public AllowDeny getAbilities() {
            return abilities;
        }

        @Nullable
        public AllowDeny getMastery() {
            return mastery;
        }

        @Nullable
        public AllowDeny getSkillRewards() {
            return skillRewards;
        }

        @Nullable
        public JsonElement getPassiveRewards() {
            // The raw JSON array tree, not typed reward objects.
            return passiveRewards;
        }

        @Nullable
        public Map<String, Integer> getStartingItems() {
            return startingItems;
        }

        @Nullable
        public String[] getStartingMasteryNodes() {
            return startingMasteryNodes;
        }

        @Nullable
        public String[] getClassQuests() {
            return classQuests;
        }
    }

    // =====================================================================
    // Advancements block
    // =====================================================================

    /**
     * A rank of a class's ladder. The rank's id is its key in the {@code Advancements}
     * map; it is what the player's unlocks are saved under.
     */
    public static final class Advancement {

        /** Item id shown beside the rank. */
        @Nullable
        protected String icon;
        /** When this rank unlocks, in the shared {@code Requires} grammar. */
        @Nullable
        protected GateSpec requires;
        /** What reaching this rank adds, stacking over the class {@code Grants} and every earlier rank. */
        @Nullable
        protected Grants grants;

        /**
         * Each rank's fields inherit separately, so a child rank with the same id can change just
         * Requires and keep the parent's Grants.
         */
        public static final BuilderCodec<Advancement> CODEC = BuilderCodec
                .builder(Advancement.class, Advancement::new)
                .appendInherited(new KeyedCodec<>("Icon", Codec.STRING, false),
                    (a, v) -> a.icon = v, a -> a.icon,
                    (a, p) -> a.icon = p.icon)
                .documentation("Item id shown beside the rank.").add()
                .appendInherited(new KeyedCodec<>("Requires", GateSpec.CODEC, false),
                    (a, v) -> a.requires = v, a -> a.requires,
                    (a, p) -> a.requires = p.requires)
                .documentation("When this rank unlocks, in the shared Requires grammar.").add()
                .appendInherited(new KeyedCodec<>("Grants", Grants.CODEC, false),
                    (a, v) -> a.grants = v, a -> a.grants,
                    (a, p) -> a.grants = p.grants)
                .documentation("What reaching this rank adds, stacking over the class Grants and every " +
                    "earlier rank.").add()
                .build();

        @Nullable
        public String getIcon() {
            return icon;
        }

        @Nullable
        public GateSpec getRequires() {
            return requires;
        }

        @Nullable
        public Grants getGrants() {
            return grants;
        }
    }
}
