package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * A UI palette theme asset, kept as raw JSON.
 */
public final class UIThemeAsset extends AbstractRawJsonAsset
				implements JsonAssetWithMap<String, DefaultAssetMap<String, UIThemeAsset>> {

	/**
	 * Raw-JSON asset codec.
	 */
	public static final AssetBuilderCodec<String, UIThemeAsset> CODEC = rawCodec(UIThemeAsset.class, UIThemeAsset::new);
}
