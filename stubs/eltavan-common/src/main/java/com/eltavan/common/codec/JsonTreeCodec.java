// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.codec;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;

import java.util.Map;

import javax.annotation.Nonnull;

import org.bson.BsonArray;
import org.bson.BsonBoolean;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonInt64;
import org.bson.BsonNull;
import org.bson.BsonString;
import org.bson.BsonValue;

/**
 * Codecs that keep a field as a raw Gson tree so a caller can read it with its own parser. {@link #array()} and
 * {@link #object()} only accept a JSON array or object; {@link #element()} accepts any value.
 */
public final class JsonTreeCodec implements Codec<JsonElement> {

    private final Class<? extends JsonElement> shape;
    private final String schemaType;

    private JsonTreeCodec(Class<? extends JsonElement> shape, String schemaType) {
        this.shape = shape;
        this.schemaType = schemaType;
    }

    @Nonnull
    public static JsonTreeCodec array() {
        return new JsonTreeCodec(JsonArray.class, "array");
    }

    @Nonnull
    public static JsonTreeCodec object() {
        return new JsonTreeCodec(JsonObject.class, "object");
    }

    /** Any JSON value. */
    @Nonnull
    public static JsonTreeCodec element() {
        return new JsonTreeCodec(JsonElement.class, null);
    }

    @Override
    public JsonElement decode(BsonValue value, ExtraInfo extraInfo) {
        if (value == null || value.isNull()) return null;
        JsonElement tree = toJson(value);
        if (!shape.isInstance(tree)) {
            throw new IllegalArgumentException("expected a JSON " + schemaType + ", got " + value.getBsonType());
        }
        return tree;
    }

    @Override
    public BsonValue encode(JsonElement value, ExtraInfo extraInfo) {
        return toBson(value);
    }

    @Override
    public Schema toSchema(SchemaContext context) {
        return new Schema(schemaType);
    }

    /** BSON value → Gson tree. */
    @Nonnull
    public static JsonElement toJson(BsonValue value) {
        if (value == null || value.isNull()) return JsonNull.INSTANCE;
        switch (value.getBsonType()) {
            case DOCUMENT: {
                JsonObject obj = new JsonObject();
                for (Map.Entry<String, BsonValue> e : value.asDocument().entrySet()) obj.add(e.getKey(), toJson(e.getValue()));
                return obj;
            }
            case ARRAY: {
                JsonArray arr = new JsonArray();
                for (BsonValue v : value.asArray()) arr.add(toJson(v));
                return arr;
            }
            case STRING: return new JsonPrimitive(value.asString().getValue());
            case BOOLEAN: return new JsonPrimitive(value.asBoolean().getValue());
            case INT32: return new JsonPrimitive(value.asInt32().getValue());
            case INT64: return new JsonPrimitive(value.asInt64().getValue());
            case DOUBLE: return new JsonPrimitive(value.asDouble().getValue());
            default: return JsonParser.parseString(value.toString());
        }
    }

    /** Gson tree → BSON value. */
    @Nonnull
    public static BsonValue toBson(JsonElement element) {
        if (element == null || element.isJsonNull()) return BsonNull.VALUE;
        if (element.isJsonObject()) {
            BsonDocument doc = new BsonDocument();
            for (Map.Entry<String, JsonElement> e : element.getAsJsonObject().entrySet()) doc.put(e.getKey(), toBson(e.getValue()));
            return doc;
        }
        if (element.isJsonArray()) {
            BsonArray arr = new BsonArray();
            for (JsonElement e : element.getAsJsonArray()) arr.add(toBson(e));
            return arr;
        }
        JsonPrimitive p = element.getAsJsonPrimitive();
        if (p.isBoolean()) return BsonBoolean.valueOf(p.getAsBoolean());
        if (p.isString()) return new BsonString(p.getAsString());
        Number n = p.getAsNumber();
        double d = n.doubleValue();
        if (d == Math.rint(d) && !p.getAsString().contains(".") && !p.getAsString().contains("e") && !p.getAsString().contains("E")) {
            long l = n.longValue();
            return l >= Integer.MIN_VALUE && l <= Integer.MAX_VALUE ? new BsonInt32((int) l) : new BsonInt64(l);
        }
        return new BsonDouble(d);
    }
}
