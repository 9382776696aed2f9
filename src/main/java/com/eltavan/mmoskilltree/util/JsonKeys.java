package com.eltavan.mmoskilltree.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tolerant key lookup for authored JSON: the exact key is tried first, then any key that equals it
 * ignoring case, so {@code "schemaVersion"}, {@code "SchemaVersion"} and {@code "schemaversion"}
 * all resolve.
 */
public final class JsonKeys {

    private JsonKeys() {}

    @Nullable
    public static JsonElement get(@Nonnull JsonObject obj, @Nonnull String key) {
        // The exact key wins even when a case variant is also present. An explicit JSON null comes
        // back as JsonNull, not as null.
        JsonElement exact = obj.get(key);
        if (exact != null) {
            return exact;
        }
        // Gson keeps insertion order, so among several case variants the first in the document
        // wins. This is a linear scan of the object.
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            if (e.getKey().equalsIgnoreCase(key)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The value under the key when it is a JSON object, else null. */
    @Nullable
    public static JsonObject getObject(@Nonnull JsonObject obj, @Nonnull String key) {
        JsonElement el = get(obj, key);
        // A JsonNull or a primitive under the key gives null here.
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : null;
    }

    /** The value under the key when it is a JSON array, else null. */
    @Nullable
    public static JsonArray getArray(@Nonnull JsonObject obj, @Nonnull String key) {
        JsonElement el = get(obj, key);
        return el != null && el.isJsonArray() ? el.getAsJsonArray() : null;
    }

    public static boolean has(@Nonnull JsonObject obj, @Nonnull String key) {
        // True for a key whose value is JSON null.
        return get(obj, key) != null;
    }
}
