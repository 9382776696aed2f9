// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetCodec;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.InheritCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.function.BiConsumer;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * A polymorphic asset codec: the {@code "Type"} key picks the registered subtype codec (a child
 * asset without a Type takes its parent's type), then the asset key and data are set on the result.
 */
public class AssetCodecMapCodec<K, T> extends CodecMapCodec<T> implements AssetCodec<K, T> {
    private final Codec<K> keyCodec;
    private final BiConsumer<T, K> keySetter;
    private final BiConsumer<T, AssetExtraInfo.Data> dataSetter;

    public AssetCodecMapCodec(Codec<K> keyCodec, BiConsumer<T, K> keySetter, BiConsumer<T, AssetExtraInfo.Data> dataSetter) {
        this.keyCodec = keyCodec;
        this.keySetter = keySetter;
        this.dataSetter = dataSetter;
    }

    @Override
    public Codec<K> getKeyCodec() {
        return keyCodec;
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        return decodeAndInherit(value.asDocument(), null, extraInfo);
    }

    @Override
    public T decodeJsonAsset(RawJsonReader reader, AssetExtraInfo extraInfo) throws IOException {
        return decodeAndInheritJsonAsset(reader, null, extraInfo);
    }

    @Override
    public T decodeAndInheritJsonAsset(RawJsonReader reader, T parent, AssetExtraInfo extraInfo) throws IOException {
        return decodeAndInherit(reader.readBsonValue().asDocument(), parent, extraInfo);
    }

    @SuppressWarnings("unchecked")
    private T decodeAndInherit(BsonDocument doc, T parent, ExtraInfo extraInfo) {
        if (!doc.containsKey("Type") && parent != null) {
            String parentType = getIdFor(parent.getClass());
            if (parentType != null) {
                doc = doc.clone();
                doc.put("Type", new BsonString(parentType));
            }
        }
        BsonValue type = doc.get("Type");
        if (type == null || !type.isString()) throw new IllegalArgumentException("missing 'Type' key");
        Codec<? extends T> codec = getCodecFor(type.asString().getValue());
        if (codec == null) throw new IllegalArgumentException("unknown Type '" + type.asString().getValue() + "'");
        T asset = parent != null && codec instanceof BuilderCodec<?> bc && bc.getType().isInstance(parent)
                ? ((InheritCodec<T>) codec).decodeAndInherit(doc, parent, extraInfo)
                : codec.decode(doc, extraInfo);
        if (asset != null && extraInfo instanceof AssetExtraInfo info && info.getData() != null) {
            keySetter.accept(asset, (K) info.getKey());
            dataSetter.accept(asset, info.getData());
        }
        return asset;
    }
}
