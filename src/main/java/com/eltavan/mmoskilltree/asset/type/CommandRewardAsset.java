package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * MMOSkillTree: CommandReward. A raw-JSON pass-through asset keyed by reward id; it carries no
 * static shape (the codec has no fields). Codec shared via {@link AbstractRawJsonAsset#rawCodec}.
 */
public final class CommandRewardAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, CommandRewardAsset>> {

        /**
         * The codec comes from the shared rawCodec helper; this class adds no fields of its own.
         */
        public static final AssetBuilderCodec<String, CommandRewardAsset> CODEC =
                rawCodec(CommandRewardAsset.class, CommandRewardAsset::new);
}
