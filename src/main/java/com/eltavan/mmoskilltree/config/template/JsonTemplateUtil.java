/*
 * Provides the two id-based array edits used by the template resolvers. One deep-merges override
 * objects into existing array entries matched by id. The other appends new entries whose ids are
 * not yet present. Both edit the resolved object in place and report skipped entries through warn.
 */
package com.eltavan.mmoskilltree.config.template;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.common.util.JsonTreeUtil;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Shared id-keyed array override / append helpers for the template resolvers.
 * {@code entityLabel} / {@code entryLabel} carry per-domain warn-message wording.
 */
public final class JsonTemplateUtil {

    private JsonTemplateUtil() {}

    /** Deep-merges each override entry into the resolved node whose {@code idField == overrideKey}. */
    public static void applyIdArrayOverrides(
        @Nonnull JsonObject resolved,
        @Nonnull String arrayField,
        @Nonnull String idField,
        @Nonnull JsonObject overrides,
        @Nonnull String entityLabel,
        @Nonnull String entryLabel,
        @Nonnull Consumer<String> warn
    ) {
        // With no array to search, every override is dropped silently, without the per-key warning
        // below.
        if (!resolved.has(arrayField) || !resolved.get(arrayField).isJsonArray()) return;
        JsonArray arr = resolved.getAsJsonArray(arrayField);

        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            String entryId = entry.getKey();
            // Non-object override values are skipped without a warning.
            if (!entry.getValue().isJsonObject()) continue;
            JsonObject override = entry.getValue().getAsJsonObject();
            JsonObject target = null;
            for (JsonElement n : arr) {
                if (!n.isJsonObject()) continue;
                JsonObject nObj = n.getAsJsonObject();
                // Only the first entry with a matching id is merged; later duplicates in the
                // template keep their values. The id is read with getAsString, so it should be a
                // primitive value.
                if (nObj.has(idField) && entryId.equals(nObj.get(idField).getAsString())) {
                    target = nObj;
                    break;
                }
            }
            if (target == null) {
                warn.accept(entityLabel + " override key '" + entryId
                    + "' does not match any " + entryLabel + " " + idField + " in template - ignored");
                continue;
            }
            // target is an element of arr, so the merge edits resolved directly.
            JsonTreeUtil.deepMergeInto(target, override);
        }
    }

    /** Appends {@code extras} to the template entries array. Entries without an {@code idField} or colliding on it are skipped with a warning. */
    public static void appendToIdArray(
        @Nonnull JsonObject resolved,
        @Nonnull String arrayField,
        @Nonnull String idField,
        @Nonnull JsonArray extras,
        @Nonnull String entityLabel,
        @Nonnull String entryLabel,
        @Nonnull Consumer<String> warn
    ) {
        // A missing or non-array field is replaced by an empty array, so appended entries always
        // have a place to go.
        if (!resolved.has(arrayField) || !resolved.get(arrayField).isJsonArray()) {
            resolved.add(arrayField, new JsonArray());
        }
        JsonArray arr = resolved.getAsJsonArray(arrayField);
        Set<String> existingIds = new HashSet<>();
        for (int i = 0; i < arr.size(); i++) {
            JsonElement n = arr.get(i);
            if (n.isJsonObject() && n.getAsJsonObject().has(idField)) {
                existingIds.add(n.getAsJsonObject().get(idField).getAsString());
            }
        }
        for (int i = 0; i < extras.size(); i++) {
            JsonElement elem = extras.get(i);
            if (!elem.isJsonObject()) continue;
            JsonObject extra = elem.getAsJsonObject();
            String id = extra.has(idField) ? extra.get(idField).getAsString() : null;
            // An empty-string id is treated the same as a missing one.
            if (id == null || id.isEmpty()) {
                warn.accept(entityLabel + " extra " + entryLabel + " entry missing " + idField + " - skipped");
                continue;
            }
            if (existingIds.contains(id)) {
                warn.accept(entityLabel + " extra " + entryLabel + " " + idField + " '" + id
                    + "' collides with a template " + entryLabel + " - use the override path to modify it. Skipped.");
                continue;
            }
            // Recording each new id makes duplicates within extras collide as well. Example: with
            // template ids a and b, and extras b, c, c plus one entry without an id, c is appended
            // once. The b, the second c and the entry without an id each produce a warning.
            existingIds.add(id);
            arr.add(extra);
        }
    }
}
