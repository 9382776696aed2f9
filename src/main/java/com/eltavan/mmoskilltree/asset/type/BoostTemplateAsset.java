/*
 * Declares an asset type whose JSON body is kept unparsed through AbstractRawJsonAsset. Its codec
 * comes from the inherited rawCodec helper, given the class and a constructor.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * Boost template data, kept as raw JSON.
 */
public final class BoostTemplateAsset extends AbstractRawJsonAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, BoostTemplateAsset>> {

    /**
     * The constructor reference lets the codec make a fresh instance for each loaded file.
     */
    public static final AssetBuilderCodec<String, BoostTemplateAsset> CODEC = rawCodec(BoostTemplateAsset.class, BoostTemplateAsset::new);
}
