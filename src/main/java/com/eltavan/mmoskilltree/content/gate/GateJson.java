/*
 * Converts a gate between its authored JSON object and a GateSpec, in both directions, and holds
 * no state. Parsing reads the top-level object's leaf blocks as one clause and then the AllOf,
 * AnyOf and Not arrays as lists of leaf-only clauses. Each parse helper returns null for an
 * absent, empty or fully discarded block, so such blocks never reach GateSpec.of. Serializing
 * walks the same shape back into insertion-ordered maps and lists, leaving out empty blocks, empty
 * clauses and blank factor conditions. GateFactors builds FactorCondition values that such gates
 * hold, and SharedSchemaJson.gate turns the serialized map into a Gson tree.
 */
package com.eltavan.mmoskilltree.content.gate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.util.JsonKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parsing and re-serializing a {@link GateSpec} from and to its {@code Gate} JSON object.
 *
 * <p>Grammar (all blocks optional):
 * <pre>{@code
 * {
 *   "Factors":    [{ "Factor": "hytale:stat", "Param": "MMO_TotalLevel", "Min": 10 }],
 *   "Permission": "some.permission",
 *   "Quests":     ["some_quest"],
 *   "Custom":     { "<key>": { "<param>": "<value>" } },
 *   "AllOf":      [ <clause>, … ],
 *   "AnyOf":      [ <clause>, … ],
 *   "Not":        [ <clause>, … ]
 * }
 * }</pre>
 * Each nested clause carries only the leaf blocks ({@code Factors}, {@code Permission},
 * {@code Quests}, {@code Custom}).
 */
public final class GateJson {

    private GateJson() {
    }

    // ===== parse =====

    /** Parse a {@code Gate} object into a {@link GateSpec}; null parses as {@link GateSpec#OPEN}. */
    @Nonnull
    public static GateSpec parse(@Nullable JsonObject json) {
        // A null object yields the open gate directly and no block is read.
        if (json == null) return GateSpec.OPEN;
        // The top-level object is itself read as a clause, so its Factors, Permission, Quests and
        // Custom sit beside the nested clause arrays. Nested clauses are read by parseClause only,
        // so any AllOf, AnyOf or Not inside them is ignored.
        GateClause leaves = parseClause(json);
        GateClause[] allOf = parseClauses(JsonKeys.getArray(json, "AllOf"));
        GateClause[] anyOf = parseClauses(JsonKeys.getArray(json, "AnyOf"));
        GateClause[] not = parseClauses(JsonKeys.getArray(json, "Not"));
        return GateSpec.of(leaves.getFactors(), leaves.getPermission(), leaves.getQuests(),
                leaves.getCustom(), allOf, anyOf, not);
    }

    /** Parse, or null when the resulting gate is empty. */
    @Nullable
    public static GateSpec parseOrNull(@Nullable JsonObject json) {
        // Collapses any gate that parses to nothing into null, e.g. an object holding only
        // "AllOf": [{}].
        GateSpec spec = parse(json);
        return spec.isEmpty() ? null : spec;
    }

    /** One clause object's leaf blocks ({@code Factors} + {@code Permission} + {@code Quests}
     *  + {@code Custom}). */
    @Nonnull
    private static GateClause parseClause(@Nonnull JsonObject json) {
        return GateClause.of(
                parseFactors(JsonKeys.getArray(json, "Factors")),
                stringOrNull(json, "Permission"),
                stringArray(JsonKeys.getArray(json, "Quests")),
                parseCustom(JsonKeys.getObject(json, "Custom")));
    }

    @Nullable
    private static GateClause[] parseClauses(@Nullable JsonArray arr) {
        // An absent or empty array gives null rather than an empty array.
        if (arr == null || arr.isEmpty()) return null;
        List<GateClause> out = new ArrayList<>();
        for (JsonElement el : arr) {
            // Non-object elements are skipped without error, so [{}, 5] keeps nothing and returns
            // null at the end.
            if (el == null || !el.isJsonObject()) continue;
            GateClause clause = parseClause(el.getAsJsonObject());
            // A clause whose four leaf blocks all parsed to null is dropped here.
            if (!clause.isEmpty()) out.add(clause);
        }
        return out.isEmpty() ? null : out.toArray(new GateClause[0]);
    }

    @Nullable
    private static FactorCondition[] parseFactors(@Nullable JsonArray arr) {
        if (arr == null || arr.isEmpty()) return null;
        List<FactorCondition> out = new ArrayList<>();
        for (JsonElement el : arr) {
            if (el == null || !el.isJsonObject()) continue;
            JsonObject o = el.getAsJsonObject();
            String factor = stringOrNull(o, "Factor");
            if (factor == null) continue; // an unnamed factor binds to nothing
            // Min and Max are independent and may each be null. A factor with neither bound is
            // still kept, bound only by its name and param.
            out.add(FactorCondition.of(factor,
                    stringOrNull(o, "Param"),
                    doubleOrNull(o, "Min"),
                    doubleOrNull(o, "Max")));
        }
        return out.isEmpty() ? null : out.toArray(new FactorCondition[0]);
    }

    @Nullable
    private static Map<String, Map<String, String>> parseCustom(@Nullable JsonObject json) {
        if (json == null || json.size() == 0) return null;
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            // Custom entries whose value is not an object are skipped, and inside an entry only
            // primitive values are kept, as text. {"k": {"a": 5, "b": []}} becomes k → {a="5"}.
            if (entry.getValue() == null || !entry.getValue().isJsonObject()) continue;
            Map<String, String> params = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> p : entry.getValue().getAsJsonObject().entrySet()) {
                if (p.getValue() != null && p.getValue().isJsonPrimitive()) {
                    params.put(p.getKey(), p.getValue().getAsString());
                }
            }
            // The key is kept even when none of its params survived, so {"k": {}} still yields a
            // one-entry map.
            out.put(entry.getKey(), params);
        }
        return out.isEmpty() ? null : out;
    }

    @Nullable
    private static String[] stringArray(@Nullable JsonArray arr) {
        if (arr == null || arr.isEmpty()) return null;
        List<String> out = new ArrayList<>();
        for (JsonElement el : arr) {
            // Blank strings are dropped and numeric primitives become their text, so ["", 7]
            // yields just "7".
            if (el != null && el.isJsonPrimitive() && !el.getAsString().isBlank()) out.add(el.getAsString());
        }
        return out.isEmpty() ? null : out.toArray(new String[0]);
    }

    @Nullable
    private static String stringOrNull(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement e = JsonKeys.get(o, key);
        // A blank or non-primitive value reads as absent, so "Permission": "  " gives no
        // permission.
        return e != null && e.isJsonPrimitive() && !e.getAsString().isBlank() ? e.getAsString() : null;
    }

    @Nullable
    private static Double doubleOrNull(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement e = JsonKeys.get(o, key);
        if (e != null && e.isJsonPrimitive()) {
            // A primitive that is not a number, such as "ten", makes getAsDouble throw. The bound
            // is then treated as absent instead of failing the whole parse.
            try { return e.getAsDouble(); } catch (NumberFormatException ex) { return null; }
        }
        return null;
    }

    // ===== serialize =====

    /**
     * Render a {@link GateSpec} back to its {@code Gate} object; empty blocks and empty clauses
     * are omitted.
     */
    @Nonnull
    public static Map<String, Object> serialize(@Nonnull GateSpec spec) {
        // The top clause's map is reused as the result, so its leaf keys come first, in the order
        // Factors, Permission, Quests, Custom, followed by AllOf, AnyOf and Not.
        Map<String, Object> out = serializeClause(spec);
        List<Map<String, Object>> allOf = serializeClauses(spec.allOfOrEmpty());
        if (!allOf.isEmpty()) out.put("AllOf", allOf);
        List<Map<String, Object>> anyOf = serializeClauses(spec.anyOfOrEmpty());
        if (!anyOf.isEmpty()) out.put("AnyOf", anyOf);
        List<Map<String, Object>> not = serializeClauses(spec.notOrEmpty());
        if (!not.isEmpty()) out.put("Not", not);
        return out;
    }

    @Nonnull
    private static List<Map<String, Object>> serializeClauses(@Nonnull GateClause[] clauses) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (GateClause clause : clauses) {
            // Null and empty clauses are skipped so no {} entries appear. If every clause is
            // skipped, the caller omits that key entirely.
            if (clause == null || clause.isEmpty()) continue;
            out.add(serializeClause(clause));
        }
        return out;
    }

    @Nonnull
    private static Map<String, Object> serializeClause(@Nonnull GateClause clause) {
        Map<String, Object> out = new LinkedHashMap<>();
        FactorCondition[] factors = clause.factorsOrEmpty();
        if (factors.length > 0) {
            List<Map<String, Object>> arr = new ArrayList<>();
            for (FactorCondition c : factors) {
                // Blank conditions are skipped. When every condition is blank, arr stays empty and
                // the Factors key is left out.
                if (c == null || c.isBlank()) continue;
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("Factor", c.getFactor());
                // Null params and bounds are omitted rather than written as JSON null, matching
                // how parseFactors reads a missing key as null.
                if (c.getParam() != null) entry.put("Param", c.getParam());
                if (c.getMin() != null) entry.put("Min", c.getMin());
                if (c.getMax() != null) entry.put("Max", c.getMax());
                arr.add(entry);
            }
            if (!arr.isEmpty()) out.put("Factors", arr);
        }
        if (clause.getPermission() != null) out.put("Permission", clause.getPermission());
        String[] quests = clause.questsOrEmpty();
        if (quests.length > 0) out.put("Quests", List.of(quests));
        Map<String, Map<String, String>> custom = clause.customOrEmpty();
        if (!custom.isEmpty()) out.put("Custom", new LinkedHashMap<>(custom));
        return out;
    }
}
