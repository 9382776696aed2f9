/*
 * Builds the class template asset type's codec with AbstractRawJsonAsset.rawCodec from this class
 * and its constructor. CODEC is the only member, so everything the asset holds and exposes is
 * defined by that base class.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.eltavan.common.asset.AbstractRawJsonAsset;

/**
 * Raw-JSON class template asset type.
 */
public final class LegacyClassTemplateAsset extends AbstractRawJsonAsset
        implements JsonAssetWithMap<String, DefaultAssetMap<String, LegacyClassTemplateAsset>> {

    public static final AssetBuilderCodec<String, LegacyClassTemplateAsset> CODEC =
            rawCodec(LegacyClassTemplateAsset.class, LegacyClassTemplateAsset::new);
}
