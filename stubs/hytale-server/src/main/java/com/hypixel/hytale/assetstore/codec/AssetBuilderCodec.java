// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * A {@link BuilderCodec} for assets: besides its fields, a decoded asset gets its key and its
 * {@link AssetExtraInfo.Data} from the {@link AssetExtraInfo} of the decode.
 */
public class AssetBuilderCodec<K, T extends JsonAsset<K>> extends BuilderCodec<T> implements AssetCodec<K, T> {

    private final Codec<K> keyCodec;
    private final BiConsumer<T, K> keySetter;
    private final BiConsumer<T, AssetExtraInfo.Data> dataSetter;

    protected AssetBuilderCodec(Builder<K, T> builder) {
        super(builder);
        this.keyCodec = builder.keyCodec;
        this.keySetter = builder.keySetter;
        this.dataSetter = builder.dataSetter;
    }

    public static <K, T extends JsonAsset<K>> Builder<K, T> builder(
            Class<T> type, Supplier<T> supplier, Codec<K> keyCodec,
            BiConsumer<T, K> keySetter, Function<T, K> keyGetter,
            BiConsumer<T, AssetExtraInfo.Data> dataSetter, Function<T, AssetExtraInfo.Data> dataGetter) {
        return new Builder<>(type, supplier, keyCodec, keySetter, dataSetter);
    }

    @Override
    public Codec<K> getKeyCodec() {
        return keyCodec;
    }

    @Override
    public T decodeJsonAsset(RawJsonReader reader, AssetExtraInfo extraInfo) throws IOException {
        return decodeAndInheritJson(reader, null, extraInfo);
    }

    @Override
    public T decodeAndInheritJsonAsset(RawJsonReader reader, T parent, AssetExtraInfo extraInfo) throws IOException {
        return decodeAndInheritJson(reader, parent, extraInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected T newInstance(T parent, ExtraInfo extraInfo) {
        T asset = super.newInstance(parent, extraInfo);
        if (extraInfo instanceof AssetExtraInfo info && info.getData() != null) {
            keySetter.accept(asset, (K) info.getKey());
            dataSetter.accept(asset, info.getData());
        }
        return asset;
    }

    /** Builder of an {@link AssetBuilderCodec}. */
    public static class Builder<K, T extends JsonAsset<K>> extends BuilderCodec.BuilderBase<T, Builder<K, T>> {
        private final Codec<K> keyCodec;
        private final BiConsumer<T, K> keySetter;
        private final BiConsumer<T, AssetExtraInfo.Data> dataSetter;

        protected Builder(Class<T> type, Supplier<T> supplier, Codec<K> keyCodec, BiConsumer<T, K> keySetter,
                          BiConsumer<T, AssetExtraInfo.Data> dataSetter) {
            super(type, supplier, null);
            this.keyCodec = keyCodec;
            this.keySetter = keySetter;
            this.dataSetter = dataSetter;
        }

        public AssetBuilderCodec<K, T> build() {
            return new AssetBuilderCodec<>(this);
        }
    }
}
