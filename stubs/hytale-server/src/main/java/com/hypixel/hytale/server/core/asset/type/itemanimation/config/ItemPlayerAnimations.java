// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.asset.type.itemanimation.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.protocol.ItemAnimation;
import com.hypixel.hytale.server.core.asset.BuiltinAssetStores;
import com.hypixel.hytale.server.core.asset.IndexedAssetMap;

import java.util.LinkedHashMap;
import java.util.Map;

/** A set of player animations for holding an item, by clip key (e.g. "SwingLeft"). */
public class ItemPlayerAnimations implements JsonAssetWithMap<String, IndexedAssetMap<String, ItemPlayerAnimations>> {

    private static final BuilderCodec<ItemAnimation> ANIMATION_CODEC = BuilderCodec.builder(ItemAnimation.class, ItemAnimation::new)
            .append(new KeyedCodec<>("ThirdPerson", Codec.STRING), (a, v) -> a.thirdPerson = v, a -> a.thirdPerson).add()
            .append(new KeyedCodec<>("ThirdPersonMoving", Codec.STRING), (a, v) -> a.thirdPersonMoving = v,
                    a -> a.thirdPersonMoving).add()
            .append(new KeyedCodec<>("ThirdPersonFace", Codec.STRING), (a, v) -> a.thirdPersonFace = v,
                    a -> a.thirdPersonFace).add()
            .append(new KeyedCodec<>("FirstPerson", Codec.STRING), (a, v) -> a.firstPerson = v, a -> a.firstPerson).add()
            .build();

    public static final AssetBuilderCodec<String, ItemPlayerAnimations> CODEC = AssetBuilderCodec.builder(
                    ItemPlayerAnimations.class, ItemPlayerAnimations::new, Codec.STRING,
                    (a, k) -> a.id = k, a -> a.id, (a, d) -> a.data = d, a -> a.data)
            .appendInherited(new KeyedCodec<>("Animations", new MapCodec<>(ANIMATION_CODEC, LinkedHashMap::new)),
                    (a, v) -> a.animations = v, a -> a.animations, (a, p) -> a.animations = p.animations).add()
            .build();

    private static final AssetStore<String, ItemPlayerAnimations, IndexedAssetMap<String, ItemPlayerAnimations>> STORE =
            BuiltinAssetStores.register(ItemPlayerAnimations.class, "Item/Animations", CODEC);

    private String id;
    private AssetExtraInfo.Data data;
    private Map<String, ItemAnimation> animations = Map.of();

    protected ItemPlayerAnimations() {
    }

    public static AssetStore<String, ItemPlayerAnimations, IndexedAssetMap<String, ItemPlayerAnimations>> getAssetStore() {
        return STORE;
    }

    public static IndexedAssetMap<String, ItemPlayerAnimations> getAssetMap() {
        return STORE.getAssetMap();
    }

    @Override
    public String getId() {
        return id;
    }

    /** The clips by key. */
    public Map<String, ItemAnimation> getAnimations() {
        return animations;
    }
}
