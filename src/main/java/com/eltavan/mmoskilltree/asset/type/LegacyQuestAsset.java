/*
 * Declares the quest asset type, with CODEC produced by the inherited rawCodec from this class and
 * its constructor. Every field and accessor is supplied by AbstractRawJsonAsset.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * Raw-JSON quest asset type.
 */
public final class LegacyQuestAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, LegacyQuestAsset>> {

    public static final AssetBuilderCodec<String, LegacyQuestAsset> CODEC =
            rawCodec(LegacyQuestAsset.class, LegacyQuestAsset::new);
}
