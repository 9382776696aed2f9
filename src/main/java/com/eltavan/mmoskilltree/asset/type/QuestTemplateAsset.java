package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * A quest template asset, kept as raw JSON.
 */
public final class QuestTemplateAsset extends AbstractRawJsonAsset
				implements JsonAssetWithMap<String, DefaultAssetMap<String, QuestTemplateAsset>> {

	/**
	 * Raw-JSON asset codec.
	 */
	public static final AssetBuilderCodec<String, QuestTemplateAsset> CODEC = rawCodec(QuestTemplateAsset.class, QuestTemplateAsset::new);
}
