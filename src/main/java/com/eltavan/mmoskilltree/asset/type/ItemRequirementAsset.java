/*
 * Registers the item requirement asset type, whose decoding comes entirely from
 * AbstractRawJsonAsset.rawCodec given this class and its constructor. The class declares nothing
 * but CODEC, so all state and accessors live in that base class.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * Raw-JSON item requirement asset type.
 */
public final class ItemRequirementAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, ItemRequirementAsset>> {

    public static final AssetBuilderCodec<String, ItemRequirementAsset> CODEC =
            rawCodec(ItemRequirementAsset.class, ItemRequirementAsset::new);
}
