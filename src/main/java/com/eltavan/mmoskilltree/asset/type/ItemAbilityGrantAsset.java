/*
 * Decodes a grant rule that links item ids and item tags to a list of ability ids, along with an
 * Apply block of three carry flags. The getters replace any missing key with an empty array or the
 * shared Apply.DEFAULT, so callers never get null. Grants entries are resolved through a
 * ContainedAssetCodec bound to AbilityModAsset, while Items and ItemTags are plain string arrays.
 * The two interpretation rules, the default-true WhenHeld flag and the lower-casing of the key,
 * both live in this file.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.eltavan.common.asset.EditorSchema;

import java.util.Locale;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Item to ability grant: the listed {@code Items} and {@code ItemTags} grant the
 * {@code Grants[]} abilities ({@code AbilityModAsset} ids) in the carry situations set by
 * {@code Apply}. The asset id is lower-cased on load.
 *
 * <p>{@code Grants[]} entries are decoded through {@code ContainedAssetCodec}.</p>
 */
public final class ItemAbilityGrantAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, ItemAbilityGrantAsset>> {

    /** Child codec for {@code Grants[]} entries, each an {@code AbilityModAsset} id. */
    private static final Codec<String> GRANTS_CHILD_CODEC =
            new ContainedAssetCodec<>(AbilityModAsset.class, AbilityModAsset.CODEC);

    /**
     * Holds the lower-cased key, for example Fire_Sword is stored as fire_sword, and a null key
     * stays null. Locale.ROOT keeps the result independent of the server's locale, including its
     * special casing rules.
     */
    private String id;
    private AssetExtraInfo.Data data;

    @Nullable private String[] items;
    @Nullable private String[] itemTags;
    @Nullable private Apply apply;
    @Nullable private String[] grants;

    /**
     * The key getter returns the lower-cased id, so encoding writes the normalized key rather than
     * the one that was read.
     */
    public static final AssetBuilderCodec<String, ItemAbilityGrantAsset> CODEC = AssetBuilderCodec.builder(
            ItemAbilityGrantAsset.class,
            ItemAbilityGrantAsset::new,
            Codec.STRING,
            (a, k) -> a.id = (k == null) ? null : k.toLowerCase(Locale.ROOT),
            a -> a.id,
            (a, data) -> a.data = data,
            a -> a.data)
        .append(new KeyedCodec<>("Items", new ArrayCodec<>(Codec.STRING, String[]::new), false),
                (a, s) -> a.items = s,
                a -> a.items)
        .add()
        .append(new KeyedCodec<>("ItemTags", new ArrayCodec<>(Codec.STRING, String[]::new), false),
                (a, s) -> a.itemTags = s,
                a -> a.itemTags)
        .add()
        .append(new KeyedCodec<>("Apply", Apply.CODEC, false),
                (a, s) -> a.apply = s,
                a -> a.apply)
        .add()
        .append(new KeyedCodec<>("Grants", new ArrayCodec<>(GRANTS_CHILD_CODEC, String[]::new), false),
                (a, s) -> a.grants = s,
                a -> a.grants)
        .add()
        .build();

    @Override
    public String getId() { return id; }

    /**
     * When the key was present this returns the stored array itself, so changes made by a caller
     * alter the asset. When it was absent, each call allocates a new empty array.
     */
    @Nonnull public String[] getItems() { return items != null ? items : new String[0]; }

    @Nonnull public String[] getItemTags() { return itemTags != null ? itemTags : new String[0]; }

    /**
     * DEFAULT leaves all three flags null, which reads as held true, armor false and offhand
     * false.
     */
    @Nonnull public Apply getApply() { return apply != null ? apply : Apply.DEFAULT; }

    @Nonnull public String[] getGrants() { return grants != null ? grants : new String[0]; }

    /**
     * Which carry situations grant the abilities. {@code WhenHeld} defaults to true; the
     * others default to false.
     */
    public static final class Apply {
        /**
         * A single shared instance that no codec ever fills in. Its fields stay null, so it
         * reports the documented defaults.
         */
        static final Apply DEFAULT = new Apply();

        /**
         * These are boxed Booleans so that an absent key can be told apart from an explicit false,
         * and that difference is what lets WhenHeld default to true.
         */
        @Nullable private Boolean whenHeld;
        @Nullable private Boolean whenWornArmor;
        @Nullable private Boolean whenOffhand;

        /**
         * The defaultValue(true) metadata on WhenHeld shows editors the same default that
         * isWhenHeld applies at runtime.
         */
        public static final BuilderCodec<Apply> CODEC = BuilderCodec.<Apply>builder(Apply.class, Apply::new)
            .append(new KeyedCodec<>("WhenHeld", Codec.BOOLEAN, false),
                    (BiConsumer<Apply, Boolean>) (a, s) -> a.whenHeld = s,
                    a -> a.whenHeld)
            .metadata(EditorSchema.defaultValue(true))
            .add()
            .append(new KeyedCodec<>("WhenWornArmor", Codec.BOOLEAN, false),
                    (BiConsumer<Apply, Boolean>) (a, s) -> a.whenWornArmor = s,
                    a -> a.whenWornArmor)
            .add()
            .append(new KeyedCodec<>("WhenOffhand", Codec.BOOLEAN, false),
                    (BiConsumer<Apply, Boolean>) (a, s) -> a.whenOffhand = s,
                    a -> a.whenOffhand)
            .add()
            .build();

        /** Default-true: held counts unless explicitly false. */
        public boolean isWhenHeld() { return !Boolean.FALSE.equals(whenHeld); }

        /**
         * Only an explicit true counts, so both null and false give false.
         */
        public boolean isWhenWornArmor() { return Boolean.TRUE.equals(whenWornArmor); }

        public boolean isWhenOffhand() { return Boolean.TRUE.equals(whenOffhand); }
    }
}
