package com.eltavan.mmoskilltree.config.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.common.util.JsonTreeUtil;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Resolves a per-instance quest file against its extended template.
 *
 * <h3>Merge semantics</h3>
 * <ul>
 *   <li><b>Template params;</b> {@code params} values are substituted into
 *       the cloned template.</li>
 *   <li><b>Top-level keys;</b> instance value replaces the template value.</li>
 *   <li><b>{@code objectives[]} array;</b> per-id override via
 *       {@code objectiveOverrides: {objectiveId: {...}}}; per-id append via
 *       {@code extraObjectives: [...]}.</li>
 * </ul>
 */
public final class QuestTemplateResolver {

    private QuestTemplateResolver() {}

    /**
     * @return resolved quest JsonObject, or {@code null} on missing template
     *         (caller should skip). Warnings flow through {@code warn}.
     */
    @Nullable
    public static JsonObject resolveQuest(
        @Nonnull String questId,
        @Nonnull JsonObject questJson,
        @Nonnull Map<String, JsonObject> templates,
        @Nonnull Consumer<String> warn
    ) {
        String templateId = questJson.get("extends").getAsString().toLowerCase(Locale.ROOT);
        JsonObject templateJson = templates.get(templateId);
        if (templateJson == null) {
            warn.accept("quest '" + questId + "' extends unknown template '" + templateId
                + "' - skipping. Available: " + templates.keySet());
            return null;
        }
        // The clone keeps the shared templates map unchanged across the many quests that extend
        // one template.
        JsonObject resolved = JsonTreeUtil.deepClone(templateJson);

        // A params value that is not an object is treated as empty, so placeholders in the
        // template are left as substitution without params makes them.
        JsonObject params = questJson.has("params") && questJson.get("params").isJsonObject()
            ? questJson.getAsJsonObject("params") : new JsonObject();
        JsonTreeUtil.substituteParamsInPlace(resolved, params);

        // Instance top-level keys replace the template value as a whole, including "objectives"
        // itself, which the overrides and extras below then work on.
        for (Map.Entry<String, JsonElement> entry : questJson.entrySet()) {
            String key = entry.getKey();
            if ("extends".equals(key) || "params".equals(key)
                || "objectiveOverrides".equals(key) || "extraObjectives".equals(key)) {
                continue;
            }
            resolved.add(key, entry.getValue());
        }

        // Overrides are applied before extras, so an override key cannot match an objective added
        // by extraObjectives in the same file.
        if (questJson.has("objectiveOverrides") && questJson.get("objectiveOverrides").isJsonObject()) {
            JsonTemplateUtil.applyIdArrayOverrides(resolved, "objectives", "id",
                questJson.getAsJsonObject("objectiveOverrides"),
                "quest '" + questId + "' objectiveOverrides", "objective", warn);
        }
        if (questJson.has("extraObjectives") && questJson.get("extraObjectives").isJsonArray()) {
            JsonTemplateUtil.appendToIdArray(resolved, "objectives", "id",
                questJson.getAsJsonArray("extraObjectives"),
                "quest '" + questId + "' extraObjectives", "objective", warn);
        }

        return resolved;
    }

}
