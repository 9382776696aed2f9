// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * A polymorphic codec: the document's {@code "Type"} key picks which registered codec decodes it.
 * Plug-ins add their own subtypes with {@link #register}.
 */
public class CodecMapCodec<T> implements Codec<T> {
    private final String typeKey;
    private final Map<String, Codec<? extends T>> codecs = new LinkedHashMap<>();
    private final Map<Class<?>, String> ids = new LinkedHashMap<>();

    public CodecMapCodec() {
        this("Type");
    }

    public CodecMapCodec(String typeKey) {
        this.typeKey = typeKey;
    }

    public synchronized CodecMapCodec<T> register(String id, Class<? extends T> type, Codec<? extends T> codec) {
        if (codecs.containsKey(id)) {
            throw new IllegalArgumentException("Type id already registered: " + id);
        }
        codecs.put(id, codec);
        ids.put(type, id);
        return this;
    }

    public synchronized void remove(Class<? extends T> type) {
        String id = ids.remove(type);
        if (id != null) codecs.remove(id);
    }

    public synchronized Codec<? extends T> getCodecFor(String id) {
        return codecs.get(id);
    }

    public synchronized String getIdFor(Class<?> type) {
        return ids.get(type);
    }

    @Override
    public T decode(BsonValue value, ExtraInfo extraInfo) {
        BsonDocument doc = value.asDocument();
        BsonValue type = doc.get(typeKey);
        if (type == null || !type.isString()) {
            throw new IllegalArgumentException("missing '" + typeKey + "' key");
        }
        Codec<? extends T> codec = getCodecFor(type.asString().getValue());
        if (codec == null) {
            throw new IllegalArgumentException("unknown " + typeKey + " '" + type.asString().getValue() + "'");
        }
        return codec.decode(value, extraInfo);
    }

    @Override
    @SuppressWarnings("unchecked")
    public BsonValue encode(T value, ExtraInfo extraInfo) {
        String id = getIdFor(value.getClass());
        if (id == null) {
            throw new IllegalArgumentException("unregistered type " + value.getClass().getName());
        }
        BsonValue encoded = ((Codec<T>) codecs.get(id)).encode(value, extraInfo);
        if (encoded.isDocument()) encoded.asDocument().put(typeKey, new BsonString(id));
        return encoded;
    }
}
