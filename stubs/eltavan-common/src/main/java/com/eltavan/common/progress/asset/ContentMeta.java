// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress.asset;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import org.bson.BsonDocument;
import org.bson.BsonValue;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads one plug-in's namespace out of a content's open {@code Meta} bag ({@code Meta: {<namespace>: {...}}})
 * through that plug-in's codec; keys the codec does not read are reported.
 */
public final class ContentMeta {

    private ContentMeta() {}

    /** The decoded namespace block, or null when the bag has no such block or it does not decode. */
    @Nullable
    public static <T> T decode(@Nullable JsonObject meta, @Nonnull String namespace, @Nonnull BuilderCodec<T> codec,
                               @Nonnull Consumer<String> unknownKey) {
        if (meta == null) return null;
        JsonElement block = meta.get(namespace);
        if (block == null || !block.isJsonObject()) return null;
        BsonDocument doc;
        T value;
        try {
            doc = BsonDocument.parse(block.toString());
            value = codec.decode(doc, new ExtraInfo());
        } catch (RuntimeException e) {
            return null;
        }
        if (value == null) return null;
        // A key the codec read comes back when the value is encoded again; one it ignored does not.
        BsonValue again = codec.encode(value, new ExtraInfo());
        BsonDocument known = again != null && again.isDocument() ? again.asDocument() : new BsonDocument();
        for (String key : doc.keySet()) {
            if (!known.containsKey(key)) unknownKey.accept(key);
        }
        return value;
    }
}
