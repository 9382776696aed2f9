package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.common.factor.FactorFormula;
import com.eltavan.common.loot.LootRef;
import com.eltavan.common.loot.trigger.BonusMoment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One bonus-drop row: when a moment of its {@code When.Kind} matches {@code When.Match}, it rolls
 * its {@code Loot} at its {@code Chance} and may announce the find through {@code Notify}.
 * Store "MMOSkillTree/BonusDrops".
 */
public final class BonusDropsAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, BonusDropsAsset>> {

    /** The moment a row stands on; {@link #token()} is its {@code When.Kind} spelling. */
    public enum Kind {
        /**
         * token() returns name(), so these constant names are the accepted When.Kind spellings.
         * Renaming one changes what loads, and the oneOf list in When.CODEC must still match it.
         */
        BREAK_BLOCK(BonusMoment.BREAK_BLOCK),
        PICKUP_ITEM(BonusMoment.PICKUP_ITEM),
        KILL_MOB(BonusMoment.KILL_MOB);

        private final BonusMoment moment;

        Kind(BonusMoment moment) {
            this.moment = moment;
        }

        @Nonnull
        public BonusMoment moment() { return moment; }

        /**
         * Chance used when a row authors none: block and pickup rows fire at the player's luck,
         * kill rows (such as translated mob-drop-commands.json rows, rolled with luck 0) always
         * fire and leave the chance to their rolls.
         */
        public double unauthoredChance(double playerLuck) {
            // Luck 0.3 gives a chance of 0.3 for a BREAK_BLOCK or PICKUP_ITEM row, but 1.0 for a
            // KILL_MOB row.
            return this == KILL_MOB ? 1.0 : playerLuck;
        }

        @Nonnull
        public String token() { return name(); }

        @Nullable
        static Kind fromToken(@Nullable String token) {
            // The token is trimmed and compared ignoring case, so " kill_mob " gives KILL_MOB. An
            // unknown spelling gives null rather than throwing.
            if (token == null) return null;
            for (Kind k : values()) {
                if (k.token().equalsIgnoreCase(token.trim())) return k;
            }
            return null;
        }
    }

    /** The {@code When} group: the moment kind as authored and the name pattern. */
    public static final class When {
        @Nullable private String kind;
        @Nullable private String match;

        /**
         * The editor metadata only offers the three values. Any string still decodes, and kind()
         * then returns null for unknown text.
         */
        public static final BuilderCodec<When> CODEC = BuilderCodec.builder(When.class, When::new)
                .append(new KeyedCodec<>("Kind", Codec.STRING, false), (w, v) -> w.kind = v, w -> w.kind)
                .metadata(EditorSchema.oneOf(new String[]{"BREAK_BLOCK", "PICKUP_ITEM", "KILL_MOB"}))
                .add()
                .append(new KeyedCodec<>("Match", Codec.STRING, false), (w, v) -> w.match = v, w -> w.match)
                .documentation("Name pattern; '*' is a wildcard, so '*Ore_Iron*' matches as a substring.")
                .add()
                .build();

        /** The kind exactly as authored, or "" when absent. */
        @Nonnull
        public String rawKind() { return kind == null ? "" : kind; }
    }

    /** The {@code Notify} group; each unset axis falls back to the kind's default. */
    public static final class Notify {
        @Nullable private Boolean enabled;
        @Nullable private String color;
        @Nullable private String icon;
        @Nullable private String titleKey;
        @Nullable private String subtitleKey;

        /**
         * Every field is a nullable wrapper, so an unset axis stays null and the getters return it
         * unchanged.
         */
        public static final BuilderCodec<Notify> CODEC = BuilderCodec.builder(Notify.class, Notify::new)
                .append(new KeyedCodec<>("Enabled", Codec.BOOLEAN, false), (n, v) -> n.enabled = v, n -> n.enabled).add()
                .append(new KeyedCodec<>("Color", Codec.STRING, false), (n, v) -> n.color = v, n -> n.color).add()
                .append(new KeyedCodec<>("Icon", Codec.STRING, false), (n, v) -> n.icon = v, n -> n.icon).add()
                .append(new KeyedCodec<>("TitleKey", Codec.STRING, false), (n, v) -> n.titleKey = v, n -> n.titleKey).add()
                .append(new KeyedCodec<>("SubtitleKey", Codec.STRING, false), (n, v) -> n.subtitleKey = v, n -> n.subtitleKey).add()
                .build();

        @Nonnull
        public static Notify of(boolean enabled, @Nullable String color, @Nullable String icon,
                                @Nullable String titleKey, @Nullable String subtitleKey) {
            // Enabled is always set explicitly here, so a Notify built this way never falls back
            // to "null means on".
            Notify n = new Notify();
            n.enabled = enabled;
            n.color = color;
            n.icon = icon;
            n.titleKey = titleKey;
            n.subtitleKey = subtitleKey;
            return n;
        }

        /** An authored Notify group is on unless it says Enabled false. */
        public boolean isEnabled() { return enabled == null || enabled; }

        @Nullable public String getTitleKey() { return titleKey; }

        @Nullable public String getSubtitleKey() { return subtitleKey; }

        @Nullable public String getColor() { return color; }

        @Nullable public String getIcon() { return icon; }
    }

    private String id;
    private AssetExtraInfo.Data data;

    @Nullable private Boolean enabled;
    @Nullable private When when;
    @Nullable private LootRef loot;
    @Nullable private FactorFormula chance;
    @Nullable private Notify notify;

    /**
     * The inherit functions copy the parent's When and Notify as whole objects. A child that
     * authors its own When replaces both Kind and Match, not just the keys it names.
     */
    public static final AssetBuilderCodec<String, BonusDropsAsset> CODEC = AssetBuilderCodec.builder(
                    BonusDropsAsset.class, BonusDropsAsset::new, Codec.STRING,
                    (a, s) -> a.id = s, a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .appendInherited(new KeyedCodec<>("Enabled", Codec.BOOLEAN, false),
                    (a, v) -> a.enabled = v, a -> a.enabled, (a, p) -> a.enabled = p.enabled)
            .metadata(EditorSchema.defaultValue(true))
            .add()
            .appendInherited(new KeyedCodec<>("When", When.CODEC, false),
                    (a, v) -> a.when = v, a -> a.when, (a, p) -> a.when = p.when)
            .documentation("The moment the row stands on (Kind) and the name it matches (Match).")
            .add()
            .appendInherited(new KeyedCodec<>("Loot", LootRef.CODEC, false),
                    (a, v) -> a.loot = v, a -> a.loot, (a, p) -> a.loot = p.loot)
            .add()
            .appendInherited(new KeyedCodec<>("Chance", FactorFormula.CODEC, false),
                    (a, v) -> a.chance = v, a -> a.chance, (a, p) -> a.chance = p.chance)
            .documentation("Chance formula; unauthored means the player's luck (blocks, pickups) or always (kills).")
            .add()
            .appendInherited(new KeyedCodec<>("Notify", Notify.CODEC, false),
                    (a, v) -> a.notify = v, a -> a.notify, (a, p) -> a.notify = p.notify)
            .add()
            .build();

    @Override
    public String getId() { return id; }

    /** The When.Match pattern, or "" when unauthored. */
    @Nonnull
    public String match() {
        // A missing When group and a missing Match both give "", so callers cannot tell them
        // apart.
        return when == null || when.match == null ? "" : when.match;
    }

    /** An unauthored Enabled means enabled. */
    public boolean isEnabled() { return enabled == null || enabled; }

    /** The moment kind, or null when When.Kind is absent or names no known moment. */
    @Nullable
    public Kind kind() {
        // The token is parsed on every call. A row with an unknown Kind gives null here, while
        // rawKind() still returns the authored text.
        return when == null ? null : Kind.fromToken(when.kind);
    }

    @Nullable public When getWhen() { return when; }

    @Nullable public LootRef getLoot() { return loot; }

    @Nullable public FactorFormula getChance() { return chance; }

    @Nullable public Notify getNotify() { return notify; }
}
