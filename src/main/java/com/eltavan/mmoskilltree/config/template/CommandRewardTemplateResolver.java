/*
 * Builds one skill's command-reward block from a shared template: clone the template named by
 * extends, fill in params, overlay the block's plain keys, then handle level keys. Levels are
 * top-level keys whose values are arrays. levelOverrides swaps whole arrays for existing levels,
 * and extraLevels adds new ones. Each step warns about and skips any key that breaks its rule.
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

/** Resolves a CommandRewards skill block against its extended template. */
public final class CommandRewardTemplateResolver {

    private CommandRewardTemplateResolver() {}

    @Nullable
    public static JsonObject resolveSkillBlock(
        @Nonnull String skillKey,
        @Nonnull JsonObject blockJson,
        @Nonnull Map<String, JsonObject> templates,
        @Nonnull Consumer<String> warn
    ) {
        // Assumes extends is a string. Lowercasing with Locale.ROOT means the templates map must
        // be keyed in lowercase.
        String templateId = blockJson.get("extends").getAsString().toLowerCase(Locale.ROOT);
        JsonObject templateJson = templates.get(templateId);
        if (templateJson == null) {
            warn.accept("CommandRewards skill '" + skillKey + "' extends unknown template '" + templateId
                + "' - skipping. Available: " + templates.keySet());
            return null;
        }
        JsonObject resolved = JsonTreeUtil.deepClone(templateJson);
        JsonObject params = blockJson.has("params") && blockJson.get("params").isJsonObject()
            ? blockJson.getAsJsonObject("params") : new JsonObject();
        JsonTreeUtil.substituteParamsInPlace(resolved, params);

        for (Map.Entry<String, JsonElement> entry : blockJson.entrySet()) {
            String key = entry.getKey();
            if ("extends".equals(key) || "params".equals(key)
                || "levelOverrides".equals(key) || "extraLevels".equals(key)) {
                continue;
            }
            resolved.add(key, entry.getValue());
        }

        // Overrides run before extras, so an extra level cannot be overridden in the same block:
        // an override that names it is warned as unmatched.
        if (blockJson.has("levelOverrides") && blockJson.get("levelOverrides").isJsonObject()) {
            applyLevelOverrides(resolved, blockJson.getAsJsonObject("levelOverrides"), skillKey, warn);
        }
        if (blockJson.has("extraLevels") && blockJson.get("extraLevels").isJsonObject()) {
            appendExtraLevels(resolved, blockJson.getAsJsonObject("extraLevels"), skillKey, warn);
        }
        return resolved;
    }

    private static void applyLevelOverrides(
        @Nonnull JsonObject resolved,
        @Nonnull JsonObject overrides,
        @Nonnull String skillKey,
        @Nonnull Consumer<String> warn
    ) {
        for (Map.Entry<String, JsonElement> entry : overrides.entrySet()) {
            String level = entry.getKey();
            if (!entry.getValue().isJsonArray()) continue;
            // This check also sees plain keys copied from the block, so a level given there
            // directly can be overridden too. Non-array override values are skipped without a
            // warning.
            if (!resolved.has(level) || !resolved.get(level).isJsonArray()) {
                warn.accept("CommandRewards skill '" + skillKey + "' levelOverrides key '" + level
                    + "' does not match any level in template - use extraLevels for new entries. Skipped.");
                continue;
            }
            // The override array replaces the template's array outright; its entries are not
            // merged.
            resolved.add(level, entry.getValue());
        }
    }

    private static void appendExtraLevels(
        @Nonnull JsonObject resolved,
        @Nonnull JsonObject extras,
        @Nonnull String skillKey,
        @Nonnull Consumer<String> warn
    ) {
        for (Map.Entry<String, JsonElement> entry : extras.entrySet()) {
            String level = entry.getKey();
            if (!entry.getValue().isJsonArray()) continue;
            // Any existing key counts as a collision, not only array levels. Example: with
            // template levels 10 and 20 and extras 20 and 30, only 30 is added.
            if (resolved.has(level)) {
                warn.accept("CommandRewards skill '" + skillKey + "' extraLevels key '" + level
                    + "' collides with a template level - use levelOverrides to modify it. Skipped.");
                continue;
            }
            resolved.add(level, entry.getValue());
        }
    }
}
