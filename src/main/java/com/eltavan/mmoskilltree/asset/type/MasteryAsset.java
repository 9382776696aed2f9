/*
 * Turns mastery track JSON documents into runtime MasteryTrack objects. CODEC fills nullable
 * fields. With a Parent, each field the file leaves unauthored is copied from the base, and the
 * nested Node, Sacrifice and Scaling classes decode their own blocks the same way. Once an asset
 * is decoded, toTrack filters out abstract and disabled tracks and warns on a missing Target. It
 * then converts each node through Node.toNode, which builds the price with buildCost and the
 * effects with parseModifiers, and every warning goes to the caller's consumer. decode is a
 * separate entry point that reads one JSON string with no parent.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.common.codec.InheritMapCodec;
import com.eltavan.common.codec.JsonTreeCodec;
import com.eltavan.common.commerce.asset.CostAsset;
import com.eltavan.common.cost.Cost;
import com.eltavan.common.cost.CostScaling;
import com.eltavan.common.cost.ItemCost;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierJson;
import com.eltavan.mmoskilltree.mastery.MasteryCost;
import com.eltavan.mmoskilltree.mastery.MasteryNode;
import com.eltavan.mmoskilltree.mastery.MasteryStatSacrifice;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data-driven mastery track: where it lands (one ability, one whole skill, or
 * everything) and the nodes a player can buy there. The runtime shape is
 * {@link MasteryTrack}.
 *
 * <p>A track names its own placement in {@link #target}. An abstract base or a
 * disabled track never contributes nodes.
 *
 * <p>{@code Parent} shares a base across tracks: fields merge per leaf key (map
 * {@code Nodes} per node id), so a child can retune one leaf; {@code Abstract}
 * marks shared bases that never become tracks themselves.</p>
 */
public final class MasteryAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, MasteryAsset>> {
    /**
     * Lower-cased with Locale.ROOT by the codec's id setter, so "Fire_Track" and "fire_track" name
     * the same track; a null key stays null.
     */
    private String id;
    /**
     * Extra asset-store info handed in and read back by the codec's data accessor pair.
     */
    private AssetExtraInfo.Data data;

    /**
     * The only field decoded with plain append rather than appendInherited, so no parent copy
     * exists for it; isAbstract reads a null here as false.
     */
    @Nullable private Boolean abstractBase;
    /**
     * Inherited from the parent when unauthored; isEnabled treats a null that survives inheritance
     * as true.
     */
    @Nullable private Boolean enabled;
    /** {@code ability:<id>} (one ability), {@code skill:<ID>} (every ability routing
     *  XP to one skill), or the whole word {@code global}. */
    @Nullable private String target;
    /**
     * Passed to the MasteryTrack constructor as is, so null when neither this file nor any parent
     * authors it.
     */
    @Nullable private String titleKey;
    /**
     * Passed to MasteryTrack unchanged, null included.
     */
    @Nullable private String icon;
    /**
     * Handed to MasteryTrack unchanged, null included; nothing in this class clamps it to the
     * documented range.
     */
    @Nullable private Integer refundPercent;
    /**
     * Passed to MasteryTrack untouched, so a null track gate reaches the runtime as null.
     */
    @Nullable private GateSpec requires;
    /** Per node id, in display order. */
    @Nullable private Map<String, Node> nodes;

    /**
     * Every appendInherited entry pairs a setter, a getter and a parent-copy lambda; the codec
     * uses the copy lambda only when this file leaves that key unauthored, which is why every
     * field is a nullable box rather than a primitive.
     */
    public static final AssetBuilderCodec<String, MasteryAsset> CODEC = AssetBuilderCodec.builder(
                    MasteryAsset.class, MasteryAsset::new, Codec.STRING,
                    (a, s) -> a.id = s == null ? null : s.toLowerCase(Locale.ROOT),
                    a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .append(new KeyedCodec<>("Abstract", Codec.BOOLEAN, false),
                    (a, v) -> a.abstractBase = v, a -> a.abstractBase)
            .documentation("Marks a shared base other tracks name as their Parent. An abstract file never "
                    + "becomes a purchasable track itself, and the flag never inherits, so a child of a "
                    + "base is a real track.")
            .add()
            .appendInherited(new KeyedCodec<>("Enabled", Codec.BOOLEAN, false),
                    (a, v) -> a.enabled = v, a -> a.enabled, (a, p) -> a.enabled = p.enabled)
            .metadata(EditorSchema.defaultValue(true))
            .documentation("Whether this track loads at all; unauthored means true. Set false to park a "
                    + "track without deleting its file.")
            .add()
            .appendInherited(new KeyedCodec<>("Target", Codec.STRING, false),
                    (a, v) -> a.target = v, a -> a.target, (a, p) -> a.target = p.target)
            .documentation("How wide the track's placement reaches: 'ability:<id>' for one ability, "
                    + "'skill:<ID>' for every ability routing XP to one skill, or the bare word 'global' for every "
                    + "ability there is (what a damage-school track wants, since a school is decided by the hit, "
                    + "never by who threw it).")
            .add()
            .appendInherited(new KeyedCodec<>("TitleKey", Codec.STRING, false),
                    (a, v) -> a.titleKey = v, a -> a.titleKey, (a, p) -> a.titleKey = p.titleKey)
            .documentation("Localization key for the track title. Unauthored resolves the convention key "
                    + "mastery.<trackId>.title.")
            .add()
            .appendInherited(new KeyedCodec<>("Icon", Codec.STRING, false),
                    (a, v) -> a.icon = v, a -> a.icon, (a, p) -> a.icon = p.icon)
            .documentation("Item id shown as the track icon on the mastery page.")
            .add()
            .appendInherited(new KeyedCodec<>("RefundPercent", Codec.INTEGER, false),
                    (a, v) -> a.refundPercent = v, a -> a.refundPercent, (a, p) -> a.refundPercent = p.refundPercent)
            .documentation("Percent of a node's paid cost returned on respec, 0-100. A node's own "
                    + "RefundPercent wins over this, and the server-wide default covers a track that "
                    + "authors neither.")
            .add()
            .appendInherited(new KeyedCodec<>("Requires", GateSpec.CODEC, false),
                    (a, v) -> a.requires = v, a -> a.requires, (a, p) -> a.requires = p.requires)
            .documentation("What unlocks the whole track, in the shared Requires grammar (Factors / "
                    + "Permission / Quests / AllOf / AnyOf). A skill level is {\"Factor\": \"hytale:stat\", "
                    + "\"Param\": \"MMO_Level_<SKILL>\", \"Min\": n}. Unauthored means open.")
            .add()
            .appendInherited(new KeyedCodec<>("Nodes", new InheritMapCodec<>(Node.CODEC), false),
                    (a, v) -> a.nodes = v, a -> a.nodes, (a, p) -> a.nodes = p.nodes)
            .documentation("The purchasable nodes, keyed by node id in display order. Under a Parent "
                    + "the map merges per key, so a child can retune one node's one leaf; a node id is "
                    + "what a player's purchases are saved under, so renaming one orphans everybody who "
                    + "bought it.")
            .add()
            .build();

    /**
     * Returns the lower-cased key set by the codec, not the raw file key.
     */
    @Override
    public String getId() { return id; }

    /**
     * Null-safe unboxing: an unauthored Abstract counts as false.
     */
    public boolean isAbstract() { return abstractBase != null && abstractBase; }

    /**
     * Only an explicit false disables; null and true both load the track.
     */
    public boolean isEnabled() { return enabled == null || enabled; }

    @Nullable public String getTarget() { return target; }

    @Nullable public Map<String, Node> getNodes() { return nodes; }

    /** A legacy wrapped doc ({@code Name}+{@code Payload}) decodes as empty flat
     *  fields rather than failing; this spots it. */
    public boolean looksLikeLegacyPayload() {
        // A file holding only Name and Payload leaves target and nodes null and is not abstract,
        // so this returns true. A blank Target with an empty Nodes map also returns true. An
        // abstract base with neither field returns false.
        return (target == null || target.isBlank())
                && (nodes == null || nodes.isEmpty())
                && !isAbstract();
    }

    /**
     * Builds the runtime track, or null when the doc authors nothing to place:
     * abstract bases and disabled tracks skip silently, a target-less one warns.
     */
    @Nullable
    public MasteryTrack toTrack(@Nonnull String trackId, @Nonnull Consumer<String> warn) {
        // Checked before the Target test, so an abstract base with no Target is skipped without a
        // warning.
        if (isAbstract() || !isEnabled()) return null;
        // A whitespace-only Target counts as missing, the same as null.
        if (target == null || target.isBlank()) {
            warn.accept("mastery track '" + trackId + "' authors no Target, so there is nothing for its nodes "
                    + "to land on - skipping. (A file still using the old Name/Payload wrapper reads as empty; "
                    + "author the track fields at the TOP level, see CONTENT_PACKS.md.)");
            return null;
        }
        // Scope and target id are both derived from the same Target string by MasteryTrack.
        MasteryTrack.Scope scope = MasteryTrack.parseScope(target);
        String targetId = MasteryTrack.parseTargetId(target);
        // Filled in the iteration order of the decoded map, which is the order the track's nodes
        // are handed to MasteryTrack.
        List<MasteryNode> runtimeNodes = new ArrayList<>();
        if (nodes != null) {
            for (Map.Entry<String, Node> entry : nodes.entrySet()) {
                Node n = entry.getValue();
                // A null entry value is skipped without a warning, unlike a bad modifier inside a
                // node.
                if (n == null) {
                    continue;
                }
                // The map key becomes the node id; the same warn consumer is passed down so
                // node-level problems name this track.
                runtimeNodes.add(n.toNode(entry.getKey(), trackId, warn));
            }
        }
        // titleKey, icon, requires and refundPercent may each still be null here.
        return new MasteryTrack(trackId, scope, targetId, titleKey, icon, requires, refundPercent, runtimeNodes);
    }

    /**
     * A decoded node. Fields are null unless the file sets them, so Parent
     * inheritance fills only unauthored fields.
     */
    public static final class Node {
        /**
         * Each field stays null unless this node or the same-id node in a parent authors it;
         * toNode decides per field whether null reaches the builder.
         */
        @Nullable protected Integer tier;
        @Nullable protected String titleKey;
        @Nullable protected String descriptionKey;
        @Nullable protected String icon;
        @Nullable protected String choiceGroup;
        /** Node ids in this track; ONE leaf (a node's prereqs replace, never concat). */
        @Nullable protected String[] prerequisites;
        @Nullable protected GateSpec requires;
        @Nullable protected CostAsset cost;
        @Nullable protected Sacrifice statSacrifice;
        /**
         * Kept as a raw JSON tree and only turned into AbilityModifier objects when toNode runs.
         */
        @Nullable protected JsonElement modifiers;
        /** null/1 once; -1 forever; >1 capped, each purchase stacks the modifiers. */
        @Nullable protected Integer maxPurchases;
        /** Price growth per purchase for repeatable nodes; null = flat. */
        @Nullable protected Scaling costScaling;
        /** Respec refund override for THIS node (percent); null = the track's. */
        @Nullable protected Integer refundPercent;

        /**
         * Each node block decodes through this codec, and the parent-copy lambdas fill a field
         * only where this node leaves it unauthored.
         */
        public static final BuilderCodec<Node> CODEC = BuilderCodec.builder(Node.class, Node::new)
                .appendInherited(new KeyedCodec<>("Tier", Codec.INTEGER, false),
                        (n, v) -> n.tier = v, n -> n.tier, (n, p) -> n.tier = p.tier)
                .documentation("Which row of the track this node renders on; higher tiers sit deeper. "
                        + "Unauthored means tier 0.")
                .add()
                .appendInherited(new KeyedCodec<>("TitleKey", Codec.STRING, false),
                        (n, v) -> n.titleKey = v, n -> n.titleKey, (n, p) -> n.titleKey = p.titleKey)
                .documentation("Localization key for the node title. Unauthored resolves the convention key "
                        + "mastery.<nodeId>.title.")
                .add()
                .appendInherited(new KeyedCodec<>("DescriptionKey", Codec.STRING, false),
                        (n, v) -> n.descriptionKey = v, n -> n.descriptionKey, (n, p) -> n.descriptionKey = p.descriptionKey)
                .documentation("Localization key for an extra description line. Most nodes want none: the "
                        + "effect line renders from Modifiers and the price renders as cost chips, so a "
                        + "hand-written description usually duplicates both.")
                .add()
                .appendInherited(new KeyedCodec<>("Icon", Codec.STRING, false),
                        (n, v) -> n.icon = v, n -> n.icon, (n, p) -> n.icon = p.icon)
                .documentation("Item id shown on the node card.")
                .add()
                .appendInherited(new KeyedCodec<>("ChoiceGroup", Codec.STRING, false),
                        (n, v) -> n.choiceGroup = v, n -> n.choiceGroup, (n, p) -> n.choiceGroup = p.choiceGroup)
                .documentation("Nodes sharing a ChoiceGroup are a pick-one fork: buying one locks its "
                        + "siblings until it is respecced.")
                .add()
                .appendInherited(new KeyedCodec<>("Prerequisites", Codec.STRING_ARRAY, false),
                        (n, v) -> n.prerequisites = v, n -> n.prerequisites, (n, p) -> n.prerequisites = p.prerequisites)
                .documentation("Node ids in this track that must be owned first. ONE leaf: authoring it "
                        + "replaces an inherited list whole.")
                .add()
                .appendInherited(new KeyedCodec<>("Requires", GateSpec.CODEC, false),
                        (n, v) -> n.requires = v, n -> n.requires, (n, p) -> n.requires = p.requires)
                .documentation("What unlocks this node beyond its prerequisites, in the shared Requires "
                        + "grammar. Another mastery node anywhere is {\"Factor\": "
                        + "\"mmoskilltree:mastery_node\", \"Param\": \"<trackId>:<nodeId>\", \"Min\": 1}.")
                .add()
                .appendInherited(new KeyedCodec<>("Cost", CostAsset.CODEC, false),
                        (n, v) -> n.cost = v, n -> n.cost, (n, p) -> n.cost = p.cost)
                .documentation("The price, in the shared Cost grammar: Currencies (id to amount), "
                        + "Items ([{Item, Count}]), and Combine (All charges everything, Any charges "
                        + "exactly one route). Unauthored means free.")
                .add()
                .appendInherited(new KeyedCodec<>("StatSacrifice", Sacrifice.CODEC, false),
                        (n, v) -> n.statSacrifice = v, n -> n.statSacrifice, (n, p) -> n.statSacrifice = p.statSacrifice)
                .documentation("A permanent max-stat drain paid ONCE at first purchase and returned on "
                        + "respec, on top of the Cost. Only single-purchase nodes may carry one.")
                .add()
                .appendInherited(new KeyedCodec<>("Modifiers", JsonTreeCodec.array(), false),
                        (n, v) -> n.modifiers = v, n -> n.modifiers, (n, p) -> n.modifiers = p.modifiers)
                .documentation("What owning this node does, as shared ability-modifier entries: {\"Shape\": "
                        + "\"FLAT\"|\"PERCENT\", \"ParamKey\": \"<paramKey>\", \"Value\": n} plus an "
                        + "optional scope (TargetAbility / TargetSkill / School / CombatTarget). ONE leaf: "
                        + "authoring it replaces an inherited list whole.")
                .add()
                .appendInherited(new KeyedCodec<>("MaxPurchases", Codec.INTEGER, false),
                        (n, v) -> n.maxPurchases = v, n -> n.maxPurchases, (n, p) -> n.maxPurchases = p.maxPurchases)
                .documentation("How many times one player may buy this node: unauthored or 1 is once, -1 "
                        + "is forever (each purchase stacks its FLAT/PERCENT modifiers), a larger number "
                        + "caps it. A repeatable node takes FLAT and PERCENT modifiers only.")
                .add()
                .appendInherited(new KeyedCodec<>("CostScaling", Scaling.CODEC, false),
                        (n, v) -> n.costScaling = v, n -> n.costScaling, (n, p) -> n.costScaling = p.costScaling)
                .documentation("How a repeatable node's price grows per purchase; unauthored keeps it flat.")
                .add()
                .appendInherited(new KeyedCodec<>("RefundPercent", Codec.INTEGER, false),
                        (n, v) -> n.refundPercent = v, n -> n.refundPercent, (n, p) -> n.refundPercent = p.refundPercent)
                .documentation("Respec refund percent for this node alone, overriding the track's.")
                .add()
                .build();

        @Nonnull
        MasteryNode toNode(@Nonnull String nodeId, @Nonnull String trackId, @Nonnull Consumer<String> warn) {
            // Package-private and called from toTrack in this class; the builder starts from the
            // node id alone.
            MasteryNode.Builder b = MasteryNode.builder(nodeId);
            // Set only when authored, so an unauthored tier keeps the builder's own default
            // instead of passing null.
            if (tier != null) b.tier(tier);
            // Unlike tier, these four are passed even when null.
            b.titleKey(titleKey);
            b.descriptionKey(descriptionKey);
            b.icon(icon);
            b.choiceGroup(choiceGroup);
            // A null array and an empty array both leave the builder's prerequisites untouched.
            if (prerequisites != null && prerequisites.length > 0) {
                // List.of copies the array into an unmodifiable list and throws
                // NullPointerException if any id in it is null.
                b.prerequisites(List.of(prerequisites));
            }
            b.requirements(requires);
            // buildCost never returns null, so the builder always gets a cost object.
            b.cost(buildCost());
            b.modifiers(parseModifiers(nodeId, trackId, warn));
            b.refundPercent(refundPercent);
            // Passed through raw; the field comment spells out the null, 1, -1 and larger
            // meanings.
            b.maxPurchases(maxPurchases);
            // Only an authored CostScaling block reaches the builder.
            if (costScaling != null) b.costScaling(costScaling.toCostScaling());
            return b.build();
        }

        /** Folds the cost primitives and the stat sacrifice into one MasteryCost. */
        @Nonnull
        private MasteryCost buildCost() {
            // Derived first so both the free-cost branch and the priced branch carry the same
            // sacrifice.
            MasteryStatSacrifice sacrifice = statSacrifice == null ? null : statSacrifice.toSacrifice();
            if (cost == null) {
                // No Cost and no sacrifice gives MasteryCost.FREE; a sacrifice alone gives a free
                // Cost wrapped with that sacrifice.
                return sacrifice == null ? MasteryCost.FREE : new MasteryCost(Cost.FREE, sacrifice);
            }
            List<ItemCost> items = new ArrayList<>();
            for (CostAsset.ItemCostAsset item : cost.itemCosts()) {
                Integer count = item.getCount();
                // An item entry without Count charges one; for example {"Item": "x"} becomes
                // ItemCost.of("x", 1). Zero or negative counts pass through unchanged.
                items.add(ItemCost.of(item.getItem(), count == null ? 1 : count));
            }
            // Any value but a true combinesAny falls back to ALL, which charges every route
            // together.
            Cost.Combine combine = cost.combinesAny() ? Cost.Combine.ANY : Cost.Combine.ALL;
            return new MasteryCost(Cost.of(combine, cost.currencyAmounts(), items, null), sacrifice);
        }

        @Nonnull
        private List<AbilityModifier> parseModifiers(@Nonnull String nodeId, @Nonnull String trackId,
                                                     @Nonnull Consumer<String> warn) {
            // A null or non-array value yields an empty list rather than failing the node.
            if (modifiers == null || !modifiers.isJsonArray()) return List.of();
            List<AbilityModifier> out = new ArrayList<>();
            for (JsonElement el : modifiers.getAsJsonArray()) {
                // Non-object elements are dropped without a warning; only objects that fail to
                // parse produce one.
                if (el == null || !el.isJsonObject()) continue;
                // A null result is reported as a missing or unknown Shape. For example, [1,
                // {"Shape": "FLAT", ...}, {"ParamKey": "x"}] keeps one modifier, skips the number
                // silently and warns once for the third entry.
                AbilityModifier m = AbilityModifierJson.parse(el.getAsJsonObject());
                if (m != null) {
                    out.add(m);
                } else {
                    warn.accept("mastery track '" + trackId + "' node '" + nodeId + "' has a modifier with a "
                            + "missing or unknown Shape - skipping that entry");
                }
            }
            // Returns a mutable list holding only the entries that parsed.
            return out;
        }

        /** The authored modifier list as raw json. */
        @Nullable
        public JsonElement getModifiers() { return modifiers; }
    }

    /** A decoded StatSacrifice block. */
    public static final class Sacrifice {
        /**
         * Stays null unless the block or its parent sets it; toSacrifice drops the whole sacrifice
         * while it is null or blank.
         */
        @Nullable protected String stat;
        /**
         * Defaults to permanent_max in toSacrifice when null or blank.
         */
        @Nullable protected String mode;
        /**
         * Must be positive for toSacrifice to produce a sacrifice.
         */
        @Nullable protected Integer amount;

        /**
         * Decodes a StatSacrifice block, and each key falls back to the parent's value when
         * unauthored.
         */
        public static final BuilderCodec<Sacrifice> CODEC = BuilderCodec.builder(Sacrifice.class, Sacrifice::new)
                .appendInherited(new KeyedCodec<>("Stat", Codec.STRING, false),
                        (s, v) -> s.stat = v, s -> s.stat, (s, p) -> s.stat = p.stat)
                .documentation("Which max stat is drained: HEALTH, STAMINA, or MANA.")
                .add()
                .appendInherited(new KeyedCodec<>("Mode", Codec.STRING, false),
                        (s, v) -> s.mode = v, s -> s.mode, (s, p) -> s.mode = p.mode)
                .metadata(EditorSchema.oneOfDocumented(new String[]{
                        "permanent_max", "Lowers the stat's maximum until the node is respecced",
                        "per_cast", "Drains on each cast instead of lowering the maximum"}))
                .metadata(EditorSchema.defaultValue("permanent_max"))
                .documentation("How the drain applies; permanent_max (the default) lowers the stat's "
                        + "maximum until the node is respecced.")
                .add()
                .appendInherited(new KeyedCodec<>("Amount", Codec.INTEGER, false),
                        (s, v) -> s.amount = v, s -> s.amount, (s, p) -> s.amount = p.amount)
                .documentation("How much of the stat's maximum is given up.")
                .add()
                .build();

        @Nullable
        MasteryStatSacrifice toSacrifice() {
            // Amount 0, a negative Amount, or a missing Stat all drop the sacrifice silently; for
            // example {"Stat": "MANA", "Amount": 0} yields null.
            if (stat == null || stat.isBlank() || amount == null || amount <= 0) return null;
            // A blank Mode is treated like an unauthored one.
            String m = mode != null && !mode.isBlank() ? mode : "permanent_max";
            return new MasteryStatSacrifice(stat, MasteryStatSacrifice.Mode.fromString(m), amount);
        }
    }

    /** A decoded CostScaling block. */
    public static final class Scaling {
        /**
         * Read in toCostScaling; any value other than POLYNOMIAL, case-insensitive, selects
         * EXPONENTIAL.
         */
        @Nullable protected String curve;
        /**
         * Replaced by 1.0 in toCostScaling when unauthored.
         */
        @Nullable protected Double multiplier;
        /**
         * Replaced by 0 in toCostScaling when unauthored.
         */
        @Nullable protected Integer softCap;

        /**
         * Decodes a CostScaling block, and each key falls back to the parent's value when
         * unauthored.
         */
        public static final BuilderCodec<Scaling> CODEC = BuilderCodec.builder(Scaling.class, Scaling::new)
                .appendInherited(new KeyedCodec<>("Curve", Codec.STRING, false),
                        (s, v) -> s.curve = v, s -> s.curve, (s, p) -> s.curve = p.curve)
                .metadata(EditorSchema.oneOfDocumented(new String[]{
                        "EXPONENTIAL", "Each purchase multiplies the price again",
                        "POLYNOMIAL", "The price grows by a power of the purchase count"}))
                .metadata(EditorSchema.defaultValue("EXPONENTIAL"))
                .documentation("The growth formula: EXPONENTIAL (each purchase multiplies the price again, "
                        + "the default) or POLYNOMIAL (grows by a power of the purchase count).")
                .add()
                .appendInherited(new KeyedCodec<>("Multiplier", Codec.DOUBLE, false),
                        (s, v) -> s.multiplier = v, s -> s.multiplier, (s, p) -> s.multiplier = p.multiplier)
                .metadata(EditorSchema.defaultValue(1.0))
                .documentation("How steeply the price grows; 1.1 makes each purchase 10% dearer than the "
                        + "last on the exponential curve.")
                .add()
                .appendInherited(new KeyedCodec<>("SoftCap", Codec.INTEGER, false),
                        (s, v) -> s.softCap = v, s -> s.softCap, (s, p) -> s.softCap = p.softCap)
                .documentation("Purchase count past which the price stops growing; 0 or unauthored never stops.")
                .add()
                .build();

        @Nonnull
        CostScaling toCostScaling() {
            // String.valueOf turns a null curve into the text "null", so the comparison cannot
            // throw. "polynomial" selects POLYNOMIAL, while "Linear" or an unauthored curve
            // selects EXPONENTIAL.
            CostScaling.Curve c = "POLYNOMIAL".equalsIgnoreCase(String.valueOf(curve))
                    ? CostScaling.Curve.POLYNOMIAL : CostScaling.Curve.EXPONENTIAL;
            // Both fallbacks match the editor defaults: Multiplier 1.0 and SoftCap 0.
            return CostScaling.of(c, multiplier == null ? 1.0 : multiplier, softCap == null ? 0 : softCap);
        }
    }

    /** Decodes one standalone track body from JSON text, with no parent. */
    @Nonnull
    public static MasteryAsset decode(@Nonnull String trackId, @Nonnull String json) throws Exception {
        // The data record carries the track id as the key and null in its last argument.
        AssetExtraInfo.Data data = new AssetExtraInfo.Data(MasteryAsset.class, trackId, null);
        // Gson parses the text first, so malformed JSON throws a Gson exception before the codec
        // runs. RawJsonReader then reads Gson's compact re-serialization, and the null second
        // argument decodes the body with no parent to inherit from.
        MasteryAsset decoded = CODEC.decodeAndInheritJsonAsset(
                RawJsonReader.fromJsonString(JsonParser.parseString(json).toString()),
                null, new AssetExtraInfo(data));
        // A null decode is turned into an exception, so callers of decode never receive null.
        if (decoded == null) {
            throw new IllegalStateException("mastery body for '" + trackId + "' decoded to nothing");
        }
        // The returned asset still needs toTrack to become a runtime track.
        return decoded;
    }
}
