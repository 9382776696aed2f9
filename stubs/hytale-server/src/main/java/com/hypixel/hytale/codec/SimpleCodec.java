// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.bson.BsonValue;

/** The codec behind each scalar constant of {@link Codec}. */
final class SimpleCodec<T> implements Codec<T> {

    interface JsonRead<T> {
        T read(RawJsonReader reader) throws IOException;
    }

    private final String name;
    private final Function<BsonValue, T> decoder;
    private final Function<T, BsonValue> encoder;
    private final JsonRead<T> jsonReader;
    private final Supplier<Schema> schema;

    SimpleCodec(String name, Function<BsonValue, T> decoder, Function<T, BsonValue> encoder,
                JsonRead<T> jsonReader, Supplier<Schema> schema) {
        this.name = name;
        this.decoder = decoder;
        this.encoder = encoder;
        this.jsonReader = jsonReader;
        this.schema = schema;
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        try {
            return decoder.apply(value);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("expected a " + name + ", got " + value.getBsonType(), e);
        }
    }

    @Override
    public BsonValue encode(T value, ExtraInfo extraInfo) {
        return value == null ? org.bson.BsonNull.VALUE : encoder.apply(value);
    }

    @Override
    public T decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        if (reader.tryConsumeNull()) return null;
        return jsonReader.read(reader);
    }

    @Override
    public Schema toSchema(SchemaContext context) {
        return schema.get();
    }

    static Long wholeNumber(BsonValue v, long min, long max) {
        if (v.isInt32() || v.isInt64()) {
            long l = v.asNumber().longValue();
            if (l < min || l > max) throw new IllegalArgumentException("out of range: " + l);
            return l;
        }
        double d = v.asNumber().doubleValue();
        if (d != Math.rint(d) || d < min || d > max) throw new IllegalArgumentException("not a whole number in range: " + d);
        return (long) d;
    }
}
