/*
 * Defines six asset types that share one generic base keeping only the asset key and the store's
 * extra info. codecFor builds the same minimal codec for each subtype from its class and
 * constructor. Each nested subclass binds T to itself, so its CODEC and DefaultAssetMap are typed
 * to that subtype. A Name value in the JSON is read and then dropped, and on encoding Name is
 * written from the key.
 */
package com.eltavan.mmoskilltree.asset.type;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.function.Supplier;

/**
 * Permissive {@code Currencies/Shops/ShopPools/ShopEntries/ShopTemplates/BountyBoards}
 * asset types, declared as nested subtypes of one class. Only the asset key is kept.
 */
public abstract class LegacyCommerceAsset<T extends LegacyCommerceAsset<T>>
        implements JsonAssetWithMap<String, DefaultAssetMap<String, T>> {

    /**
     * These are package-private rather than private because the codecFor lambdas reach them
     * through the type variable T, and a private field is not a member of T.
     */
    String id;
    AssetExtraInfo.Data data;

    @Override
    public String getId() {
        return id;
    }

    /**
     * The Name setter ignores its value, and the Name getter returns id, so an encoded asset
     * writes its key under Name. The self-bound T lets one method return a codec typed to each
     * subclass.
     */
    static <T extends LegacyCommerceAsset<T>> AssetBuilderCodec<String, T> codecFor(
            Class<T> cls, Supplier<T> ctor) {
        return AssetBuilderCodec.<String, T>builder(cls, ctor, Codec.STRING,
                (a, k) -> a.id = k,
                a -> a.id,
                (a, d) -> a.data = d,
                a -> a.data)
            .append(new KeyedCodec<>("Name", Codec.STRING, false),
                    (a, v) -> {},
                    a -> a.id)
            .add()
            .build();
    }

    /**
     * Each subclass only supplies its class and constructor to codecFor, so all six types decode
     * identically and differ only in which asset map they fill.
     */
    public static final class Currencies extends LegacyCommerceAsset<Currencies> {
        public static final AssetBuilderCodec<String, Currencies> CODEC =
                codecFor(Currencies.class, Currencies::new);
    }

    public static final class Shops extends LegacyCommerceAsset<Shops> {
        public static final AssetBuilderCodec<String, Shops> CODEC =
                codecFor(Shops.class, Shops::new);
    }

    public static final class ShopPools extends LegacyCommerceAsset<ShopPools> {
        public static final AssetBuilderCodec<String, ShopPools> CODEC =
                codecFor(ShopPools.class, ShopPools::new);
    }

    public static final class ShopEntries extends LegacyCommerceAsset<ShopEntries> {
        public static final AssetBuilderCodec<String, ShopEntries> CODEC =
                codecFor(ShopEntries.class, ShopEntries::new);
    }

    public static final class ShopTemplates extends LegacyCommerceAsset<ShopTemplates> {
        public static final AssetBuilderCodec<String, ShopTemplates> CODEC =
                codecFor(ShopTemplates.class, ShopTemplates::new);
    }

    public static final class BountyBoards extends LegacyCommerceAsset<BountyBoards> {
        public static final AssetBuilderCodec<String, BountyBoards> CODEC =
                codecFor(BountyBoards.class, BountyBoards::new);
    }
}
