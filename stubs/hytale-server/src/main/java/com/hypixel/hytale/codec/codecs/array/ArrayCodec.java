// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.codecs.array;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.IntFunction;

import org.bson.BsonArray;
import org.bson.BsonNull;
import org.bson.BsonValue;

/** A JSON array whose elements all go through one child codec. */
public class ArrayCodec<T> implements Codec<T[]> {

    private final Codec<T> childCodec;
    private final IntFunction<T[]> arrayFactory;

    public ArrayCodec(Codec<T> childCodec, IntFunction<T[]> arrayFactory) {
        this.childCodec = childCodec;
        this.arrayFactory = arrayFactory;
    }

    public Codec<T> getChildCodec() {
        return childCodec;
    }

    @Override
    public T[] decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isArray()) throw new IllegalArgumentException("expected an array, got " + value.getBsonType());
        BsonArray array = value.asArray();
        T[] out = arrayFactory.apply(array.size());
        for (int i = 0; i < out.length; i++) {
            try {
                out[i] = childCodec.decode(array.get(i), extraInfo);
            } catch (RuntimeException e) {
                throw new IllegalArgumentException("[" + i + "]: " + e.getMessage(), e);
            }
        }
        return out;
    }

    @Override
    public BsonValue encode(T[] value, ExtraInfo extraInfo) {
        if (value == null) return BsonNull.VALUE;
        BsonArray array = new BsonArray(new ArrayList<>(value.length));
        for (T element : value) {
            array.add(element == null ? BsonNull.VALUE : childCodec.encode(element, extraInfo));
        }
        return array;
    }

    @Override
    public T[] decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        if (reader.tryConsumeNull()) return null;
        reader.expect('[');
        List<T> items = new ArrayList<>();
        if (!reader.tryConsume(']')) {
            do {
                reader.consumeWhiteSpace();
                items.add(childCodec.decodeJson(reader, extraInfo));
            } while (reader.tryConsume(','));
            reader.expect(']');
        }
        return items.toArray(arrayFactory.apply(items.size()));
    }

    @Override
    public Schema toSchema(SchemaContext context) {
        return new Schema("array");
    }
}
