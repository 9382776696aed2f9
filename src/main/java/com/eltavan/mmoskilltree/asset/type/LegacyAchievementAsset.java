/*
 * Declares the achievement asset type by handing this class and its constructor to the inherited
 * rawCodec. It adds no fields or methods, so storage and lookup behaviour come from
 * AbstractRawJsonAsset.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * Raw-JSON achievement asset type.
 */
public final class LegacyAchievementAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, LegacyAchievementAsset>> {

    public static final AssetBuilderCodec<String, LegacyAchievementAsset> CODEC =
            rawCodec(LegacyAchievementAsset.class, LegacyAchievementAsset::new);
}
