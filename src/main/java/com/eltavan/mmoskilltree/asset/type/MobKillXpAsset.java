/*
 * Registers mob-kill XP as an asset type whose content stays raw JSON, with CODEC built by the
 * inherited rawCodec helper from this class and its constructor.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * Mob-kill XP data, kept as raw JSON.
 */
public final class MobKillXpAsset extends AbstractRawJsonAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, MobKillXpAsset>> {

    public static final AssetBuilderCodec<String, MobKillXpAsset> CODEC = rawCodec(MobKillXpAsset.class, MobKillXpAsset::new);
}
