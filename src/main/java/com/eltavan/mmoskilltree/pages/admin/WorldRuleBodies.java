package com.eltavan.mmoskilltree.pages.admin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.world.WorldRulesMatcher;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stateless JSON builders for world-rule entry bodies
 * ({@code Where/Enabled/Rules/[Match]}).
 */
final class WorldRuleBodies {

    private WorldRuleBodies() {}

    /**
     * Builds the {@code Where + Enabled + Rules} body for an add or in-place edit.
     * The {@code Rules} object always carries every key explicitly. A legacy {@code Match}
     * without a {@code Where} is converted to {@code Where}.
     */
    @Nonnull
    static JsonObject ruleBody(@Nullable JsonObject owner, @Nonnull WorldRulesMatcher.Entry entry,
                              boolean enabled,
                              double xpMultiplier, boolean abilities, boolean combat, boolean stats,
                              @Nonnull List<String> disabledSkills, @Nonnull List<String> enabledSkills) {
        JsonObject rules = new JsonObject();
        rules.addProperty("XpMultiplier", xpMultiplier);
        rules.addProperty("AbilitiesEnabled", abilities);
        rules.addProperty("CombatBonusesEnabled", combat);
        rules.addProperty("StatBonusesEnabled", stats);
        rules.add("DisabledSkills", stringArray(disabledSkills));
        rules.add("EnabledSkills", stringArray(enabledSkills));

        JsonObject body = new JsonObject();
        // On edit the Where comes from the owner, so its axes are kept even if the matcher entry
        // differs.
        body.add("Where", whereJson(owner, entry));
        body.addProperty("Enabled", enabled);
        body.add("Rules", rules);

        // Keep the owner's Match when it exists alongside a Where.
        if (owner != null && owner.has("Where") && owner.has("Match")) {
            body.add("Match", owner.get("Match"));
        }
        return body;
    }

    /**
     * Resolves the Where body: on edit, the owner's Where object is carried forward as is.
     * A legacy Match-only entry is converted to {@code {Match: ...}}; without an owner the
     * Where is built from the matcher entry's axes.
     */
    @Nonnull
    static JsonElement whereJson(@Nullable JsonObject owner, @Nonnull WorldRulesMatcher.Entry entry) {
        // A Where that is not an object is ignored, and the Match or the entry's axes are used
        // instead.
        if (owner != null && owner.has("Where") && owner.get("Where").isJsonObject()) {
            // This returns the owner's own object, not a copy, so later changes to the returned
            // body also reach the owner.
            return owner.getAsJsonObject("Where");
        }
        if (owner != null && owner.has("Match")) {
            return whereFromLegacyMatch(owner.get("Match"));
        }
        JsonObject where = new JsonObject();
        addAxis(where, "Match", entry.where.getMatch());
        addAxis(where, "GameplayConfig", entry.where.getGameplayConfig());
        addAxis(where, "ExcludeMatch", entry.where.getExcludeMatch());
        return where;
    }

    /** Wraps a legacy top-level {@code Match} (string or array) as {@code {Match: [...]}}. */
    @Nonnull
    private static JsonObject whereFromLegacyMatch(@Nonnull JsonElement match) {
        JsonArray patterns = new JsonArray();
        if (match.isJsonArray()) {
            // Array elements are copied one by one so the result is always an array; a single
            // string becomes a one-item array.
            for (JsonElement one : match.getAsJsonArray()) patterns.add(one);
        } else {
            patterns.add(match);
        }
        JsonObject where = new JsonObject();
        where.add("Match", patterns);
        return where;
    }

    private static void addAxis(@Nonnull JsonObject where, @Nonnull String key, @Nullable String[] values) {
        // A null axis is left out entirely, while an empty array is written as an empty list.
        if (values == null) return;
        JsonArray arr = new JsonArray();
        // Null entries are skipped so the array holds only strings.
        for (String v : values) if (v != null) arr.add(v);
        where.add(key, arr);
    }

    @Nonnull
    static JsonArray stringArray(@Nonnull List<String> values) {
        JsonArray arr = new JsonArray();
        for (String v : values) arr.add(v);
        return arr;
    }
}
