// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.codec;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.InheritCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonNull;
import org.bson.BsonValue;

/**
 * A string-keyed map codec that inherits key by key: a child asset's map starts from the parent's entries,
 * its own keys replace (or, for an {@link InheritCodec} value, inherit from) the parent's entry, and a key
 * set to {@code null} removes the inherited entry.
 */
public final class InheritMapCodec<V> implements InheritCodec<Map<String, V>> {

    private final Codec<V> valueCodec;

    public InheritMapCodec(Codec<V> valueCodec) {
        this.valueCodec = valueCodec;
    }

    @Override
    public Map<String, V> decode(BsonValue value, ExtraInfo extraInfo) {
        return decodeAndInherit(value, null, extraInfo);
    }

    @Override
    public Map<String, V> decodeAndInherit(BsonValue value, Map<String, V> parent, ExtraInfo extraInfo) {
        Map<String, V> out = new LinkedHashMap<>();
        if (parent != null) out.putAll(parent);
        if (value == null || value.isNull()) return parent == null ? null : out;
        if (!value.isDocument()) throw new IllegalArgumentException("expected an object, got " + value.getBsonType());
        for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) {
            String key = e.getKey();
            BsonValue child = e.getValue();
            if (child == null || child.isNull()) {
                out.remove(key);
                continue;
            }
            try {
                V inherited = out.get(key);
                V decoded = inherited != null && valueCodec instanceof InheritCodec<V> ic
                        ? ic.decodeAndInherit(child, inherited, extraInfo)
                        : valueCodec.decode(child, extraInfo);
                out.put(key, decoded);
            } catch (RuntimeException ex) {
                throw new IllegalArgumentException(key + ": " + ex.getMessage(), ex);
            }
        }
        return out;
    }

    @Override
    public Map<String, V> decodeAndInheritJson(RawJsonReader reader, Map<String, V> parent, ExtraInfo extraInfo)
            throws IOException {
        return decodeAndInherit(reader.readBsonValue(), parent, extraInfo);
    }

    @Override
    public Map<String, V> decodeJson(RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
        return decodeAndInherit(reader.readBsonValue(), null, extraInfo);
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
    public Schema toSchema(SchemaContext context) {
        return new Schema("object");
    }
}
