// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.NumberSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.schema.config.StringSchema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import org.bson.BsonBoolean;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Turns a value of type {@code T} into BSON and back, and reads it from JSON text.
 */
public interface Codec<T> {

    Codec<String> STRING = new SimpleCodec<>("string",
            v -> v.asString().getValue(), BsonString::new, RawJsonReader::readString, StringSchema::new);

    Codec<Boolean> BOOLEAN = new SimpleCodec<>("boolean",
            v -> v.asBoolean().getValue(), BsonBoolean::valueOf, RawJsonReader::readBooleanValue,
            () -> new Schema("boolean"));

    Codec<Integer> INTEGER = new SimpleCodec<>("integer",
            v -> SimpleCodec.wholeNumber(v, Integer.MIN_VALUE, Integer.MAX_VALUE).intValue(), BsonInt32::new,
            RawJsonReader::readIntValue, () -> new Schema("integer"));

    Codec<Long> LONG = new SimpleCodec<>("long",
            v -> SimpleCodec.wholeNumber(v, Long.MIN_VALUE, Long.MAX_VALUE), BsonInt64::new,
            RawJsonReader::readLongValue, () -> new Schema("integer"));

    Codec<Double> DOUBLE = new SimpleCodec<>("double",
            v -> v.asNumber().doubleValue(), BsonDouble::new, RawJsonReader::readDoubleValue, NumberSchema::new);

    Codec<Float> FLOAT = new SimpleCodec<>("float",
            v -> (float) v.asNumber().doubleValue(), f -> new BsonDouble(f), r -> (float) r.readDoubleValue(),
            NumberSchema::new);

    Codec<String[]> STRING_ARRAY = new ArrayCodec<>(STRING, String[]::new);

    T decode(BsonValue value, ExtraInfo extraInfo);

    BsonValue encode(T value, ExtraInfo extraInfo);

    /** Reads the next JSON value; by default as BSON, then through {@link #decode}. A JSON null gives null. */
    default T decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        BsonValue value = reader.readBsonValue();
        return value.isNull() ? null : decode(value, extraInfo);
    }

    /** The schema for the editor; an untyped one unless the codec says more. */
    default Schema toSchema(SchemaContext context) {
        return new Schema();
    }
}
