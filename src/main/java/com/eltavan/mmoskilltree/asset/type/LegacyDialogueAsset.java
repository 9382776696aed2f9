/*
 * Decodes dialogue assets while keeping only the asset key as the id and the store's extra info.
 * Any Name in the JSON is read and dropped, and getId returns the stored key.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

/**
 * Permissive asset type for dialogue data. Only the asset key is kept; {@code Name} is
 * accepted and discarded.
 */
public final class LegacyDialogueAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, LegacyDialogueAsset>> {

    private String id;
    private AssetExtraInfo.Data data;

    /**
     * The Name getter returns id, so encoding writes the asset key under Name, and after a round
     * trip Name always equals the key whatever the source held.
     */
    public static final AssetBuilderCodec<String, LegacyDialogueAsset> CODEC = AssetBuilderCodec.<String, LegacyDialogueAsset>builder(
            LegacyDialogueAsset.class,
            LegacyDialogueAsset::new,
            Codec.STRING,
            (a, k) -> a.id = k,
            a -> a.id,
            (a, data) -> a.data = data,
            a -> a.data)
        .append(new KeyedCodec<>("Name", Codec.STRING, false),
                (a, name) -> { /* accept-and-discard */ },
                a -> a.id)
        .add()
        .build();

    @Override
    public String getId() {
        return id;
    }
}
