// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.assetstore.codec;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * A reference to an asset of another store: either its key, or the asset written inline. An
 * inline asset gets a key made from the containing asset's key and is loaded into its own store;
 * the reference decodes to that key.
 */
public class ContainedAssetCodec<K, T> implements Codec<K> {

    /** Whether inline assets may appear where this codec reads. */
    public enum Mode {
        /** Only keys; an inline asset is an error. */
        NONE,
        /** An inline asset gets a generated key from its container. */
        GENERATE_ID
    }

    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final Class<T> assetClass;
    private final AssetCodec<K, T> codec;
    private final Mode mode;

    public ContainedAssetCodec(Class<T> assetClass, AssetCodec<K, T> codec) {
        this(assetClass, codec, Mode.GENERATE_ID);
    }

    public ContainedAssetCodec(Class<T> assetClass, AssetCodec<K, T> codec, Mode mode) {
        this.assetClass = assetClass;
        this.codec = codec;
        this.mode = mode;
    }

    @Override
    public K decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isDocument()) return codec.getKeyCodec().decode(value, extraInfo);
        if (mode == Mode.NONE) {
            throw new IllegalArgumentException("an inline " + assetClass.getSimpleName() + " is not allowed here; name it by key");
        }
        String container = extraInfo instanceof AssetExtraInfo info && info.getKey() != null
                ? String.valueOf(info.getKey()) : assetClass.getSimpleName();
        String pack = extraInfo instanceof AssetExtraInfo info ? info.getPackName() : null;
        K key = codec.getKeyCodec().decode(new BsonString(container + "#" + COUNTER.incrementAndGet()), extraInfo);
        T asset = codec.decode(value, new AssetExtraInfo(pack, new AssetExtraInfo.Data(assetClass, key, null)));
        AssetStore<K, T, ?> store = AssetRegistry.getAssetStore(assetClass);
        if (store != null) store.loadAssets(pack, List.of(asset));
        return key;
    }

    @Override
    public BsonValue encode(K value, ExtraInfo extraInfo) {
        return codec.getKeyCodec().encode(value, extraInfo);
    }

    @Override
    public K decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        reader.consumeWhiteSpace();
        if (reader.peek() == '{') return decode(reader.readBsonValue(), extraInfo);
        return codec.getKeyCodec().decodeJson(reader, extraInfo);
    }

    @Override
    public Schema toSchema(SchemaContext context) {
        return Schema.anyOf(codec.getKeyCodec().toSchema(context), codec.toSchema(context));
    }
}
