/*
 * Holds optional numeric bounds for one parameter plus an optional param-key flag. A clamp is
 * either decoded by CODEC, with a lower-cased id and every field inheritable from a parent asset,
 * or built directly through the of factories. Every bound is a nullable Double, so null can mean
 * "not set here"; mergedOver relies on this to layer one clamp over another field by field. The
 * plain getters return the raw nullables, and only isParamKey applies a default, treating an unset
 * flag as true.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.eltavan.common.asset.EditorSchema;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reusable bounds for one parameter: absolute min/max and min/max total percent.
 */
public final class ParamClampAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, ParamClampAsset>> {

    /**
     * Lower-cased on both paths that set it, the codec and of, so ids from either source compare
     * equal whatever their authored case.
     */
    private String id;
    private AssetExtraInfo.Data data;

    /**
     * Null means the bound is not authored here and may be supplied by a base clamp in mergedOver;
     * 0.0 is a real bound, not absence.
     */
    @Nullable private Double min;
    @Nullable private Double max;
    @Nullable private Double minTotalPercent;
    @Nullable private Double maxTotalPercent;

    /**
     * Whether this param is the designated parameter key; unauthored means true.
     */
    @Nullable private Boolean isParamKey;

    /**
     * Every key follows the same pattern: a decode setter, an encode getter, and a third lambda
     * copying the parent's value. Only IsParamKey carries editor metadata, which shows true as its
     * default.
     */
    public static final AssetBuilderCodec<String, ParamClampAsset> CODEC =
            AssetBuilderCodec.builder(ParamClampAsset.class, ParamClampAsset::new,
                            Codec.STRING,
                            (a, id) -> a.id = id == null ? null : id.toLowerCase(Locale.ROOT),
                            a -> a.id,
                            (a, data) -> a.data = data,
                            a -> a.data)
                    .appendInherited(
                            new KeyedCodec<>("Min", Codec.DOUBLE, false),
                            (a, v) -> a.min = v, a -> a.min, (a, p) -> a.min = p.min)
                    .add()
                    .appendInherited(
                            new KeyedCodec<>("Max", Codec.DOUBLE, false),
                            (a, v) -> a.max = v, a -> a.max, (a, p) -> a.max = p.max)
                    .add()
                    .appendInherited(
                            new KeyedCodec<>("MinTotalPercent", Codec.DOUBLE, false),
                            (a, v) -> a.minTotalPercent = v, a -> a.minTotalPercent, (a, p) -> a.minTotalPercent = p.minTotalPercent)
                    .add()
                    .appendInherited(
                            new KeyedCodec<>("MaxTotalPercent", Codec.DOUBLE, false),
                            (a, v) -> a.maxTotalPercent = v, a -> a.maxTotalPercent, (a, p) -> a.maxTotalPercent = p.maxTotalPercent)
                    .add()
                    .appendInherited(
                            new KeyedCodec<>("IsParamKey", Codec.BOOLEAN, false),
                            (a, v) -> a.isParamKey = v, a -> a.isParamKey, (a, p) -> a.isParamKey = p.isParamKey)
                    .metadata(EditorSchema.defaultValue(true))
                    .add()
                    .build();

    /** Builds a clamp with no authored param-key designation. */
    @Nonnull
    public static ParamClampAsset of(@Nonnull String id, @Nullable Double min, @Nullable Double max,
                                     @Nullable Double minTotalPercent, @Nullable Double maxTotalPercent) {
        // Passing null for the flag means isParamKey() reports true for this clamp, unless it is
        // merged over a base that sets the flag.
        return of(id, min, max, minTotalPercent, maxTotalPercent, null);
    }

    @Nonnull
    public static ParamClampAsset of(@Nonnull String id, @Nullable Double min, @Nullable Double max,
                                     @Nullable Double minTotalPercent, @Nullable Double maxTotalPercent,
                                     @Nullable Boolean isParamKey) {
        // A null id stays null instead of throwing, and data is left null on clamps built here.
        ParamClampAsset a = new ParamClampAsset();
        a.id = id == null ? null : id.toLowerCase(Locale.ROOT);
        a.min = min;
        a.max = max;
        a.minTotalPercent = minTotalPercent;
        a.maxTotalPercent = maxTotalPercent;
        a.isParamKey = isParamKey;
        return a;
    }

    /**
     * This clamp with {@code this} as an override: each value this clamp authors (non-null) wins,
     * each it leaves null is taken from the base. Returns {@code this} when there is no base.
     */
    @Nonnull
    public ParamClampAsset mergedOver(@Nullable ParamClampAsset base) {
        // With no base, the same instance comes back rather than a copy.
        if (base == null) return this;
        // Worked case: an override with min = 5 and max = null over a base with min = 0 and max =
        // 100 gives min 5 and max 100. The result is a new instance that keeps this clamp's id.
        // The flag stays null only if both sides leave it null, and then isParamKey() reports
        // true.
        return of(id,
                min != null ? min : base.min,
                max != null ? max : base.max,
                minTotalPercent != null ? minTotalPercent : base.minTotalPercent,
                maxTotalPercent != null ? maxTotalPercent : base.maxTotalPercent,
                isParamKey != null ? isParamKey : base.isParamKey);
    }

    @Override
    public String getId() {
        return id;
    }

    @Nullable
    public Double getMin() {
        return min;
    }

    @Nullable
    public Double getMax() {
        return max;
    }

    @Nullable
    public Double getMinTotalPercent() {
        return minTotalPercent;
    }

    @Nullable
    public Double getMaxTotalPercent() {
        return maxTotalPercent;
    }

    /** Raw authored designation; null when unauthored. */
    @Nullable
    public Boolean getIsParamKey() {
        return isParamKey;
    }

    /** True unless the designation is explicitly set to false. */
    public boolean isParamKey() {
        return isParamKey == null || isParamKey;
    }
}
