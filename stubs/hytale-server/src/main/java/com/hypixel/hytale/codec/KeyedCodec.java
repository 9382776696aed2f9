// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.codec;

import java.util.Optional;

import org.bson.BsonDocument;
import org.bson.BsonValue;

/**
 * A codec bound to a key of a BSON document. The flag says whether the key must be present; keys
 * are optional unless declared required.
 */
public class KeyedCodec<T> {

    private final String key;
    private final Codec<T> codec;
    private final boolean required;

    public KeyedCodec(String key, Codec<T> codec) {
        this(key, codec, false);
    }

    public KeyedCodec(String key, Codec<T> codec, boolean required) {
        this.key = key;
        this.codec = codec;
        this.required = required;
    }

    public String getKey() {
        return key;
    }

    public Codec<T> getChildCodec() {
        return codec;
    }

    public boolean isRequired() {
        return required;
    }

    /** The decoded value under the key, or empty when the key is absent or null. */
    public Optional<T> get(BsonDocument document, ExtraInfo extraInfo) {
        BsonValue value = document.get(key);
        if (value == null || value.isNull()) {
            if (required) throw new IllegalArgumentException("missing required key '" + key + "'");
            return Optional.empty();
        }
        return Optional.ofNullable(codec.decode(value, extraInfo));
    }

    /** Writes the value under the key; a null value removes the key. */
    public void put(BsonDocument document, T value, ExtraInfo extraInfo) {
        if (value == null) {
            document.remove(key);
        } else {
            document.put(key, codec.encode(value, extraInfo));
        }
    }
}
