/*
 * Declares the achievement template asset type, whose JSON the AbstractRawJsonAsset base keeps raw
 * in a string-keyed asset map.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * An achievement template JSON asset, carried as raw JSON.
 */
public final class AchievementTemplateAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, AchievementTemplateAsset>> {

    /**
     * Built by the base class helper from this class and its constructor.
     */
    public static final AssetBuilderCodec<String, AchievementTemplateAsset> CODEC =
            rawCodec(AchievementTemplateAsset.class, AchievementTemplateAsset::new);
}
