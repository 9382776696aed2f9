package com.eltavan.mmoskilltree.migrate;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.common.factor.FactorCondition;
import com.eltavan.common.loot.reward.RewardJson;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.asset.QuestAsset;
import com.eltavan.mmoskilltree.config.template.QuestTemplateResolver;
import com.eltavan.mmoskilltree.content.SharedSchemaJson;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.content.gate.GateJson;
import com.eltavan.mmoskilltree.content.gate.GateSpecs;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.util.JsonKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Rewrites a legacy quest authoring body into the shared quest asset shape.
 *
 * <p>A body carrying {@code extends} is first resolved against the supplied templates with
 * {@link QuestTemplateResolver}. The resolved body is then normalized to PascalCase keys and regrouped into
 * the shared groups ({@code Text}, {@code Listing}, {@code Flow}, {@code Repeat}, {@code Npc}, {@code Requires},
 * {@code Objectives}, {@code Rewards}, {@code Meta}). Objectives are read through this mod's own
 * {@link ObjectiveSpec} codec and rewards through {@link RewardJson} with the {@link RewardSpecs} vocabulary;
 * the converted body is finally decoded through the shared quest codec, and a body it refuses is reported as
 * {@link Refused}.
 *
 * <p>What the shared schema has no home for is listed in {@link Notes}; unrecognized keys are carried through
 * verbatim and named there as well.
 *
 * <p>{@link #convert(String, JsonObject, Map)} stays pure: it maps one legacy body against an explicit template
 * map and writes nothing.
 */
public final class LegacyQuestConverter {

    private static final String RESERVED_ID_CHARACTERS = "|=:,#";

    private LegacyQuestConverter() {}

    /** The conversion outcome for one quest body. */
    public sealed interface Outcome permits Converted, Refused {
        /** The id the converted body answers to, or a placeholder when there was none to read. */
        @Nonnull
        String id();
    }

    /**
     * The body converted and decoded through the shared quest codec.
     *
     * @param id    the quest id
     * @param body  the converted shared-shape JSON
     * @param asset the decoded asset the converted body produced
     * @param notes what was dropped, approximated, or carried through verbatim
     */
    public record Converted(@Nonnull String id, @Nonnull JsonObject body,
                            @Nonnull QuestAsset asset, @Nonnull Notes notes) implements Outcome {
    }

    /**
     * The body could not become a quest the codec would accept.
     *
     * @param id     the quest id, or a placeholder when there was none to read
     * @param reason why the body stopped here
     */
    public record Refused(@Nonnull String id, @Nonnull String reason) implements Outcome {
    }

    /** What a conversion gave up on and what it only approximated. */
    public static final class Notes {
        private final List<String> dropped = new ArrayList<>();
        private final List<String> warnings = new ArrayList<>();
        private final List<String> preserved = new ArrayList<>();

        /** Authored keys with no home in the shared schema; the value did not reach the file. */
        @Nonnull
        public List<String> dropped() {
            return List.copyOf(dropped);
        }

        /** Values this conversion could not honor exactly. */
        @Nonnull
        public List<String> warnings() {
            return List.copyOf(warnings);
        }

        /** Unrecognized keys the conversion carried through verbatim. */
        @Nonnull
        public List<String> preserved() {
            return List.copyOf(preserved);
        }

        public boolean isEmpty() {
            return dropped.isEmpty() && warnings.isEmpty() && preserved.isEmpty();
        }

        /** Every note as one readable line. */
        @Nonnull
        public List<String> lines() {
            List<String> out = new ArrayList<>();
            for (final String d : dropped) {
                out.add("Not carried: " + d + (d.endsWith(".") ? "" : "."));
            }
            for (final String w : warnings) {
                out.add("Check: " + w + (w.endsWith(".") ? "" : "."));
            }
            if (!preserved.isEmpty()) {
                out.add("Unrecognised " + String.join(", ", preserved)
                        + " carried through verbatim; nothing reads them, so delete them once you have checked.");
            }
            return out;
        }
    }

    /**
     * Converts one legacy body. The id is the body's own `id`, falling back to {@code idHint} only when the
     * body carries none. A body with neither is refused.
     *
     * <p>A body carrying `extends` is resolved against {@code templates} first, keyed by template id.
     */
    @Nonnull
    public static Outcome convert(@Nullable String idHint, @Nonnull JsonObject legacy,
                                  @Nonnull Map<String, JsonObject> templates) {
        final String authoredId = stringOrNull(legacy, "id");
        // An authored id is used as written, while the hint is trimmed and lower-cased; an id of
        // "Forest_Hunt" from the body stays as is, but a hint of " Forest_Hunt " becomes
        // "forest_hunt".
        final String id = authoredId != null
                ? authoredId
                : (idHint != null && !idHint.isBlank() ? idHint.trim().toLowerCase(Locale.ROOT) : null);
        if (id == null) {
            // The placeholder stands in for the id because there is none to put in a Refused
            // outcome; nothing downstream may treat it as a real quest id.
            return new Refused("<no id>", "has no id; every quest needs one, since a player's progress is filed under it");
        }
        // These characters separate parts of a saved progress key, so an id holding one could
        // collide with or split another quest's key; the same rule is applied to objective ids.
        if (hasReservedCharacter(id)) {
            return new Refused(id, "the id '" + id
                    + "' carries a reserved character (|=:,#), which a saved progress key cannot hold");
        }
        final Notes notes = new Notes();
        final JsonObject effective;
        if (JsonKeys.has(legacy, "extends")) {
            final List<String> resolverWarnings = new ArrayList<>();
            // The resolver reports through the callback while it runs; its warnings are collected
            // apart and only copied into the notes once resolution succeeds, so a refused body
            // carries none of them.
            effective = QuestTemplateResolver.resolveQuest(id, legacy, templates, resolverWarnings::add);
            // A null result is read as a missing template; the refusal lists the loaded template
            // ids so the author can see which name did not match.
            if (effective == null) {
                final String templateId = stringOrNull(legacy, "extends");
                return new Refused(id, "extends the template '" + templateId
                        + "', which no loaded pack provides (loaded templates: " + templates.keySet() + ")");
            }
            notes.warnings.addAll(resolverWarnings);
        } else {
            effective = legacy;
        }
        // A disable stub skips the whole second stage, so its $-keys and id are not carried; the
        // body is exactly {"Enabled": false}.
        final JsonObject body = isDisableStub(effective)
                ? disableStub()
                : sharedBody(id, effective, normalize(effective), notes);
        // This check runs on the converted body, after objectives that failed to read were already
        // left out, so a quest whose every step was dropped is refused here rather than by the
        // codec.
        if (hasNothingToDo(body)) {
            return new Refused(id, "has nothing to do: no objective survived and no hand-in place (turnInNpcId) names "
                    + "a character, so it could never be finished; give it an objective, or set enabled false to switch it off");
        }
        final QuestAsset asset;
        try {
            // Any exception from the codec becomes a Refused outcome, so callers only ever see the
            // two Outcome kinds.
            asset = decode(id, body);
        } catch (final Exception e) {
            return new Refused(id, "the shared quest codec refused the converted body: " + describe(e));
        }
        if (asset == null) {
            return new Refused(id, "the shared quest codec produced no quest from the converted body");
        }
        return new Converted(id, body, asset, notes);
    }

    /** Converts one legacy body that extends nothing. */
    @Nonnull
    public static Outcome convert(@Nonnull JsonObject legacy) {
        return convert(null, legacy, Map.of());
    }

    /** Decodes a shared-form body through the shared quest codec. */
    @Nullable
    public static QuestAsset decode(@Nonnull String id, @Nonnull JsonObject sharedBody) throws Exception {
        // The asset id passed to the codec is the quest id, so decode errors and inherited-asset
        // lookups are keyed by it.
        final AssetExtraInfo.Data data = new AssetExtraInfo.Data(QuestAsset.class, id, null);
        return QuestAsset.CODEC.decodeAndInheritJsonAsset(
                RawJsonReader.fromJsonString(sharedBody.toString()), null, new AssetExtraInfo(data));
    }

    /**
     * Whether a body is already in the shared shape, so it needs no conversion: an objectives array, a
     * {@code quests} list or an {@code id} mark a legacy body, while a {@code Text} group or an objectives
     * object mark a shared one.
     */
    public static boolean isSharedShape(@Nonnull JsonObject body) {
        // Legacy marks are tested first: a body with an objectives array or an id is legacy even
        // if it also carries a Text group.
        final JsonElement objectives = JsonKeys.get(body, "objectives");
        if (objectives != null && objectives.isJsonArray()) {
            return false;
        }
        if (JsonKeys.has(body, "quests") || JsonKeys.has(body, "id")) {
            return false;
        }
        final JsonElement text = JsonKeys.get(body, "Text");
        return (text != null && text.isJsonObject())
                || (objectives != null && objectives.isJsonObject());
    }

    /**
     * A quest authored as {@code { "id": ..., "enabled": false }} alone, with at most {@code $}-keys beside
     * it. It converts to a bare {@code "Enabled": false} body.
     */
    public static boolean isDisableStub(@Nonnull JsonObject body) {
        final JsonElement enabled = JsonKeys.get(body, "enabled");
        // Only a real JSON boolean false qualifies; a string "false" or a missing enabled key is
        // not a stub, unlike boolOrNull, which accepts strings.
        if (enabled == null || !enabled.isJsonPrimitive() || !enabled.getAsJsonPrimitive().isBoolean()
                || enabled.getAsBoolean()) {
            return false;
        }
        for (final String key : body.keySet()) {
            final String lower = key.toLowerCase(Locale.ROOT);
            // Keys are compared lower-cased, so "ID" or "Enabled" count, while any other key, even
            // an empty objectives list, makes the body a normal quest.
            if (!lower.equals("id") && !lower.equals("enabled") && !lower.startsWith("$")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether a converted body could never be finished: it is not disabled, has no objective, and names no
     * hand-in character. A hand-in of {@code "giver"} counts only when the quest also names a {@code ViewId}.
     */
    private static boolean hasNothingToDo(@Nonnull JsonObject body) {
        final JsonElement enabled = body.get("Enabled");
        // A disabled quest is never reported as having nothing to do, since it can never be
        // started anyway.
        if (enabled != null && enabled.isJsonPrimitive() && !enabled.getAsBoolean()) {
            return false;
        }
        final JsonElement objectives = body.get("Objectives");
        if (objectives != null && objectives.isJsonObject() && objectives.getAsJsonObject().size() > 0) {
            return false;
        }
        final JsonElement npc = body.get("Npc");
        if (npc != null && npc.isJsonObject()) {
            final String turnInId = stringOrNull(npc.getAsJsonObject(), "TurnInId");
            if (turnInId == null) {
                return true;
            }
            // A "giver" hand-in only resolves to a character through the quest's own ViewId;
            // without one the quest has no finish point, matching the warning written in
            // sharedBody.
            return turnInId.trim().equalsIgnoreCase("giver")
                    && stringOrNull(npc.getAsJsonObject(), "ViewId") == null;
        }
        return true;
    }

    @Nonnull
    private static JsonObject disableStub() {
        final JsonObject out = new JsonObject();
        out.addProperty("Enabled", false);
        return out;
    }

    // ------------------------------------------------------------------
    // Stage one: legacy keys in, PascalCase keys out.
    // ------------------------------------------------------------------

    /**
     * Renames the legacy keys to PascalCase, drops the inheritance plumbing, and folds the legacy level
     * requirements ({@code requirements}, {@code requiresSkills}) into {@code MinLevel} and
     * {@code SkillRequirements}.
     */
    @Nonnull
    public static JsonObject normalize(@Nonnull JsonObject src) {
        final JsonObject out = new JsonObject();
        // Level floors from every requirement entry fold into one value here and are only written
        // after the loop, so key order in the body does not matter.
        int minLevel = 0;
        final JsonArray reqSkills = new JsonArray();
        final JsonArray mapSkills = new JsonArray();
        for (final Map.Entry<String, JsonElement> e : src.entrySet()) {
            final String key = e.getKey();
            final JsonElement v = e.getValue();
            switch (key.toLowerCase(Locale.ROOT)) {
                // Keys are matched lower-cased, so "Extends" or "ID" are dropped just like their
                // camelCase spellings; this set must stay in step with CONSUMED_KEYS.
                case "id", "extends", "params", "objectiveoverrides", "extraobjectives" -> {
                    // identity / inheritance plumbing: resolved or consumed elsewhere.
                }
                case "tags" -> out.add("QuestTags", v);
                case "variables" -> out.add("Variables", v);
                case "prerequisites" -> {
                    // An array or a single string is a list of quest ids; an object is a gate block, carried as Requires.
                    if (v != null && (v.isJsonArray() || v.isJsonPrimitive())) {
                        out.add("Prerequisites", v);
                    } else if (v != null && v.isJsonObject()) {
                        out.add("Requires", pascalizeDeep(v));
                    }
                }
                case "requirements" -> {
                    // A single requirement object or an array of them; the highest level floor wins.
                    if (v != null && v.isJsonObject()) {
                        // Max, not sum: requirements [{minLevel: 5}, {minLevel: 12}] give MinLevel
                        // 12, while every skill floor is kept as its own entry.
                        minLevel = Math.max(minLevel, foldRequirement(v.getAsJsonObject(), reqSkills));
                    } else if (v != null && v.isJsonArray()) {
                        for (final JsonElement el : v.getAsJsonArray()) {
                            if (el != null && el.isJsonObject()) {
                                minLevel = Math.max(minLevel, foldRequirement(el.getAsJsonObject(), reqSkills));
                            }
                        }
                    }
                }
                case "requiresskills" -> {
                    // { skillId: minLevel, ... }, added to the skill floors.
                    if (v != null && v.isJsonObject()) {
                        for (final Map.Entry<String, JsonElement> s : v.getAsJsonObject().entrySet()) {
                            // A primitive string that is not a number throws NumberFormatException
                            // from getAsInt and is skipped below; a nested object or array is
                            // skipped here.
                            if (!s.getValue().isJsonPrimitive()) continue;
                            try {
                                final int lvl = s.getValue().getAsInt();
                                // Zero or negative levels add no floor.
                                if (lvl > 0) mapSkills.add(skillReq(s.getKey(), lvl));
                            } catch (final NumberFormatException nfe) {
                                // unparseable map value contributes no floor.
                            }
                        }
                    }
                }
                // Only these three subtrees are pascalized throughout; every other value keeps its
                // inner keys as authored.
                case "objectives", "rewards", "visibility" -> out.add(pascalKey(key), pascalizeDeep(v));
                // An authored PascalCase key that also matches a case above is handled there, so
                // "MinLevel" written directly lands here and may be overwritten by the folded
                // value written after the loop.
                default -> out.add(pascalKey(key), v);
            }
        }
        if (minLevel > 0) out.addProperty("MinLevel", minLevel);
        if (reqSkills.size() > 0 || mapSkills.size() > 0) {
            final JsonArray all = new JsonArray();
            // Floors from requirements come before those from requiresSkills; duplicates for the
            // same skill are not merged.
            all.addAll(reqSkills);
            all.addAll(mapSkills);
            out.add("SkillRequirements", all);
        }
        return out;
    }

    /** The level floor one requirement object contributes; its skill floor, if any, lands in {@code reqSkills}. */
    private static int foldRequirement(@Nonnull JsonObject req, @Nonnull JsonArray reqSkills) {
        final int minLevel = intOrDefault(req, "minLevel", 0);
        final String skill = stringOrNull(req, "minSkill");
        final int skillLevel = intOrDefault(req, "minSkillLevel", 0);
        // A skill floor needs both a non-blank skill and a positive level; one without the other
        // adds nothing.
        if (skill != null && skillLevel > 0) reqSkills.add(skillReq(skill, skillLevel));
        return minLevel;
    }

    @Nonnull
    private static JsonObject skillReq(@Nonnull String skill, int level) {
        final JsonObject o = new JsonObject();
        o.addProperty("Skill", skill);
        o.addProperty("Level", level);
        return o;
    }

    /** PascalCase every object key in the subtree; leaf values and array order pass through. */
    @Nullable
    private static JsonElement pascalizeDeep(@Nullable JsonElement el) {
        if (el == null) return null;
        if (el.isJsonObject()) {
            final JsonObject out = new JsonObject();
            for (final Map.Entry<String, JsonElement> e : el.getAsJsonObject().entrySet()) {
                out.add(pascalKey(e.getKey()), pascalizeDeep(e.getValue()));
            }
            return out;
        }
        if (el.isJsonArray()) {
            final JsonArray out = new JsonArray();
            for (final JsonElement e : el.getAsJsonArray()) out.add(pascalizeDeep(e));
            return out;
        }
        return el;
    }

    /**
     * camelCase to PascalCase; a key already starting upper case is kept. The legacy {@code requiredAmount}
     * and {@code triggerType} spellings map to {@code Amount} and {@code Type}.
     */
    @Nonnull
    private static String pascalKey(@Nonnull String key) {
        if (key.isEmpty()) return key;
        // These two renames apply at every depth pascalizeDeep reaches, not only to objective
        // leaves.
        if (key.equalsIgnoreCase("requiredAmount")) return "Amount";
        if (key.equalsIgnoreCase("triggerType")) return "Type";
        final char c = key.charAt(0);
        // Only the first character changes, so "npc_view_id" becomes "Npc_view_id"; snake_case is
        // not converted.
        return Character.isUpperCase(c) ? key : Character.toUpperCase(c) + key.substring(1);
    }

    // ------------------------------------------------------------------
    // Stage two: normalized keys in, shared groups out.
    // ------------------------------------------------------------------

    /** Lower-cased legacy keys that normalize() consumes or renames. */
    private static final Set<String> CONSUMED_KEYS = Set.of(
            "id", "extends", "params", "objectiveoverrides", "extraobjectives",
            "tags", "variables", "prerequisites", "requirements", "requiresskills");

    @Nonnull
    private static JsonObject sharedBody(@Nonnull String id, @Nonnull JsonObject raw,
                                         @Nonnull JsonObject n, @Nonnull Notes notes) {
        final JsonObject out = new JsonObject();

        // $-keys are carried first, unchanged and in authoring order.
        for (final Map.Entry<String, JsonElement> e : raw.entrySet()) {
            // $-keys are read from the raw body because normalize renames them with pascalKey only
            // in the default branch, where "$" stays unchanged but their position would follow
            // other keys.
            if (e.getKey().startsWith("$")) out.add(e.getKey(), e.getValue());
        }

        final Boolean enabled = boolOrNull(n, "Enabled");
        if (enabled != null) out.addProperty("Enabled", enabled);
        // Text is always written, since it at least holds the derived title and flavor keys; this
        // also marks the result as shared shape.
        out.add("Text", text(id, n, notes));

        final JsonObject listing = listing(n, notes);
        addGroup(out, "Listing", listing);

        final JsonObject flow = new JsonObject();
        for (final String leaf : List.of("AutoAccept", "AutoTrack", "Sequential", "HideLockedSteps")) {
            final Boolean value = boolOrNull(n, leaf);
            if (value != null) flow.addProperty(leaf, value);
        }
        addGroup(out, "Flow", flow);

        final JsonObject repeat = repeat(n, notes);
        if (repeat != null) out.add("Repeat", repeat);

        // stampOnPark has no shared-schema counterpart; it is named rather than carried.
        if (JsonKeys.has(n, "StampOnPark")) {
            // The key is recognized in KNOWN_KEYS so it is named here instead of also being listed
            // as preserved.
            notes.dropped.add("stampOnPark, a knob the fold never honoured and which the shared schema "
                    + "removed; the completion record is stamped at both terminal moments now, so nothing replaces it");
        }

        // npc links move into the Npc group.
        final JsonObject npc = new JsonObject();
        final String viewId = stringOrNull(n, "NpcViewId");
        final String turnInId = stringOrNull(n, "TurnInNpcId");
        if (viewId != null) npc.addProperty("ViewId", viewId);
        if (turnInId != null) {
            npc.addProperty("TurnInId", turnInId);
            // The hand-in is still written as authored; the warning only explains why no
            // report-back step will appear.
            if (viewId == null && turnInId.trim().equalsIgnoreCase("giver")) {
                notes.warnings.add("turnInNpcId 'giver' names the quest's own giver, but the quest has no "
                        + "npcViewId, so no report-back step is added; give the quest an npcViewId or name the character");
            }
        }
        addGroup(out, "Npc", npc);
        final JsonElement turnInAt = n.get("TurnInAt");
        if (turnInAt != null && turnInAt.isJsonPrimitive()) out.add("TurnInAt", turnInAt);
        final String completionDialogue = stringOrNull(n, "CompletionDialogue");
        if (completionDialogue != null) out.addProperty("CompletionDialogue", completionDialogue.trim());

        // A gate with no conditions is expected to come back null, so an open gate writes no
        // Requires group.
        final JsonObject requires = SharedSchemaJson.gate(mergedRequires(n));
        if (requires != null) out.add("Requires", requires);

        // Objectives and rewards are read from the authored body, not the normalized one, because
        // their readers do their own key handling on the original spelling.
        final JsonObject objectives = objectives(raw, notes);
        if (!objectives.entrySet().isEmpty()) out.add("Objectives", objectives);

        // All rewards land in one bucket: Auto when autoClaimRewards is true, Claim otherwise.
        final JsonArray rewards = rewards(raw, notes);
        if (rewards != null) {
            final JsonObject buckets = new JsonObject();
            // Only a true AutoClaimRewards selects Auto; false, missing or an unreadable value all
            // give Claim.
            buckets.add(Boolean.TRUE.equals(boolOrNull(n, "AutoClaimRewards")) ? "Auto" : "Claim", rewards);
            out.add("Rewards", buckets);
        }

        final JsonElement indicator = n.get("Indicator");
        if (indicator != null && indicator.isJsonObject()) out.add("Indicator", indicator);

        // npcRequiredToAccept rides the namespaced Meta block.
        final Boolean npcOnly = boolOrNull(n, "NpcRequiredToAccept");
        if (npcOnly != null) {
            final JsonObject knobs = new JsonObject();
            knobs.addProperty("NpcOnly", npcOnly);
            final JsonObject meta = new JsonObject();
            meta.add("mmoskilltree", knobs);
            out.add("Meta", meta);
        }

        // NpcDisplayName and Variables have no home in the shared schema; a non-empty one is named.
        for (final String dead : List.of("NpcDisplayName", "Variables")) {
            final JsonElement value = n.get(dead);
            // A present but empty object counts as not authored, so an empty variables block adds
            // no note.
            final boolean authored = value != null && !value.isJsonNull()
                    && !(value.isJsonObject() && value.getAsJsonObject().size() == 0);
            if (authored) {
                // The note names the key in its legacy camelCase spelling, which is what the
                // author wrote.
                notes.dropped.add((java.lang.Character.toLowerCase(dead.charAt(0)) + dead.substring(1))
                        + ", which the shared schema has no home for");
            }
        }

        // Keys neither consumed nor known are carried through verbatim and named in the notes.
        for (final Map.Entry<String, JsonElement> e : raw.entrySet()) {
            final String key = e.getKey();
            if (key.startsWith("$")) continue;
            // Keys are tested both as consumed lower-case legacy names and as known PascalCase
            // names, so "description" and "Description" are both recognized and neither is
            // carried.
            if (CONSUMED_KEYS.contains(key.toLowerCase(Locale.ROOT))) continue;
            if (KNOWN_KEYS.contains(pascalKey(key))) continue;
            out.add(key, e.getValue());
            notes.preserved.add("key '" + key + "'");
        }

        return out;
    }

    /**
     * The visible words: title and flavor keys (defaulting to {@code quest.<id>.title} and
     * {@code quest.<id>.flavor}), a display name that differs from the id, text args and lore markdown.
     */
    @Nonnull
    private static JsonObject text(@Nonnull String id, @Nonnull JsonObject n, @Nonnull Notes notes) {
        final JsonObject text = new JsonObject();
        final String titleKey = stringOrNull(n, "TitleKey");
        final String flavorKey = stringOrNull(n, "FlavorKey");
        // An authored key is carried as authored; otherwise the key is derived from the id.
        text.addProperty("TitleKey", titleKey != null ? titleKey : "quest." + id + ".title");
        text.addProperty("FlavorKey", flavorKey != null ? flavorKey : "quest." + id + ".flavor");
        final String displayName = stringOrNull(n, "DisplayName");
        // A display name equal to the id, after trimming, adds nothing and is left out.
        if (displayName != null && !displayName.trim().equals(id)) {
            text.addProperty("DisplayName", displayName);
        }

        final JsonObject args = new JsonObject();
        addStrings(args, "Title", stringList(n.get("TitleArgs")));
        addStrings(args, "Flavor", stringList(n.get("FlavorArgs")));
        addGroup(text, "TextArgs", args);

        final JsonObject lore = new JsonObject();
        final String incomplete = stringOrNull(n, "IncompleteMarkdown");
        final String active = stringOrNull(n, "ActiveMarkdown");
        final String complete = stringOrNull(n, "CompleteMarkdown");
        if (incomplete != null) lore.addProperty("Incomplete", incomplete);
        if (active != null) lore.addProperty("Active", active);
        if (complete != null) lore.addProperty("Complete", complete);
        addGroup(text, "Lore", lore);

        if (stringOrNull(n, "Description") != null) {
            notes.dropped.add("the raw description, which the shared schema has no home for because "
                    + "flavor text is a localization key; it now reads from quest." + id + ".flavor");
        }
        return text;
    }

    /** Category, sort order, tags, and what the legacy visibility block turns into. */
    @Nonnull
    private static JsonObject listing(@Nonnull JsonObject n, @Nonnull Notes notes) {
        final JsonObject listing = new JsonObject();
        final String category = stringOrNull(n, "Category");
        if (category != null) listing.addProperty("Category", category);
        final JsonElement sortOrder = n.get("SortOrder");
        // Only a JSON number is accepted; a numeric string is dropped, and getAsInt truncates a
        // fraction such as 2.7 to 2.
        if (sortOrder != null && sortOrder.isJsonPrimitive() && sortOrder.getAsJsonPrimitive().isNumber()) {
            listing.addProperty("SortOrder", sortOrder.getAsInt());
        }
        addStrings(listing, "Tags", stringList(n.get("QuestTags")));

        final JsonElement visibilityEl = n.get("Visibility");
        final JsonObject visibility = visibilityEl != null && visibilityEl.isJsonObject()
                ? visibilityEl.getAsJsonObject() : null;
        if (visibility == null) return listing;

        final Boolean hidden = boolOrNull(visibility, "Hidden");
        final String node = stringOrNull(visibility, "Permission");
        final Boolean requirePrerequisites = boolOrNull(visibility, "RequirePrerequisites");
        final boolean requireLevel = Boolean.TRUE.equals(boolOrNull(visibility, "RequireLevel"));

        // Hidden false and hidden absent both take this branch, but only an explicit false writes
        // RequirePrerequisites false.
        if (!Boolean.TRUE.equals(hidden)) {
            // Without hidden the permission and level conditions hid nothing, so they are named, not carried.
            if (Boolean.FALSE.equals(hidden)) {
                listing.addProperty("RequirePrerequisites", false);
            }
            if (node != null) {
                notes.dropped.add("visibility.permission ('" + node + "'), which did nothing without hidden; to "
                        + "hide the quest behind that node write Listing.ShowWhen {\"Permission\": \"" + node + "\"}");
            }
            if (requireLevel) {
                notes.dropped.add("visibility.requireLevel, which did nothing without hidden; to hide the "
                        + "quest until its level floors are met write them under Listing.ShowWhen");
            }
            return listing;
        }

        // Floors are read from the normalized body, so they come from the folded MinLevel and
        // SkillRequirements built in normalize.
        final List<FactorCondition> floors = requireLevel ? levelFloors(n) : List.of();
        if (requireLevel && floors.isEmpty()) {
            notes.warnings.add("visibility.requireLevel was set but the quest names no level floor "
                    + "(no minLevel, requirements or requiresSkills), so it hid nothing; the quest is listed as before");
        }
        // With hidden true, a permission or a level floor turns listing visibility into a ShowWhen
        // gate; without either, the quest is listed once its prerequisites are met.
        final boolean conditioned = node != null || !floors.isEmpty();
        if (conditioned) {
            // The permission and level floors become the ShowWhen gate.
            GateSpec showWhen = GateSpec.OPEN;
            showWhen = GateSpecs.withFactors(showWhen, floors);
            showWhen = GateSpecs.withPermission(showWhen, node);
            final JsonObject block = SharedSchemaJson.gate(showWhen);
            if (block != null) listing.add("ShowWhen", block);
            if (Boolean.TRUE.equals(requirePrerequisites)) {
                listing.addProperty("RequirePrerequisites", true);
            }
        } else if (!requireLevel || Boolean.TRUE.equals(requirePrerequisites)) {
            listing.addProperty("RequirePrerequisites", true);
        }
        return listing;
    }

    /** The quest's level floors (MinLevel and SkillRequirements) as gate factors. */
    @Nonnull
    private static List<FactorCondition> levelFloors(@Nonnull JsonObject n) {
        final List<FactorCondition> out = new ArrayList<>();
        final int minLevel = intOrDefault(n, "MinLevel", 0);
        if (minLevel > 0) out.add(GateFactors.totalLevel(minLevel));
        for (final SkillFloor floor : skillFloors(n)) {
            out.add(GateFactors.skillLevel(floor.skill(), floor.level()));
        }
        return out;
    }

    /** One skill-level floor read from SkillRequirements. */
    private record SkillFloor(@Nonnull String skill, int level) {}

    /** Every skill floor in SkillRequirements; blank skills and non-positive levels are skipped. */
    @Nonnull
    private static List<SkillFloor> skillFloors(@Nonnull JsonObject n) {
        final List<SkillFloor> out = new ArrayList<>();
        final JsonElement list = n.get("SkillRequirements");
        if (list != null && list.isJsonArray()) {
            for (final JsonElement el : list.getAsJsonArray()) {
                if (el != null && el.isJsonObject()) {
                    final String skill = stringOrNull(el.getAsJsonObject(), "Skill");
                    final int level = intOrDefault(el.getAsJsonObject(), "Level", 0);
                    if (skill != null && level > 0) out.add(new SkillFloor(skill.trim(), level));
                }
            }
        }
        return out;
    }

    /**
     * The Repeat block for a repeatable quest, or null. On a quest that is not repeatable, an authored
     * cooldown or reset list is left out with a warning, since writing the block would make the quest
     * repeatable.
     */
    @Nullable
    private static JsonObject repeat(@Nonnull JsonObject n, @Nonnull Notes notes) {
        final boolean repeatable = Boolean.TRUE.equals(boolOrNull(n, "Repeatable"));
        // A negative cooldown is clamped to zero and so treated as not authored.
        final long cooldownSeconds = Math.max(0L, longOrDefault(n, "CooldownSeconds", 0L));
        final List<String> resets = stringList(n.get("ResetsOnComplete"));

        // Writing a Repeat block is what marks the quest repeatable, so an empty block is still
        // returned for a repeatable quest with no cooldown or resets.
        if (repeatable) {
            final JsonObject repeat = new JsonObject();
            if (cooldownSeconds > 0L) repeat.add("Cooldown", SharedSchemaJson.durationGroup(cooldownSeconds));
            addStrings(repeat, "ResetsOnComplete", resets);
            return repeat;
        }
        if (cooldownSeconds > 0L) {
            notes.warnings.add("a cooldownSeconds of " + cooldownSeconds + " was authored on a "
                    + "quest that is not marked repeatable, so it never had any effect and no Repeat block was written");
        }
        if (!resets.isEmpty()) {
            final List<String> quoted = new ArrayList<>();
            for (final String reset : resets) quoted.add("\"" + reset + "\"");
            notes.warnings.add("resetsOnComplete now lives inside the Repeat block, and writing that block is "
                    + "what makes a quest repeatable - so the ids (" + String.join(", ", resets)
                    + ") were left out rather than quietly turning a one-shot quest into a repeatable one. To keep "
                    + "them, decide the quest really is repeatable and write \"Repeat\": { \"ResetsOnComplete\": ["
                    + String.join(", ", quoted) + "] }");
        }
        return null;
    }

    /**
     * Merges the authored {@code Requires} gate block with the flat requirements ({@code RequiresFeatures},
     * the level floors, {@code RequiredAchievements}, {@code Prerequisites} and {@code Permission}) into one gate.
     */
    @Nonnull
    private static GateSpec mergedRequires(@Nonnull JsonObject n) {
        final JsonElement blockEl = n.get("Requires");
        final GateSpec block = blockEl != null && blockEl.isJsonObject()
                ? GateJson.parse(blockEl.getAsJsonObject()) : GateSpec.OPEN;

        final List<FactorCondition> flat = new ArrayList<>();
        for (final String feature : stringList(n.get("RequiresFeatures"))) flat.add(GateFactors.feature(feature));
        // The same level floors may also appear in Listing.ShowWhen; here they gate starting the
        // quest.
        flat.addAll(levelFloors(n));
        for (final String achievement : stringList(n.get("RequiredAchievements"))) flat.add(GateFactors.achievement(achievement));

        // Factors concatenate; quest ids dedup case-insensitively.
        final List<FactorCondition> factors = new ArrayList<>(flat);
        for (final FactorCondition c : block.factorsOrEmpty()) if (c != null && !c.isBlank()) factors.add(c);
        final List<String> quests = new ArrayList<>();
        final Set<String> seen = new LinkedHashSet<>();
        // Flat prerequisites win ties: for ["Intro"] and a block naming "intro", the merged list
        // keeps "Intro" once.
        for (final String q : stringList(n.get("Prerequisites"))) if (seen.add(q.toLowerCase(Locale.ROOT))) quests.add(q);
        for (final String q : block.questsOrEmpty()) if (q != null && !q.isBlank() && seen.add(q.trim().toLowerCase(Locale.ROOT))) quests.add(q.trim());
        final GateSpec merged = GateSpec.of(factors.isEmpty() ? null : factors.toArray(new FactorCondition[0]),
                block.getPermission(), quests.isEmpty() ? null : quests.toArray(new String[0]),
                block.getCustom(), block.getAllOf(), block.getAnyOf(), block.getNot());
        // A flat Permission is applied last, over the block's permission passed above.
        return GateSpecs.withPermission(merged, stringOrNull(n, "Permission"));
    }

    /** The legacy objectives array as an object keyed by step id. {@code legacy} is the authored body. */
    @Nonnull
    private static JsonObject objectives(@Nonnull JsonObject legacy, @Nonnull Notes notes) {
        final JsonObject out = new JsonObject();
        final JsonElement list = JsonKeys.get(legacy, "objectives");
        if (list == null || !list.isJsonArray()) return out;
        for (final JsonElement el : list.getAsJsonArray()) {
            if (el == null || !el.isJsonObject()) continue;
            final JsonObject authored = el.getAsJsonObject();
            // The whole step is pascalized once, so nested leaves read by the codec use PascalCase
            // names, and requiredAmount or triggerType become Amount and Type.
            final JsonObject raw = pascalizeDeep(authored).getAsJsonObject();
            final String stepId = stringOrNull(raw, "Id");
            if (stepId == null) {
                notes.warnings.add("an objective with no id was left out; every step needs one, since a player's "
                        + "progress is filed under it");
                continue;
            }
            // The trimmed id is both the step key and the id checked for reserved characters; a
            // later step with the same id replaces the earlier one in the object.
            final String id = stepId.trim();
            if (hasReservedCharacter(id)) {
                notes.warnings.add("objective id '" + id + "' carries a reserved character (|=:,#), so the "
                        + "step was left out");
                continue;
            }
            final String what = "objective '" + id + "'";
            final JsonObject leaves = objectiveLeaves(raw, id, notes);
            final int order = intOrDefault(raw, "Order", 0);
            // Order 0 is the default and is not written.
            if (order != 0) leaves.addProperty("Order", order);
            final String turnInNpcId = stringOrNull(raw, "TurnInNpcId");
            if (turnInNpcId != null) leaves.addProperty("TurnInNpcId", turnInNpcId);
            final JsonElement indicator = raw.get("Indicator");
            if (indicator != null && indicator.isJsonObject()) leaves.add("Indicator", indicator);
            final String displayText = stringOrNull(raw, "DisplayText");
            if (displayText != null) {
                notes.dropped.add(what + " carried a raw displayText ('" + displayText + "'), which the shared "
                        + "schema has no home for because step text is a localization key; author a TextKey instead");
            }
            if (stringOrNull(raw, "DetailMarkdown") != null) {
                notes.dropped.add(what + " carried detailMarkdown, which the shared schema has no home for");
            }
            // Unknown step keys are carried onto the step verbatim and named in the notes.
            for (final Map.Entry<String, JsonElement> e : authored.entrySet()) {
                // Unknown keys are tested on the authored spelling and carried unpascalized,
                // exactly as written.
                if (!KNOWN_OBJECTIVE_KEYS.contains(pascalKey(e.getKey())) && !e.getKey().startsWith("$")) {
                    leaves.add(e.getKey(), e.getValue());
                    notes.preserved.add(what + " key '" + e.getKey() + "'");
                }
            }
            out.add(id, leaves);
        }
        return out;
    }

    /**
     * The step's leaves, read through this mod's own {@link ObjectiveSpec} codec. When that reader cannot
     * read the step, its kind, target, qualifier, amount, zone and text key are carried as written.
     */
    @Nonnull
    private static JsonObject objectiveLeaves(@Nonnull JsonObject raw, @Nonnull String id,
                                              @Nonnull Notes notes) {
        final String textKey = stringOrNull(raw, "TextKey");
        ObjectiveSpec spec = null;
        try {
            final ObjectiveSpec.Draft draft = ObjectiveSpec.CODEC.decodeJson(
                    RawJsonReader.fromJsonString(raw.toString()), new ExtraInfo());
            // The codec's draft is turned into a spec with a fixed 1L; the value only feeds toSpec
            // here.
            spec = draft == null ? null : draft.toSpec(1L);
        } catch (final Exception e) {
            notes.warnings.add("objective '" + id + "' could not be read through this mod's own objective "
                    + "reader (" + describe(e) + "); its leaves were carried as written");
        }
        // The text key is passed beside the spec so an authored TextKey survives the round trip
        // through the codec.
        if (spec != null) return SharedSchemaJson.objectiveLeaves(spec, textKey);

        final JsonObject leaves = new JsonObject();
        final String kind = stringOrNull(raw, "Type");
        if (kind != null) {
            leaves.addProperty("Kind", kind.trim());
            // Reaching this fallback with a kind means the codec could not read the step, which is
            // taken as a kind this mod does not produce.
            notes.warnings.add("objective '" + id + "' asks for kind '" + kind.trim()
                    + "', which this mod does not produce; carried as written, and /mmoconfig validate reports it "
                    + "as UNKNOWN_KIND if nothing on the server produces it");
        }
        for (final String leaf : List.of("Target", "MatchMode", "Qualifier", "QualifierMatchMode", "Amount", "Zone")) {
            final JsonElement value = raw.get(leaf);
            // Only primitive values are carried in the fallback; a nested object under these names
            // is dropped.
            if (value != null && value.isJsonPrimitive()) leaves.add(leaf, value);
        }
        final JsonElement targets = raw.get("Targets");
        if (targets != null && targets.isJsonArray()) leaves.add("Targets", targets);
        final JsonElement qualifiers = raw.get("Qualifiers");
        if (qualifiers != null && qualifiers.isJsonArray()) leaves.add("Qualifiers", qualifiers);
        if (textKey != null) leaves.addProperty("TextKey", textKey);
        return leaves;
    }

    @Nullable
    private static JsonArray rewards(@Nonnull JsonObject legacy, @Nonnull Notes notes) {
        final JsonElement list = JsonKeys.get(legacy, "rewards");
        if (list == null || !list.isJsonArray()) return null;
        final RewardJson reader = RewardJson.using(
                RewardSpecs::canonicalKind, RewardSpecs::canonicalParamKey, RewardSpecs::refusalReason,
                notes.warnings::add);
        final JsonArray out = new JsonArray();
        int index = 0;
        for (final JsonElement el : list.getAsJsonArray()) {
            // The index counts every array entry, skipped ones included, so "reward 3" names the
            // third authored entry.
            index++;
            if (el == null || !el.isJsonObject()) continue;
            final JsonObject raw = el.getAsJsonObject();
            final RewardSpec spec = reader.parse(flattenedParams(raw), "reward " + index, false);
            // A reward the reader refuses is left out; its reason reaches the notes through the
            // warning callback.
            if (spec == null) continue;
            out.add(SharedSchemaJson.reward(authoredOnly(spec, flattenedParams(raw))));
        }
        // An empty result returns null so no Rewards group is written at all.
        return out.isEmpty() ? null : out;
    }

    /** Lifts the pairs of a nested {@code params} object to the top level of the reward. */
    @Nonnull
    private static JsonObject flattenedParams(@Nonnull JsonObject raw) {
        final JsonElement params = JsonKeys.get(raw, "params");
        if (params != null && params.isJsonObject()) {
            final JsonObject flat = new JsonObject();
            for (final Map.Entry<String, JsonElement> e : raw.entrySet()) {
                // The params key is matched case-insensitively and dropped; top-level pairs come
                // first, so a pair in params overrides a top-level pair of the same exact
                // spelling.
                if (!e.getKey().equalsIgnoreCase("params")) flat.add(e.getKey(), e.getValue());
            }
            for (final Map.Entry<String, JsonElement> e : params.getAsJsonObject().entrySet()) {
                flat.add(e.getKey(), e.getValue());
            }
            return flat;
        }
        return raw;
    }

    /**
     * Drops the {@code queueifoffline} param the reader filled in when the author did not write
     * {@code queueIfOffline}, so only authored knobs are written.
     */
    @Nonnull
    private static RewardSpec authoredOnly(@Nonnull RewardSpec spec, @Nonnull JsonObject raw) {
        // The authored key is looked up through JsonKeys, while the reader's param is matched as
        // exactly "queueifoffline".
        if (JsonKeys.has(raw, "queueIfOffline")) return spec;
        final Map<String, String> params = new LinkedHashMap<>();
        spec.params().forEach((key, value) -> {
            if (!"queueifoffline".equals(key)) params.put(key, value);
        });
        return RewardSpec.of(spec.kind(), params);
    }

    // ------------------------------------------------------------------
    // Shared helpers.
    // ------------------------------------------------------------------

    private static boolean hasReservedCharacter(@Nonnull String id) {
        for (final char c : RESERVED_ID_CHARACTERS.toCharArray()) {
            if (id.indexOf(c) >= 0) return true;
        }
        return false;
    }

    private static void addGroup(@Nonnull JsonObject out, @Nonnull String key, @Nonnull JsonObject group) {
        if (!group.entrySet().isEmpty()) out.add(key, group);
    }

    private static void addStrings(@Nonnull JsonObject out, @Nonnull String key, @Nonnull List<String> values) {
        if (values.isEmpty()) return;
        final JsonArray array = new JsonArray();
        for (final String value : values) array.add(value);
        out.add(key, array);
    }

    @Nonnull
    private static List<String> stringList(@Nullable JsonElement el) {
        // A single string is read as a one-item list, so "tags": "daily" and "tags": ["daily"]
        // give the same result; blank entries are dropped and the rest trimmed.
        if (el == null || el.isJsonNull()) return List.of();
        final List<String> out = new ArrayList<>();
        if (el.isJsonArray()) {
            for (final JsonElement e : el.getAsJsonArray()) {
                if (e != null && e.isJsonPrimitive() && !e.getAsString().isBlank()) out.add(e.getAsString().trim());
            }
        } else if (el.isJsonPrimitive() && !el.getAsString().isBlank()) {
            out.add(el.getAsString().trim());
        }
        return out;
    }

    @Nullable
    private static String stringOrNull(@Nonnull JsonObject json, @Nonnull String key) {
        final JsonElement el = JsonKeys.get(json, key);
        if (el == null || !el.isJsonPrimitive()) return null;
        final String value = el.getAsString();
        // A blank string is treated as absent, so every caller can use null alone for missing or
        // empty.
        return value == null || value.isBlank() ? null : value;
    }

    @Nullable
    private static Boolean boolOrNull(@Nonnull JsonObject json, @Nonnull String key) {
        final JsonElement el = JsonKeys.get(json, key);
        if (el == null || !el.isJsonPrimitive()) return null;
        // String "true" and "false" are also accepted, in any case and with surrounding spaces;
        // anything else is treated as absent.
        if (el.getAsJsonPrimitive().isBoolean()) return el.getAsBoolean();
        final String text = el.getAsString().trim();
        if (text.equalsIgnoreCase("true")) return true;
        if (text.equalsIgnoreCase("false")) return false;
        return null;
    }

    private static int intOrDefault(@Nonnull JsonObject json, @Nonnull String key, int fallback) {
        final JsonElement el = JsonKeys.get(json, key);
        if (el == null || !el.isJsonPrimitive()) return fallback;
        try {
            // A fractional number is truncated by getAsInt rather than rejected.
            return el.getAsInt();
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    private static long longOrDefault(@Nonnull JsonObject json, @Nonnull String key, long fallback) {
        final JsonElement el = JsonKeys.get(json, key);
        if (el == null || !el.isJsonPrimitive()) return fallback;
        try {
            return el.getAsLong();
        } catch (final NumberFormatException e) {
            return fallback;
        }
    }

    @Nonnull
    private static String describe(@Nonnull Throwable t) {
        final String message = t.getMessage();
        // An exception without a message is named by its class, so a refusal reason is never
        // blank.
        return message == null || message.isBlank() ? t.getClass().getSimpleName() : message;
    }

    /** The legacy quest keys this converter recognizes, in PascalCase (post-{@link #pascalKey}). */
    private static final Set<String> KNOWN_KEYS = Set.of(
            "DisplayName", "Description", "TitleKey", "FlavorKey", "TitleArgs", "FlavorArgs",
            "Category", "Enabled", "RequiresFeatures", "SortOrder", "AutoAccept", "AutoTrack",
            "Sequential", "HideLockedSteps",
            "Repeatable", "CooldownSeconds", "Prerequisites", "Requires", "RequiredAchievements",
            "Permission", "MinLevel", "SkillRequirements",
            "AutoClaimRewards", "Objectives", "Rewards", "Visibility", "QuestTags", "ResetsOnComplete",
            "Variables",
            "NpcViewId", "TurnInNpcId", "TurnInAt", "CompletionDialogue", "Indicator", "NpcDisplayName",
            "NpcRequiredToAccept", "IncompleteMarkdown", "ActiveMarkdown", "CompleteMarkdown",
            // retired knob, recognized so it is named in the notes rather than carried through.
            "StampOnPark");

    /** The objective keys this converter recognizes (post-{@link #pascalKey}); the rest are carried through verbatim. */
    private static final Set<String> KNOWN_OBJECTIVE_KEYS = Set.of(
            "Id", "Type", "Target", "Targets", "Amount", "MatchMode",
            "Qualifier", "Qualifiers", "QualifierMatchMode", "Zone",
            "Order", "TurnInNpcId",
            "TextKey", "DisplayText", "DetailMarkdown", "Indicator");
}
