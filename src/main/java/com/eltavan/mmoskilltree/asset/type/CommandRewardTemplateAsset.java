package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * MMOSkillTree: CommandRewardTemplate. A raw-JSON pass-through asset keyed by reward id; it
 * carries no static shape (the codec has no fields). Codec shared via
 * {@link AbstractRawJsonAsset#rawCodec}.
 */
public final class CommandRewardTemplateAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, CommandRewardTemplateAsset>> {

        /**
         * Same shared rawCodec as CommandRewardAsset but kept as its own asset type and map, so
         * templates and rewards never share a key space.
         */
        public static final AssetBuilderCodec<String, CommandRewardTemplateAsset> CODEC =
                rawCodec(CommandRewardTemplateAsset.class, CommandRewardTemplateAsset::new);
}
