// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import com.eltavan.common.codec.JsonTreeCodec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A shared-schema content file (a quest, an achievement, a conversation, ...): its top-level groups are kept as JSON
 * and read by the owning store. The codec knows each group by name, so a child file inherits every group it does
 * not restate from its parent; keys of no group are ignored.
 */
public abstract class SchemaBodyAsset implements JsonAsset<String> {

    protected String id;
    protected AssetExtraInfo.Data data;
    protected final JsonObject body = new JsonObject();

    /**
     * The codec of a schema asset type whose top-level groups are {@code keys}. A key ending in {@code {}} must be an
     * object and one ending in {@code []} an array (the suffix is not part of the key); a file breaking that is
     * refused.
     */
    @Nonnull
    public static <T extends SchemaBodyAsset> AssetBuilderCodec<String, T> schemaCodec(
            @Nonnull Class<T> type, @Nonnull Supplier<T> constructor, @Nonnull String... keys) {
        AssetBuilderCodec.Builder<String, T> b = AssetBuilderCodec.builder(type, constructor, Codec.STRING,
                (T asset, String key) -> asset.id = key, (T asset) -> asset.id,
                (T asset, AssetExtraInfo.Data d) -> asset.data = d, (T asset) -> asset.data);
        for (String spec : keys) {
            boolean object = spec.endsWith("{}"), array = spec.endsWith("[]");
            String key = object || array ? spec.substring(0, spec.length() - 2) : spec;
            if (object) b = field(b, key, JsonTreeCodec.object());
            else if (array) b = field(b, key, JsonTreeCodec.array());
            else b = field(b, key, JsonTreeCodec.element());
        }
        return b.build();
    }

    @Nonnull
    @SuppressWarnings("unchecked")
    private static <T extends SchemaBodyAsset, J extends JsonElement> AssetBuilderCodec.Builder<String, T> field(
            @Nonnull AssetBuilderCodec.Builder<String, T> b, @Nonnull String key, @Nonnull Codec<J> shape) {
        return b.appendInherited(new KeyedCodec<>(key, shape, false),
                        (T asset, J value) -> asset.body.add(key, value),
                        (T asset) -> (J) asset.body.get(key),
                        (T asset, T parent) -> {
                            // "$" keys ($Abstract) describe the file itself and are not inherited
                            JsonElement v = key.startsWith("$") ? null : parent.body.get(key);
                            if (v != null) asset.body.add(key, v.deepCopy());
                        })
                .add();
    }

    @Override
    public String getId() {
        return id;
    }

    public AssetExtraInfo.Data getData() {
        return data;
    }

    /** A copy of the file's groups. */
    @Nonnull
    public JsonObject body() {
        return body.deepCopy();
    }
}
