/*
 * Describes one generated mastery family loaded from a JSON asset. CODEC decodes a lower-cased id
 * and five optional fields (Enabled, Base, IdPattern, ForEach, Child), each registered with
 * appendInherited so an inheriting asset can copy the value from its parent. All fields stay
 * nullable so an unauthored value can be told apart from an authored one. The accessors turn those
 * nulls into usable defaults: enabled when absent, a trimmed lower-case base or null, an empty
 * axis array, and a child only when it is a JSON object.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.eltavan.common.asset.EditorSchema;
import com.eltavan.common.codec.JsonTreeCodec;
import com.eltavan.common.progress.asset.GeneratorAxisAsset;
import com.eltavan.common.progress.asset.GeneratorSpec;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A parameterized mastery family: a base track plus a pattern that mints one child track per combination of its
 * axes, each deriving from the base.
 */
public final class MasteryGeneratorAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, MasteryGeneratorAsset>>,
        GeneratorSpec {

    /**
     * Lower-cased by the codec's id setter, so lookups by this id must use the lower-case form; a
     * null id stays null.
     */
    private String id;
    private AssetExtraInfo.Data data;

    /**
     * Boxed so an unauthored value (null) can be told apart from an authored false; isEnabled
     * resolves the difference.
     */
    @Nullable
    private Boolean enabled;

    /**
     * Kept exactly as authored; getBase does the trimming and lower-casing on each read.
     */
    @Nullable
    private String base;

    @Nullable
    private String idPattern;

    @Nullable
    private GeneratorAxisAsset[] forEach;

    /**
     * Held as a generic JSON tree rather than a typed track, so any track body with placeholders
     * survives decoding unchanged.
     */
    @Nullable
    private JsonElement child;

    public static final AssetBuilderCodec<String, MasteryGeneratorAsset> CODEC =
            AssetBuilderCodec.builder(MasteryGeneratorAsset.class, MasteryGeneratorAsset::new,
                            Codec.STRING,
                            (a, id) -> a.id = id == null ? null : id.toLowerCase(Locale.ROOT),
                            a -> a.id,
                            (a, data) -> a.data = data,
                            a -> a.data)
                    .appendInherited(
                            new KeyedCodec<>("Enabled", Codec.BOOLEAN, false),
                            (a, v) -> a.enabled = v, a -> a.enabled, (a, p) -> a.enabled = p.enabled)
                    .metadata(EditorSchema.defaultValue(true))
                    .documentation("Whether this generator runs at all; unauthored means true. Set false to stop "
                            + "a whole family appearing without deleting the file.")
                    .add()
                    .appendInherited(
                            new KeyedCodec<>("Base", Codec.STRING, false),
                            (a, v) -> a.base = v, a -> a.base, (a, p) -> a.base = p.base)
                    .documentation("The mastery track id every child inherits from. Author it as a track file "
                            + "with Abstract set, carrying everything the family shares.")
                    .add()
                    .appendInherited(
                            new KeyedCodec<>("IdPattern", Codec.STRING, false),
                            (a, v) -> a.idPattern = v, a -> a.idPattern, (a, p) -> a.idPattern = p.idPattern)
                    .documentation("How each child's id is spelled, with {token} placeholders. Include enough "
                            + "tokens to keep every combination distinct, or two children collide and only one "
                            + "survives.")
                    .add()
                    .appendInherited(
                            new KeyedCodec<>("ForEach", new ArrayCodec<>(GeneratorAxisAsset.CODEC,
                                    GeneratorAxisAsset[]::new), false),
                            (a, v) -> a.forEach = v, a -> a.forEach, (a, p) -> a.forEach = p.forEach)
                    .documentation("The axes to walk. Several axes multiply, so keep the count small and bind "
                            + "related values on one row instead of adding an axis for each.")
                    .add()
                    .appendInherited(
                            new KeyedCodec<>("Child", JsonTreeCodec.object(), false),
                            (a, v) -> a.child = v, a -> a.child, (a, p) -> a.child = p.child)
                    .documentation("The track body to write for each combination: a partial track file, in the "
                            + "same shape as a hand-written one, with {token} placeholders wherever the values "
                            + "differ.")
                    .add()
                    .build();

    @Override
    public String getId() {
        return id;
    }

    /**
     * Non-null form of the id: an empty string when no id was set, so callers can use it without a
     * null check.
     */
    @Nonnull
    public String generatorId() {
        return id == null ? "" : id;
    }

    /**
     * Null means Enabled was never authored, which counts as enabled and matches the editor
     * default of true; only an explicit false turns the generator off.
     */
    public boolean isEnabled() {
        return enabled == null || enabled;
    }

    /**
     * Normalizes the base track id, so "  Mining_Base " becomes "mining_base", the same lower-case
     * form this codec gives ids. Null, "" or all-whitespace values all return null.
     */
    @Nullable
    public String getBase() {
        return base == null || base.isBlank() ? null : base.trim().toLowerCase(Locale.ROOT);
    }

    @Nullable
    public String getIdPattern() {
        // Returned exactly as authored, with no trimming or case change, unlike getBase.
        return idPattern;
    }

    @Nonnull
    public GeneratorAxisAsset[] axesOrEmpty() {
        return forEach == null ? new GeneratorAxisAsset[0] : forEach;
    }

    @Nullable
    public JsonObject getChild() {
        // Child was decoded as any JSON element, so an array or primitive authored under Child
        // gives null here, the same as leaving Child out.
        return child == null || !child.isJsonObject() ? null : child.getAsJsonObject();
    }
}
