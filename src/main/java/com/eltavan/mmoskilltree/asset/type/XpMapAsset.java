package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * {@code XpMap} asset family, kept as raw JSON and built through the shared raw codec.
 */
public final class XpMapAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, XpMapAsset>> {

    /**
     * The codec is the only way this asset family is built; the asset map is keyed by the asset's
     * string id.
     */
    public static final AssetBuilderCodec<String, XpMapAsset> CODEC =
            rawCodec(XpMapAsset.class, XpMapAsset::new);
}
