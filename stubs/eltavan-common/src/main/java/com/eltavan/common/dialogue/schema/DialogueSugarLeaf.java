// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.schema;

import com.eltavan.common.dialogue.type.DialogueAction;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One sugar key: how its value (and sibling extras) on an option become an action. See {@link DialogueSugar}. */
public final class DialogueSugarLeaf<D> {

    /** Builds the action from the decoded value and the extras. */
    @FunctionalInterface
    public interface Build<D> {
        @Nullable
        DialogueAction build(@Nonnull D value, @Nonnull Values vals);
    }

    /** The decoded sibling extras of a sugar key. */
    public static final class Values {
        private final Map<String, Object> values;

        Values(@Nonnull Map<String, Object> values) {
            this.values = values;
        }

        public boolean flag(@Nonnull String key, boolean fallback) {
            return values.get(key) instanceof Boolean b ? b : fallback;
        }

        @Nullable
        public Object get(@Nonnull String key) {
            return values.get(key);
        }
    }

    private final String key;
    private final int priority;
    private final Codec<D> codec;
    private final Map<String, Codec<?>> extras;
    private final Build<D> build;

    DialogueSugarLeaf(@Nonnull String key, int priority, @Nonnull Codec<D> codec,
                      @Nonnull Map<String, Codec<?>> extras, @Nonnull Build<D> build) {
        this.key = key;
        this.priority = priority;
        this.codec = codec;
        this.extras = Map.copyOf(extras);
        this.build = build;
    }

    @Nonnull public String key() { return key; }
    public int priority() { return priority; }
    @Nonnull public Map<String, Codec<?>> extras() { return extras; }

    /** The action this key stands for on {@code option}, or null when the option does not carry the key. */
    @Nullable
    public DialogueAction read(@Nonnull JsonObject option) throws IOException {
        JsonElement raw = option.get(key);
        if (raw == null || raw.isJsonNull()) return null;
        D value = decode(codec, raw);
        if (value == null) return null;
        Map<String, Object> vals = new LinkedHashMap<>();
        for (Map.Entry<String, Codec<?>> e : extras.entrySet()) {
            JsonElement extra = option.get(e.getKey());
            if (extra != null && !extra.isJsonNull()) vals.put(e.getKey(), decode(e.getValue(), extra));
        }
        return build.build(value, new Values(vals));
    }

    @Nullable
    private static <T> T decode(@Nonnull Codec<T> codec, @Nonnull JsonElement json) throws IOException {
        return codec.decodeJson(RawJsonReader.fromJsonString(json.toString()), new ExtraInfo());
    }
}
