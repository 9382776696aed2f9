// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.util;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/** Gson tree helpers: deep copy, deep merge and {@code {{param}}} substitution. */
public final class JsonTreeUtil {

    private static final Pattern PARAM = Pattern.compile("\\{\\{\\s*([A-Za-z0-9_.\\-]+)\\s*}}");

    private JsonTreeUtil() {}

    @Nonnull
    public static JsonObject deepClone(@Nonnull JsonObject source) {
        return source.deepCopy();
    }

    /**
     * Merges {@code override} into {@code target}: nested objects merge key by key, anything else (arrays,
     * primitives, null) replaces the target's value.
     */
    public static void deepMergeInto(@Nonnull JsonObject target, @Nonnull JsonObject override) {
        for (Map.Entry<String, JsonElement> e : override.entrySet()) {
            JsonElement existing = target.get(e.getKey());
            JsonElement value = e.getValue();
            if (existing != null && existing.isJsonObject() && value != null && value.isJsonObject()) {
                deepMergeInto(existing.getAsJsonObject(), value.getAsJsonObject());
            } else {
                target.add(e.getKey(), value == null ? null : value.deepCopy());
            }
        }
    }

    /**
     * Replaces {@code {{name}}} placeholders in every string of the tree (keys are left alone). A string that
     * is exactly one placeholder takes the param's JSON value (keeping numbers and booleans); otherwise the
     * param's text is spliced in. Unknown placeholders stay as written.
     */
    public static void substituteParamsInPlace(@Nonnull JsonObject tree, @Nonnull JsonObject params) {
        List<String> keys = new ArrayList<>(tree.keySet());
        for (String key : keys) {
            tree.add(key, substitute(tree.get(key), params));
        }
    }

    private static JsonElement substitute(JsonElement element, JsonObject params) {
        if (element == null || element.isJsonNull()) return element;
        if (element.isJsonObject()) {
            substituteParamsInPlace(element.getAsJsonObject(), params);
            return element;
        }
        if (element.isJsonArray()) {
            JsonArray arr = element.getAsJsonArray();
            for (int i = 0; i < arr.size(); i++) arr.set(i, substitute(arr.get(i), params));
            return arr;
        }
        JsonPrimitive prim = element.getAsJsonPrimitive();
        if (!prim.isString()) return prim;
        String text = prim.getAsString();
        Matcher whole = PARAM.matcher(text);
        if (whole.matches() && params.has(whole.group(1))) {
            return params.get(whole.group(1)).deepCopy();
        }
        Matcher m = PARAM.matcher(text);
        StringBuilder sb = new StringBuilder();
        boolean changed = false;
        while (m.find()) {
            JsonElement value = params.get(m.group(1));
            String replacement = value == null ? m.group(0)
                    : value.isJsonPrimitive() ? value.getAsString() : value.toString();
            changed |= value != null;
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return changed ? new JsonPrimitive(sb.toString()) : prim;
    }
}
