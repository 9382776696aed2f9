/*
 * Builds one achievement definition from a shared template. It clones the template named by the
 * instance's extends key and fills the template's placeholders from params. It then lays the
 * instance's own top-level keys over the result. Finally, it merges or appends criteria entries by
 * id through JsonTemplateUtil. It returns null after a warning when the template is unknown.
 */
package com.eltavan.mmoskilltree.config.template;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.common.util.JsonTreeUtil;

import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Resolves a per-instance achievement against its extended template. Same merge rules as {@link QuestTemplateResolver}. */
public final class AchievementTemplateResolver {

    private AchievementTemplateResolver() {}

    @Nullable
    public static JsonObject resolveAchievement(
        @Nonnull String achievementId,
        @Nonnull JsonObject achJson,
        @Nonnull Map<String, JsonObject> templates,
        @Nonnull Consumer<String> warn
    ) {
        // Assumes extends is present and is a string. The id is lowercased with Locale.ROOT, so
        // the templates map must hold lowercase keys for a match.
        String templateId = achJson.get("extends").getAsString().toLowerCase(Locale.ROOT);
        JsonObject templateJson = templates.get(templateId);
        if (templateJson == null) {
            warn.accept("achievement '" + achievementId + "' extends unknown template '" + templateId
                + "' - skipping. Available: " + templates.keySet());
            return null;
        }
        JsonObject resolved = JsonTreeUtil.deepClone(templateJson);
        JsonObject params = achJson.has("params") && achJson.get("params").isJsonObject()
            ? achJson.getAsJsonObject("params") : new JsonObject();
        // Substitution runs before the instance keys are copied, so params are filled into
        // template text only.
        JsonTreeUtil.substituteParamsInPlace(resolved, params);

        for (Map.Entry<String, JsonElement> entry : achJson.entrySet()) {
            String key = entry.getKey();
            if ("extends".equals(key) || "params".equals(key)
                || "criterionOverrides".equals(key) || "extraCriteria".equals(key)) {
                continue;
            }
            // Replaces whole values. An instance criteria array replaces the template's array, and
            // the override and append steps then work on that array.
            resolved.add(key, entry.getValue());
        }

        if (achJson.has("criterionOverrides") && achJson.get("criterionOverrides").isJsonObject()) {
            JsonTemplateUtil.applyIdArrayOverrides(resolved, "criteria", "id",
                achJson.getAsJsonObject("criterionOverrides"),
                "achievement '" + achievementId + "' criterionOverrides", "criterion", warn);
        }
        if (achJson.has("extraCriteria") && achJson.get("extraCriteria").isJsonArray()) {
            JsonTemplateUtil.appendToIdArray(resolved, "criteria", "id",
                achJson.getAsJsonArray("extraCriteria"),
                "achievement '" + achievementId + "' extraCriteria", "criterion", warn);
        }
        return resolved;
    }
}
