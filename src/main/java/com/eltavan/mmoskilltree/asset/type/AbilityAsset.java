/*
 * Defines the decoded form of a content-declared ability: a top-level record whose optional
 * sub-records (identity, cooldown, cost, XP routing, casting gates, presentation, passive trigger)
 * each come from their own BuilderCodec, plus a raw Body string. The asset codec reads the Id,
 * lowercases it, and wires each JSON key to a field through setter, getter and inherit lambdas;
 * Casting and PassiveTrigger nest HpRange the same way, and PassiveTrigger nests Bonus. Body is
 * decoded through one shared, swappable codec reference, so armBodyCodec must run before assets
 * are decoded for the engine codec to shape the body. The of(...) factories build the same objects
 * in code without going through any codec, and filenameFor maps an id to a file stem.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

/**
 * Asset for a content-declared MMO ability, keyed by its {@code Id} (lowercased on decode).
 *
 * <p>Every field, including those of the nested sub-records ({@link Identity}, {@link Cooldown},
 * {@link CastCost}, {@link XpRouting}, {@link Casting}, {@link PassiveTrigger}, {@link HpRange},
 * {@link PassiveTrigger.Bonus}), is an {@code appendInherited} field whose inherit step copies the
 * parent's value into the child.</p>
 *
 * <p>A passive ability is one with a {@code PassiveTrigger} block.</p>
 */
public final class AbilityAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, AbilityAsset>> {

    /**
     * Set by CODEC from the asset key, lowercased with Locale.ROOT, so "Fire_Bolt" is stored as
     * "fire_bolt"; of(...) stores its id argument unchanged, so the same id built in code keeps
     * "Fire_Bolt".
     */
    private String id;
    /**
     * Extra asset data handed in and read back by CODEC's data setter and getter; of(...) never
     * sets it, so programmatically built assets hold null here.
     */
    private AssetExtraInfo.Data data;

    /**
     * Stays null unless an Identity block is decoded, inherited from a parent, or passed to
     * of(...); callers of getIdentity() must handle null.
     */
    @Nullable
    private Identity identity;
    /**
     * Null when no Cooldown block is decoded, inherited or passed in; a present block may itself
     * carry a null Ms.
     */
    @Nullable
    private Cooldown cooldown;
    /**
     * Read from the JSON key Cost, not CastCost; the sub-record type and the key differ in name.
     */
    @Nullable
    private CastCost cost;
    /**
     * Both id arrays inside are optional, so a present XpRouting block can still hold two nulls.
     */
    @Nullable
    private XpRouting xpRouting;
    /**
     * Holds the gate spec, the caster HP range, the weapon categories and the ClientClock flag;
     * every part may be null.
     */
    @Nullable
    private Casting casting;
    /**
     * Decoded through Presentation.CODEC under the key Presentation and inherited wholesale like
     * every other block.
     */
    @Nullable
    private Presentation presentation;
    /**
     * Presence alone decides isPassive(); the authored Identity Passive flag plays no part in that
     * result.
     */
    @Nullable
    private PassiveTrigger passiveTrigger;
    /**
     * The raw execution body, captured as a String through {@link #bodyCodec()}.
     */
    @Nullable
    private String body;

    /**
     * Codec indirection for {@code Body}: decodes plain strings until an engine codec is armed
     * via {@link #armBodyCodec(Codec)}, then forwards every call to it.
     */
    private static final class BodyCodecRef implements Codec<String> {
        /**
         * Volatile so a codec armed on one thread is seen by decode calls on another; it starts as
         * Codec.STRING, so bodies decode as plain strings until armBodyCodec replaces it.
         */
        private volatile Codec<String> delegate = Codec.STRING;

        @Override
        public String decode(BsonValue value, ExtraInfo extraInfo) {
            // Reads the delegate afresh on each call, so arming takes effect for the next decode
            // without rebuilding CODEC.
            return delegate.decode(value, extraInfo);
        }

        @Override
        public BsonValue encode(String value, ExtraInfo extraInfo) {
            // Encoding also goes through whichever codec is armed at call time, so the same
            // delegate handles both directions.
            return delegate.encode(value, extraInfo);
        }

        @Override
        public String decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
            // JSON decoding follows the same delegate, keeping it consistent with the BSON decode
            // path above.
            return delegate.decodeJson(reader, extraInfo);
        }

        @Override
        public Schema toSchema(SchemaContext context) {
            // A schema produced before arming describes a plain string, because the delegate is
            // still Codec.STRING at that point.
            return delegate.toSchema(context);
        }
    }

    /**
     * One shared instance: CODEC's Body key holds this reference and bodyCodec() returns it, so a
     * single arm call changes Body handling everywhere both are used.
     */
    private static final BodyCodecRef BODY_CODEC_REF = new BodyCodecRef();

    /**
     * Replaces the delegate for every later decode, encode and schema call through the shared
     * reference; bodies already decoded keep their strings, and a second call replaces the first
     * codec.
     */
    public static void armBodyCodec(@Nonnull Codec<String> engineChildCodec) {
        BODY_CODEC_REF.delegate = engineChildCodec;
    }

    @Nonnull
    public static Codec<String> bodyCodec() {
        // Hands out the indirection rather than the current delegate, so callers holding it follow
        // any later armBodyCodec call.
        return BODY_CODEC_REF;
    }

    /**
     * The builder takes the class, constructor, id codec, an id setter that lowercases non-null
     * ids (a null id stays null), the id getter, and the data setter and getter. Each
     * appendInherited pairs a keyed codec with a setter, a getter and an inherit lambda that
     * assigns the parent's field by reference, so an inheriting child shares the parent's
     * sub-record object rather than a copy. Body uses BODY_CODEC_REF instead of Codec.STRING,
     * which is why arming changes how this key is read.
     */
    public static final AssetBuilderCodec<String, AbilityAsset> CODEC = AssetBuilderCodec
            .builder(
                    AbilityAsset.class,
                    AbilityAsset::new,
                    Codec.STRING,
                    (asset, id) -> asset.id = id == null ? null : id.toLowerCase(Locale.ROOT),
                    asset -> asset.id,
                    (asset, data) -> asset.data = data,
                    asset -> asset.data)
            .appendInherited(new KeyedCodec<>("Identity", Identity.CODEC, false),
                    (asset, v) -> asset.identity = v, asset -> asset.identity, (a, p) -> a.identity = p.identity)
            .add()
            .appendInherited(new KeyedCodec<>("Cooldown", Cooldown.CODEC, false),
                    (asset, v) -> asset.cooldown = v, asset -> asset.cooldown, (a, p) -> a.cooldown = p.cooldown)
            .add()
            .appendInherited(new KeyedCodec<>("Cost", CastCost.CODEC, false),
                    (asset, v) -> asset.cost = v, asset -> asset.cost, (a, p) -> a.cost = p.cost)
            .add()
            .appendInherited(new KeyedCodec<>("XpRouting", XpRouting.CODEC, false),
                    (asset, v) -> asset.xpRouting = v, asset -> asset.xpRouting, (a, p) -> a.xpRouting = p.xpRouting)
            .add()
            .appendInherited(new KeyedCodec<>("Casting", Casting.CODEC, false),
                    (asset, v) -> asset.casting = v, asset -> asset.casting, (a, p) -> a.casting = p.casting)
            .add()
            .appendInherited(new KeyedCodec<>("Presentation", Presentation.CODEC, false),
                    (asset, v) -> asset.presentation = v, asset -> asset.presentation, (a, p) -> a.presentation = p.presentation)
            .add()
            .appendInherited(new KeyedCodec<>("PassiveTrigger", PassiveTrigger.CODEC, false),
                    (asset, v) -> asset.passiveTrigger = v, asset -> asset.passiveTrigger,
                    (a, p) -> a.passiveTrigger = p.passiveTrigger)
            .add()
            .appendInherited(new KeyedCodec<>("Body", BODY_CODEC_REF, false),
                    (asset, v) -> asset.body = v, asset -> asset.body, (a, p) -> a.body = p.body)
            .add()
            .build();

    /** Programmatic builder. */
    @Nonnull
    public static AbilityAsset of(@Nonnull String id,
                                  @Nullable Identity identity,
                                  @Nullable Cooldown cooldown,
                                  @Nullable CastCost cost,
                                  @Nullable XpRouting xpRouting,
                                  @Nullable Casting casting,
                                  @Nullable Presentation presentation,
                                  @Nullable PassiveTrigger passiveTrigger,
                                  @Nullable String body) {
        // Built directly, bypassing CODEC: the id is not lowercased, data stays null, and
        // sub-records and the body are stored by reference as passed.
        AbilityAsset a = new AbilityAsset();
        a.id = id;
        a.identity = identity;
        a.cooldown = cooldown;
        a.cost = cost;
        a.xpRouting = xpRouting;
        a.casting = casting;
        a.presentation = presentation;
        a.passiveTrigger = passiveTrigger;
        a.body = body;
        return a;
    }

    @Override
    public String getId() {
        // Lowercased for decoded assets, but exactly as given for assets built by of(...).
        return id;
    }

    /**
     * The filename <em>stem</em> for an ability {@code Id}: each underscore-delimited
     * segment's first character uppercased, rejoined with the underscores preserved (e.g.
     * {@code skill_15_mythic_warden_warrior_ultimate} → {@code Skill_15_Mythic_Warden_Warrior_Ultimate}).
     * The rest of each segment is left unchanged, and a segment-leading digit passes through as is.
     */
    @Nonnull
    public static String filenameFor(@Nonnull String id) {
        // String.split drops trailing empty strings, so "fire_" yields ["fire"] and becomes "Fire"
        // without its trailing underscore, while leading or doubled underscores survive as empty
        // parts.
        String[] parts = id.split("_");
        // Sized to the input length, which the output never exceeds because the per-character work
        // only changes case and trailing underscores can be dropped.
        StringBuilder sb = new StringBuilder(id.length());
        for (int i = 0; i < parts.length; i++) {
            // A separator before every part after the first restores the underscores split
            // consumed, including those next to empty parts: "_a__b" splits to ["", "a", "", "b"]
            // and rebuilds as "_A__B".
            if (i > 0) sb.append('_');
            String p = parts[i];
            // Empty parts come from leading or doubled underscores; skipping them avoids charAt(0)
            // on an empty string.
            if (!p.isEmpty()) {
                // Character.toUpperCase leaves digits and already uppercase letters unchanged, so
                // the segment "15" stays "15" and "mythic" becomes "Mythic".
                sb.append(Character.toUpperCase(p.charAt(0)));
                if (p.length() > 1) sb.append(p.substring(1));
            }
        }
        return sb.toString();
    }

    @Nullable
    public Identity getIdentity() { return identity; }

    /** True iff this is a passive (auto-firing) ability — has a {@link PassiveTrigger}. */
    public boolean isPassive() { return passiveTrigger != null; }

    @Nullable
    public Cooldown getCooldown() { return cooldown; }

    @Nullable
    public CastCost getCost() { return cost; }

    @Nullable
    public XpRouting getXpRouting() { return xpRouting; }

    @Nullable
    public Casting getCasting() { return casting; }

    @Nullable
    public Presentation getPresentation() { return presentation; }

    @Nullable
    public PassiveTrigger getPassiveTrigger() { return passiveTrigger; }

    /** The raw execution body. */
    @Nullable
    public String getBody() { return body; }

    // ──────────────────────────────────────────────────────────────────────────────────
    // Sub-records — each a plain mutable POJO with an own CODEC + of(...) builder.
    // ──────────────────────────────────────────────────────────────────────────────────

    /** Display metadata plus the authored passive flag. */
    public static final class Identity {
        @Nullable
        protected String titleKey;
        @Nullable
        protected String descriptionKey;
        @Nullable
        protected String icon;
        /**
         * Authored {@code Passive} flag. Passivity itself is derived from {@link PassiveTrigger}
         * presence via {@link AbilityAsset#isPassive()}. Null when omitted.
         */
        @Nullable
        protected Boolean legacyPassive;

        /**
         * The JSON key Passive is stored in legacyPassive; every key here is an optional string or
         * boolean, and each inherit step copies the parent's value.
         */
        public static final BuilderCodec<Identity> CODEC = BuilderCodec
                .builder(Identity.class, Identity::new)
                .appendInherited(new KeyedCodec<>("TitleKey", Codec.STRING, false),
                        (a, v) -> a.titleKey = v, a -> a.titleKey, (a, p) -> a.titleKey = p.titleKey)
                .add()
                .appendInherited(new KeyedCodec<>("DescriptionKey", Codec.STRING, false),
                        (a, v) -> a.descriptionKey = v, a -> a.descriptionKey, (a, p) -> a.descriptionKey = p.descriptionKey)
                .add()
                .appendInherited(new KeyedCodec<>("Icon", Codec.STRING, false),
                        (a, v) -> a.icon = v, a -> a.icon, (a, p) -> a.icon = p.icon)
                .add()
                .appendInherited(new KeyedCodec<>("Passive", Codec.BOOLEAN, false),
                        (a, v) -> a.legacyPassive = v, a -> a.legacyPassive, (a, p) -> a.legacyPassive = p.legacyPassive)
                .add()
                .build();

        @Nonnull
        public static Identity of(@Nullable String titleKey, @Nullable String descriptionKey, @Nullable String icon) {
            // Takes no passive flag, so identities built in code always have a null legacyPassive.
            Identity i = new Identity();
            i.titleKey = titleKey;
            i.descriptionKey = descriptionKey;
            i.icon = icon;
            return i;
        }

        @Nullable public String getTitleKey() { return titleKey; }
        @Nullable public String getDescriptionKey() { return descriptionKey; }
        @Nullable public String getIcon() { return icon; }
        @Nullable public Boolean getLegacyPassive() { return legacyPassive; }
    }

    /** Optional {@code Min}/{@code Max} HP fraction range. */
    public static final class HpRange {
        /**
         * Boxed so an omitted bound stays null and stays distinct from an authored 0.0; both
         * bounds are stored as decoded.
         */
        @Nullable
        protected Double min;
        @Nullable
        protected Double max;

        /**
         * Shared by Casting.SelfHp and by PassiveTrigger's SelfHp and TargetHp, so a change here
         * alters all three keys.
         */
        public static final BuilderCodec<HpRange> CODEC = BuilderCodec
                .builder(HpRange.class, HpRange::new)
                .appendInherited(new KeyedCodec<>("Min", Codec.DOUBLE, false),
                        (a, v) -> a.min = v, a -> a.min, (a, p) -> a.min = p.min)
                .add()
                .appendInherited(new KeyedCodec<>("Max", Codec.DOUBLE, false),
                        (a, v) -> a.max = v, a -> a.max, (a, p) -> a.max = p.max)
                .add()
                .build();

        @Nonnull
        public static HpRange of(@Nullable Double min, @Nullable Double max) {
            HpRange r = new HpRange();
            r.min = min;
            r.max = max;
            return r;
        }

        @Nullable public Double getMin() { return min; }
        @Nullable public Double getMax() { return max; }
    }

    /** Cooldown duration in milliseconds. */
    public static final class Cooldown {
        /**
         * Boxed, so an omitted Ms reads as null and stays distinct from an authored
         * zero-millisecond cooldown.
         */
        @Nullable
        protected Long ms;

        public static final BuilderCodec<Cooldown> CODEC = BuilderCodec
                .builder(Cooldown.class, Cooldown::new)
                .appendInherited(new KeyedCodec<>("Ms", Codec.LONG, false),
                        (a, v) -> a.ms = v, a -> a.ms, (a, p) -> a.ms = p.ms)
                .add()
                .build();

        @Nonnull
        public static Cooldown of(@Nullable Long ms) { Cooldown c = new Cooldown(); c.ms = ms; return c; }

        @Nullable public Long getMs() { return ms; }
    }

    /** Cast cost — the stat charged and the amount. */
    public static final class CastCost {
        /**
         * Decoded with plain Codec.STRING, so the stored text is whatever was authored.
         */
        @Nullable
        protected String stat;     // MANA | HEALTH | STAMINA …
        @Nullable
        protected Integer amount;

        /**
         * The oneOfDocumented metadata attaches the three documented stat choices to the Stat
         * key's editor schema; the value codec itself is Codec.STRING.
         */
        public static final BuilderCodec<CastCost> CODEC = BuilderCodec
                .builder(CastCost.class, CastCost::new)
                .appendInherited(new KeyedCodec<>("Stat", Codec.STRING, false),
                        (a, v) -> a.stat = v, a -> a.stat, (a, p) -> a.stat = p.stat)
                .metadata(com.eltavan.common.asset.EditorSchema.oneOfDocumented(
                        "MANA", "Charged from the mana pool",
                        "HEALTH", "Charged from health",
                        "STAMINA", "Charged from stamina"))
                .add()
                .appendInherited(new KeyedCodec<>("Amount", Codec.INTEGER, false),
                        (a, v) -> a.amount = v, a -> a.amount, (a, p) -> a.amount = p.amount)
                .add()
                .build();

        @Nonnull
        public static CastCost of(@Nullable String stat, @Nullable Integer amount) {
            CastCost c = new CastCost();
            c.stat = stat;
            c.amount = amount;
            return c;
        }

        @Nullable public String getStat() { return stat; }
        @Nullable public Integer getAmount() { return amount; }
    }

    /**
     * XP attribution for this ability — a plain list of skill ids ({@code Skills}) and a list of
     * skill ids to leave out ({@code ExcludeSkills}).
     */
    public static final class XpRouting {
        /**
         * Stored as the decoded array; an inheriting child receives the parent's array instance
         * itself.
         */
        @Nullable
        protected String[] skills;
        @Nullable
        protected String[] excludeSkills;

        /**
         * Skills and ExcludeSkills are independent optional keys, so either list may be present
         * without the other.
         */
        public static final BuilderCodec<XpRouting> CODEC = BuilderCodec
                .builder(XpRouting.class, XpRouting::new)
                .appendInherited(new KeyedCodec<>("Skills", Codec.STRING_ARRAY, false),
                        (a, v) -> a.skills = v, a -> a.skills, (a, p) -> a.skills = p.skills)
                .add()
                .appendInherited(new KeyedCodec<>("ExcludeSkills", Codec.STRING_ARRAY, false),
                        (a, v) -> a.excludeSkills = v, a -> a.excludeSkills, (a, p) -> a.excludeSkills = p.excludeSkills)
                .add()
                .build();

        @Nonnull
        public static XpRouting of(@Nullable String[] skills, @Nullable String[] excludeSkills) {
            XpRouting x = new XpRouting();
            x.skills = skills;
            x.excludeSkills = excludeSkills;
            return x;
        }

        /**
         * The getters return the stored arrays themselves, so writes into a returned array change
         * the asset and any child that inherited it.
         */
        @Nullable public String[] getSkills() { return skills; }
        @Nullable public String[] getExcludeSkills() { return excludeSkills; }
    }

    /**
     * Casting gates — the {@code Requires} expression, the caster HP range and the held weapon
     * categories — plus the {@code ClientClock} switch.
     */
    public static final class Casting {
        /**
         * Decoded through GateSpec.CODEC under the key Requires.
         */
        @Nullable
        protected com.eltavan.common.progress.gate.GateSpec requires;
        @Nullable
        protected HpRange selfHp;
        /** Weapon categories gating the cast. */
        @Nullable
        protected String[] heldWeaponCategories;
        /** Authored {@code ClientClock} flag. */
        @Nullable
        protected Boolean clientClock;

        /**
         * SelfHp nests HpRange.CODEC, so an inheriting Casting shares the parent's HpRange object
         * along with its bounds.
         */
        public static final BuilderCodec<Casting> CODEC = BuilderCodec
                .builder(Casting.class, Casting::new)
                .appendInherited(new KeyedCodec<>("Requires", com.eltavan.common.progress.gate.GateSpec.CODEC, false),
                        (a, v) -> a.requires = v, a -> a.requires, (a, p) -> a.requires = p.requires)
                .add()
                .appendInherited(new KeyedCodec<>("SelfHp", HpRange.CODEC, false),
                        (a, v) -> a.selfHp = v, a -> a.selfHp, (a, p) -> a.selfHp = p.selfHp)
                .add()
                .appendInherited(new KeyedCodec<>("HeldWeaponCategories", Codec.STRING_ARRAY, false),
                        (a, v) -> a.heldWeaponCategories = v, a -> a.heldWeaponCategories,
                        (a, p) -> a.heldWeaponCategories = p.heldWeaponCategories)
                .add()
                .appendInherited(new KeyedCodec<>("ClientClock", Codec.BOOLEAN, false),
                        (a, v) -> a.clientClock = v, a -> a.clientClock, (a, p) -> a.clientClock = p.clientClock)
                .add()
                .build();

        /**
         * Passes null for clientClock, so a Casting built through this overload reports
         * isClientClock() as false.
         */
        @Nonnull
        public static Casting of(@Nullable com.eltavan.common.progress.gate.GateSpec requires,
                                 @Nullable HpRange selfHp,
                                 @Nullable String[] heldWeaponCategories) {
            return of(requires, selfHp, heldWeaponCategories, null);
        }

        @Nonnull
        public static Casting of(@Nullable com.eltavan.common.progress.gate.GateSpec requires,
                                 @Nullable HpRange selfHp,
                                 @Nullable String[] heldWeaponCategories,
                                 @Nullable Boolean clientClock) {
            // Every argument, including the array and HpRange, is stored by reference as given.
            Casting c = new Casting();
            c.requires = requires;
            c.selfHp = selfHp;
            c.heldWeaponCategories = heldWeaponCategories;
            c.clientClock = clientClock;
            return c;
        }

        @Nullable public com.eltavan.common.progress.gate.GateSpec getRequires() { return requires; }
        @Nullable public HpRange getSelfHp() { return selfHp; }
        @Nullable public String[] getHeldWeaponCategories() { return heldWeaponCategories; }
        /** Declared {@code ClientClock} flag; null when omitted. */
        @Nullable public Boolean getClientClock() { return clientClock; }
        /** True only when {@code ClientClock} is explicitly true. */
        public boolean isClientClock() { return Boolean.TRUE.equals(clientClock); }
    }

    /**
     * A passive trigger (auto-firing ability). {@code On} names the triggering event kind.
     */
    public static final class PassiveTrigger {

        /**
         * Decoded under a trigger's Bonus key; its three fields are each optional and inherited
         * separately.
         */
        public static final class Bonus {
            @Nullable
            protected String fromAbility;    // source ability id
            @Nullable
            protected Double multiplier;     // editor default 1.0
            @Nullable
            protected String scalesParam;    // parameter key scaled by multiplier (editor default armMultiplier)

            /**
             * The defaultValue entries feed the editor schema for Multiplier and ScalesParam;
             * of(...) stores whatever it is given, so a Bonus built in code with a null multiplier
             * holds null.
             */
            public static final BuilderCodec<Bonus> CODEC = BuilderCodec
                    .builder(Bonus.class, Bonus::new)
                    .appendInherited(new KeyedCodec<>("FromAbility", Codec.STRING, false),
                            (a, v) -> a.fromAbility = v, a -> a.fromAbility, (a, p) -> a.fromAbility = p.fromAbility)
                    .add()
                    .appendInherited(new KeyedCodec<>("Multiplier", Codec.DOUBLE, false),
                            (a, v) -> a.multiplier = v, a -> a.multiplier, (a, p) -> a.multiplier = p.multiplier)
                    .metadata(com.eltavan.common.asset.EditorSchema.defaultValue(1.0))
                    .add()
                    .appendInherited(new KeyedCodec<>("ScalesParam", Codec.STRING, false),
                            (a, v) -> a.scalesParam = v, a -> a.scalesParam, (a, p) -> a.scalesParam = p.scalesParam)
                    .metadata(com.eltavan.common.asset.EditorSchema.defaultValue("armMultiplier"))
                    .add()
                    .build();

            @Nonnull
            public static Bonus of(@Nullable String fromAbility, @Nullable Double multiplier, @Nullable String scalesParam) {
                // No defaults are filled in here, unlike the editor hints on the codec keys.
                Bonus b = new Bonus();
                b.fromAbility = fromAbility;
                b.multiplier = multiplier;
                b.scalesParam = scalesParam;
                return b;
            }

            @Nullable public String getFromAbility() { return fromAbility; }
            @Nullable public Double getMultiplier() { return multiplier; }
            @Nullable public String getScalesParam() { return scalesParam; }
        }

        /**
         * Decoded with Codec.STRING; the four documented event kinds are editor schema metadata on
         * the On key.
         */
        @Nullable
        protected String on;              // triggering event kind name
        @Nullable
        protected Double chance;          // proc chance
        @Nullable
        protected String filter;          // optional filter tag
        /**
         * Stored as decoded; an inheriting child shares the parent's array instance.
         */
        @Nullable
        protected String[] weaponSkills;  // weapon skill ids gating the trigger
        @Nullable
        protected HpRange selfHp;         // caster HP-fraction range
        @Nullable
        protected HpRange targetHp;       // target HP-fraction range
        /**
         * Boxed, so an omitted ComboFinisherOnly reads as null rather than false.
         */
        @Nullable
        protected Boolean comboFinisherOnly;
        @Nullable
        protected Bonus bonus;

        /**
         * SelfHp and TargetHp both nest HpRange.CODEC and Bonus nests Bonus.CODEC, so inheritance
         * copies those nested objects by reference.
         */
        public static final BuilderCodec<PassiveTrigger> CODEC = BuilderCodec
                .builder(PassiveTrigger.class, PassiveTrigger::new)
                .appendInherited(new KeyedCodec<>("On", Codec.STRING, false),
                        (a, v) -> a.on = v, a -> a.on, (a, p) -> a.on = p.on)
                .metadata(com.eltavan.common.asset.EditorSchema.oneOfDocumented(
                        "HitDealt", "Fires when the caster lands a hit",
                        "Kill", "Fires when the caster kills something",
                        "Finisher", "Fires when the caster lands a combo finisher",
                        "DodgeArmed", "Fires when the caster's dodge arms"))
                .add()
                .appendInherited(new KeyedCodec<>("Chance", Codec.DOUBLE, false),
                        (a, v) -> a.chance = v, a -> a.chance, (a, p) -> a.chance = p.chance)
                .add()
                .appendInherited(new KeyedCodec<>("Filter", Codec.STRING, false),
                        (a, v) -> a.filter = v, a -> a.filter, (a, p) -> a.filter = p.filter)
                .add()
                .appendInherited(new KeyedCodec<>("WeaponSkills", Codec.STRING_ARRAY, false),
                        (a, v) -> a.weaponSkills = v, a -> a.weaponSkills, (a, p) -> a.weaponSkills = p.weaponSkills)
                .add()
                .appendInherited(new KeyedCodec<>("SelfHp", HpRange.CODEC, false),
                        (a, v) -> a.selfHp = v, a -> a.selfHp, (a, p) -> a.selfHp = p.selfHp)
                .add()
                .appendInherited(new KeyedCodec<>("TargetHp", HpRange.CODEC, false),
                        (a, v) -> a.targetHp = v, a -> a.targetHp, (a, p) -> a.targetHp = p.targetHp)
                .add()
                .appendInherited(new KeyedCodec<>("ComboFinisherOnly", Codec.BOOLEAN, false),
                        (a, v) -> a.comboFinisherOnly = v, a -> a.comboFinisherOnly, (a, p) -> a.comboFinisherOnly = p.comboFinisherOnly)
                .add()
                .appendInherited(new KeyedCodec<>("Bonus", Bonus.CODEC, false),
                        (a, v) -> a.bonus = v, a -> a.bonus, (a, p) -> a.bonus = p.bonus)
                .add()
                .build();

        @Nonnull
        public static PassiveTrigger of(@Nullable String on,
                                        @Nullable Double chance,
                                        @Nullable String filter,
                                        @Nullable String[] weaponSkills,
                                        @Nullable HpRange selfHp,
                                        @Nullable HpRange targetHp,
                                        @Nullable Boolean comboFinisherOnly,
                                        @Nullable Bonus bonus) {
            // Every argument is stored as passed, with no defaults applied and no range checks on
            // chance or the HP bounds.
            PassiveTrigger p = new PassiveTrigger();
            p.on = on;
            p.chance = chance;
            p.filter = filter;
            p.weaponSkills = weaponSkills;
            p.selfHp = selfHp;
            p.targetHp = targetHp;
            p.comboFinisherOnly = comboFinisherOnly;
            p.bonus = bonus;
            return p;
        }

        @Nullable public String getOn() { return on; }
        @Nullable public Double getChance() { return chance; }
        @Nullable public String getFilter() { return filter; }
        /**
         * Returns the stored array itself, so changes to it are seen by every holder of this
         * trigger.
         */
        @Nullable public String[] getWeaponSkills() { return weaponSkills; }
        @Nullable public HpRange getSelfHp() { return selfHp; }
        @Nullable public HpRange getTargetHp() { return targetHp; }
        @Nullable public Boolean getComboFinisherOnly() { return comboFinisherOnly; }
        @Nullable public Bonus getBonus() { return bonus; }
    }
}
