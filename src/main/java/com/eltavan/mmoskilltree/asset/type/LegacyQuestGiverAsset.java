/*
 * Decodes QuestGiver assets while keeping only the asset key as the id and the store's extra info.
 * No other data survives decoding, and getId simply returns the key.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

/**
 * Permissive asset type for {@code QuestGiver} data. Only the asset key is kept;
 * {@code Name} is accepted and discarded.
 */
public final class LegacyQuestGiverAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, LegacyQuestGiverAsset>> {

    private String id;
    private AssetExtraInfo.Data data;

    /**
     * The Name setter ignores its value, while the Name getter returns id. As a result, encoding
     * writes the asset key under Name, and after a round trip Name always equals the key whatever
     * the source held.
     */
    public static final AssetBuilderCodec<String, LegacyQuestGiverAsset> CODEC = AssetBuilderCodec.<String, LegacyQuestGiverAsset>builder(
            LegacyQuestGiverAsset.class,
            LegacyQuestGiverAsset::new,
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
