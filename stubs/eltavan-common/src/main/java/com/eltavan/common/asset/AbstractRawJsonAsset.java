// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.asset;

import com.eltavan.common.codec.JsonTreeCodec;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.JsonAsset;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Base of assets whose content is kept as raw JSON: the file's {@code Payload} value is stored as a Gson tree
 * for the owning config to fold with its own parser. A child asset without a Payload inherits its parent's.
 */
public abstract class AbstractRawJsonAsset implements JsonAsset<String> {

    protected String id;
    protected AssetExtraInfo.Data data;
    @Nullable
    protected JsonElement payload;

    /** The shared codec of a raw-JSON asset type: key, extra data and the {@code Payload} tree. */
    @Nonnull
    protected static <T extends AbstractRawJsonAsset> AssetBuilderCodec<String, T> rawCodec(
            @Nonnull Class<T> type, @Nonnull Supplier<T> constructor) {
        return AssetBuilderCodec.builder(type, constructor, Codec.STRING,
                        (T asset, String key) -> asset.id = key, (T asset) -> asset.id,
                        (T asset, AssetExtraInfo.Data d) -> asset.data = d, (T asset) -> asset.data)
                .appendInherited(new KeyedCodec<>("Payload", JsonTreeCodec.element()),
                        (T asset, JsonElement value) -> asset.payload = value,
                        (T asset) -> asset.payload,
                        (T asset, T parent) -> asset.payload = parent.payload == null ? null : parent.payload.deepCopy())
                .documentation("The raw JSON content of this entry, read by the owning config.")
                .add()
                .build();
    }

    @Override
    public String getId() {
        return id;
    }

    public AssetExtraInfo.Data getData() {
        return data;
    }

    /** A copy of the Payload when it is a JSON object; null when it is missing or of another type. */
    @Nullable
    public JsonObject getPayloadAsJsonObject() {
        return payload != null && payload.isJsonObject() ? payload.getAsJsonObject().deepCopy() : null;
    }
}
