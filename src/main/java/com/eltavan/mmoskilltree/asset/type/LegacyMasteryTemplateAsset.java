/*
 * Provides the mastery template asset type by building CODEC with AbstractRawJsonAsset.rawCodec
 * from this class and its constructor. It declares no other members, so decoding, stored data and
 * getId behaviour all come from the base class.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * Raw-JSON mastery template asset type.
 */
public final class LegacyMasteryTemplateAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, LegacyMasteryTemplateAsset>> {

    public static final AssetBuilderCodec<String, LegacyMasteryTemplateAsset> CODEC =
            rawCodec(LegacyMasteryTemplateAsset.class, LegacyMasteryTemplateAsset::new);
}
