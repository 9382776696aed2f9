/*
 * Decodes a pack's control record: the id comes from the asset key, and each of twelve string
 * fields holds the merge mode for one content type. Editor metadata offers "add" or "replace" for
 * each field and shows "add" as the default. getMode is the single lookup. It maps a content-type
 * key to its field and folds missing, blank or unknown entries into "add", so callers always get a
 * non-null, non-blank mode string.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.schema.metadata.Metadata;
import com.eltavan.common.asset.EditorSchema;

/**
 * A pack's control record: declares, per mergeable content asset type, how this pack's content of that type
 * combines with the content already loaded for that type. An absent or blank field means {@code "add"} (union);
 * {@code "replace"} drops the built-in default layer for that type.
 */
public final class PackControlAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, PackControlAsset>> {

    /**
     * Set verbatim from the asset key, unlike the lower-cased ids of the other asset types in this
     * package.
     */
    private String id;
    private AssetExtraInfo.Data data;

    /**
     * Each mode field holds the text exactly as authored, with no trimming or case change; null
     * means the key was absent.
     */
    private String quests;
    private String questtemplates;
    private String achievements;
    private String achievementtemplates;
    private String xpmaps;
    private String mobkillxp;
    private String itemrequirements;
    private String actionrequirements;
    private String boosttemplates;
    private String commandrewards;
    private String commandrewardtemplates;
    private String uithemes;

    /**
     * Shared editor metadata attached to every mode key: the allowed values with their
     * descriptions, and "add" as the shown default.
     */
    private static final Metadata MODE_VALUES = EditorSchema.oneOfDocumented(new String[]{
            "add", "Union with the content already loaded for this type",
            "replace", "Drop the built-in default layer for this type"});
    private static final Metadata MODE_DEFAULT = EditorSchema.defaultValue("add");

    /**
     * The decode setter for Name discards its value, and the encode getter emits the asset id. The
     * id therefore always comes from the asset key, never from the Name field.
     */
    public static final AssetBuilderCodec<String, PackControlAsset> CODEC =
            AssetBuilderCodec.builder(PackControlAsset.class, PackControlAsset::new,
                            Codec.STRING,
                            (a, id) -> a.id = id,
                            a -> a.id,
                            (a, data) -> a.data = data,
                            a -> a.data)
                    .append(new KeyedCodec<>("Name", Codec.STRING, false), (a, i) -> {}, a -> a.id).add()
                    .append(new KeyedCodec<>("Quests", Codec.STRING, false), (a, i) -> a.quests = i, a -> a.quests).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("QuestTemplates", Codec.STRING, false), (a, i) -> a.questtemplates = i, a -> a.questtemplates).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("Achievements", Codec.STRING, false), (a, i) -> a.achievements = i, a -> a.achievements).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("AchievementTemplates", Codec.STRING, false), (a, i) -> a.achievementtemplates = i, a -> a.achievementtemplates).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("XpMaps", Codec.STRING, false), (a, i) -> a.xpmaps = i, a -> a.xpmaps).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("MobKillXp", Codec.STRING, false), (a, i) -> a.mobkillxp = i, a -> a.mobkillxp).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("ItemRequirements", Codec.STRING, false), (a, i) -> a.itemrequirements = i, a -> a.itemrequirements).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("ActionRequirements", Codec.STRING, false), (a, i) -> a.actionrequirements = i, a -> a.actionrequirements).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("BoostTemplates", Codec.STRING, false), (a, i) -> a.boosttemplates = i, a -> a.boosttemplates).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("CommandRewards", Codec.STRING, false), (a, i) -> a.commandrewards = i, a -> a.commandrewards).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("CommandRewardTemplates", Codec.STRING, false), (a, i) -> a.commandrewardtemplates = i, a -> a.commandrewardtemplates).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .append(new KeyedCodec<>("UIThemes", Codec.STRING, false), (a, i) -> a.uithemes = i, a -> a.uithemes).metadata(MODE_VALUES).metadata(MODE_DEFAULT).add()
                    .build();

    @Override
    public String getId() {
        return id;
    }

    /**
     * The declared mode for a content-asset type key ("quests", "questtemplate", ...), or "add" when the pack
     * didn't author that field, left it blank, or the key is unknown.
     */
    public String getMode(String typeKey) {
        // Keys are matched exactly and case-sensitively. Several are singular while their fields
        // are plural: "questtemplate" reads questtemplates and "uitheme" reads uithemes, so
        // passing "questtemplates" falls through to the default.
        String value = switch (typeKey) {
            case "quests" -> quests;
            case "questtemplate" -> questtemplates;
            case "achievements" -> achievements;
            case "achievementtemplate" -> achievementtemplates;
            case "xpmaps" -> xpmaps;
            case "mobkillxp" -> mobkillxp;
            case "itemrequirements" -> itemrequirements;
            case "actionrequirements" -> actionrequirements;
            case "boosttemplates" -> boosttemplates;
            case "commandrewards" -> commandrewards;
            case "commandrewardtemplate" -> commandrewardtemplates;
            case "uitheme" -> uithemes;
            default -> null;
        };
        // Worked cases: quests = "replace" returns "replace"; quests = "  " or never authored
        // returns "add"; an unknown key such as "foo" also returns "add". Non-blank values come
        // back untrimmed and unchecked, so "Replace " is returned as is.
        return value == null || value.isBlank() ? "add" : value;
    }
}
