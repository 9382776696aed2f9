/*
 * Declares the action requirement asset type, whose JSON the AbstractRawJsonAsset base keeps raw
 * in a string-keyed asset map.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * A named action requirement, as a data-defined asset carried as raw JSON.
 */
public final class ActionRequirementAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, ActionRequirementAsset>> {

    /**
     * Built by the base class helper from this class and its constructor.
     */
    public static final AssetBuilderCodec<String, ActionRequirementAsset> CODEC =
            rawCodec(ActionRequirementAsset.class, ActionRequirementAsset::new);
}
