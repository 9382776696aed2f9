// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.codecs.map;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.Map;
import java.util.function.Supplier;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

/** A JSON object read as a string-keyed map, each value through one child codec. */
public class MapCodec<V, M extends Map<String, V>> implements Codec<Map<String, V>> {

    private final Codec<V> valueCodec;
    private final Supplier<M> mapFactory;

    public MapCodec(Codec<V> valueCodec, Supplier<M> mapFactory) {
        this.valueCodec = valueCodec;
        this.mapFactory = mapFactory;
    }

    @Override
    public Map<String, V> decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        if (!value.isDocument()) throw new IllegalArgumentException("expected an object, got " + value.getBsonType());
        M out = mapFactory.get();
        for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
            try {
                out.put(e.getKey(), valueCodec.decode(e.getValue(), extraInfo));
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException(e.getKey() + ": " + ex.getMessage(), ex);
            }
        }
        return out;
    }

    @Override
    public BsonValue encode(Map<String, V> value, ExtraInfo extraInfo) {
        if (value == null) return BsonNull.VALUE;
        BsonDocument doc = new BsonDocument();
        for (Map.Entry<String, V> e : value.entrySet()) {
            doc.put(e.getKey(), e.getValue() == null ? BsonNull.VALUE : valueCodec.encode(e.getValue(), extraInfo));
        }
        return doc;
    }

    @Override
    public Map<String, V> decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        if (reader.tryConsumeNull()) return null;
        reader.expect('{');
        M out = mapFactory.get();
        if (!reader.tryConsume('}')) {
            do {
                String key = reader.readString();
                reader.expect(':');
                reader.consumeWhiteSpace();
                out.put(key, valueCodec.decodeJson(reader, extraInfo));
            } while (reader.tryConsume(','));
            reader.expect('}');
        }
        return out;
    }

    @Override
    public Schema toSchema(SchemaContext context) {
        return new Schema("object");
    }
}
