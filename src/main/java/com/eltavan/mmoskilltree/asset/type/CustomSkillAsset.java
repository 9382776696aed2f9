/*
 * Decodes a custom skill definition from JSON through CODEC into optional nested Display and
 * Placement groups, trigger names, required features and a level cap, with the asset key stored as
 * the id. Every key is optional, so the accessors and toCustomSkill null-check each group and pass
 * null for anything absent. toCustomSkill flattens the nested groups into positional
 * CustomSkill.of arguments and hands trigger parsing to CustomSkill.parseTriggers. The Triggers
 * dropdown values are computed once from TriggerType when the class loads.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.mmoskilltree.skill.CustomSkill;
import com.eltavan.mmoskilltree.skill.TriggerType;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Typed custom-skill asset with {@code Display}, {@code Placement}, {@code Triggers},
 * {@code RequiresFeatures} and {@code MaxLevel} fields; the id is the asset key.
 *
 * <p>Converted to the runtime {@link com.eltavan.mmoskilltree.skill.CustomSkill} via
 * {@link #toCustomSkill(String)}.</p>
 *
 * <p>The {@code Triggers} array carries {@code EditorSchema.oneOf} dropdown metadata built from
 * the {@link TriggerType} enum.</p>
 */
public final class CustomSkillAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, CustomSkillAsset>> {

    public static final int SCHEMA_VERSION = 1;

    /**
     * Editor dropdown values for {@code Triggers}, derived from the {@link TriggerType} enum.
     */
    private static final String[] TRIGGER_NAMES = Arrays.stream(TriggerType.values())
            .map(Enum::name).toArray(String[]::new);

    /**
     * The key setter in CODEC stores the asset key here unchanged, and data holds the asset
     * store's extra info so the codec can hand it back through its getter.
     */
    private String id;
    private AssetExtraInfo.Data data;

    /**
     * Each of these stays null when its key is missing from the JSON, because the setter is then
     * never called; every reader below checks for that.
     */
    @Nullable private Display display;
    @Nullable private Placement placement;
    @Nullable private String[] triggers;
    @Nullable private String[] requiresFeatures;
    /**
     * A boxed Integer, so a missing MaxLevel reaches CustomSkill.of as null rather than as 0.
     */
    @Nullable private Integer maxLevel;

    /**
     * Keys are decoded with Codec.STRING and kept as written, without any case change. Only
     * Triggers carries editor metadata, which is the oneOf list built from TRIGGER_NAMES.
     */
    public static final AssetBuilderCodec<String, CustomSkillAsset> CODEC = AssetBuilderCodec.builder(
            CustomSkillAsset.class,
            CustomSkillAsset::new,
            Codec.STRING,
            (a, k) -> a.id = k,
            a -> a.id,
            (a, data) -> a.data = data,
            a -> a.data)
        .append(new KeyedCodec<>("Display", Display.CODEC, false),
                (a, s) -> a.display = s,
                a -> a.display)
        .add()
        .append(new KeyedCodec<>("Placement", Placement.CODEC, false),
                (a, s) -> a.placement = s,
                a -> a.placement)
        .add()
        .append(new KeyedCodec<>("Triggers", Codec.STRING_ARRAY, false),
                (a, s) -> a.triggers = s,
                a -> a.triggers)
        .metadata(EditorSchema.oneOf(TRIGGER_NAMES))
        .add()
        .append(new KeyedCodec<>("RequiresFeatures", Codec.STRING_ARRAY, false),
                (a, s) -> a.requiresFeatures = s,
                a -> a.requiresFeatures)
        .add()
        .append(new KeyedCodec<>("MaxLevel", Codec.INTEGER, false),
                (a, s) -> a.maxLevel = s,
                a -> a.maxLevel)
        .add()
        .build();

    @Override
    public String getId() { return id; }

    /**
     * Yields null both when Placement is absent and when Placement is present without a Category.
     */
    @Nullable public String getCategoryName() { return placement != null ? placement.category : null; }
    /**
     * Arrays.asList gives a fixed-size view backed by the triggers array, so ["A","B"] becomes a
     * two-element list sharing that array. An absent Triggers key gives an immutable empty list,
     * so callers never receive null.
     */
    @Nonnull public List<String> getTriggerNames() {
        return triggers != null ? Arrays.asList(triggers) : List.of();
    }
    @Nullable public String getDisplayName() {
        return display != null ? display.name : null;
    }

    /**
     * Convert to the runtime DTO.
     *
     * @param assetId the skill id supplied by the caller
     */
    @Nonnull
    public CustomSkill toCustomSkill(@Nonnull String assetId) {
        // Uses the assetId argument rather than the stored id. The argument order is name,
        // category, description, descriptionKey, parsed triggers, insertAfter, icon,
        // requiresFeatures and maxLevel, and it must match CustomSkill.of. Triggers always arrive
        // as a list, empty when absent, while requiresFeatures is passed as null when absent.
        return CustomSkill.of(
                assetId,
                display != null ? display.name : null,
                placement != null ? placement.category : null,
                display != null ? display.description : null,
                display != null ? display.descriptionKey : null,
                CustomSkill.parseTriggers(getTriggerNames(), assetId),
                placement != null ? placement.insertAfter : null,
                display != null ? display.icon : null,
                requiresFeatures != null ? Arrays.asList(requiresFeatures) : null,
                maxLevel);
    }

    /**
     * Holds the text and icon fields of the Display object. Each key is optional, and the outer
     * class reads the fields directly.
     */
    public static final class Display {
        /**
         * The explicit BiConsumer casts fix the setter lambdas' parameter types for the generic
         * append call.
         */
        public static final BuilderCodec<Display> CODEC = BuilderCodec.<Display>builder(Display.class, Display::new)
            .append(new KeyedCodec<>("Name", Codec.STRING, false),
                    (BiConsumer<Display, String>) (d, v) -> d.name = v, d -> d.name)
            .add()
            .append(new KeyedCodec<>("Description", Codec.STRING, false),
                    (BiConsumer<Display, String>) (d, v) -> d.description = v, d -> d.description)
            .add()
            .append(new KeyedCodec<>("DescriptionKey", Codec.STRING, false),
                    (BiConsumer<Display, String>) (d, v) -> d.descriptionKey = v, d -> d.descriptionKey)
            .add()
            .append(new KeyedCodec<>("Icon", Codec.STRING, false),
                    (BiConsumer<Display, String>) (d, v) -> d.icon = v, d -> d.icon)
            .add()
            .build();

        @Nullable protected String name;
        @Nullable protected String description;
        @Nullable protected String descriptionKey;
        @Nullable protected String icon;
    }

    /**
     * Holds the category and insertAfter values. The category is also exposed through
     * getCategoryName, while insertAfter only reaches CustomSkill.
     */
    public static final class Placement {
        public static final BuilderCodec<Placement> CODEC = BuilderCodec.<Placement>builder(Placement.class, Placement::new)
            .append(new KeyedCodec<>("Category", Codec.STRING, false),
                    (BiConsumer<Placement, String>) (p, v) -> p.category = v, p -> p.category)
            .add()
            .append(new KeyedCodec<>("InsertAfter", Codec.STRING, false),
                    (BiConsumer<Placement, String>) (p, v) -> p.insertAfter = v, p -> p.insertAfter)
            .add()
            .build();

        @Nullable protected String category;
        @Nullable protected String insertAfter;
    }
}
