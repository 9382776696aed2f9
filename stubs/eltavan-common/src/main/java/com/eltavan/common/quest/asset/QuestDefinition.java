// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.ContentText;
import com.eltavan.common.progress.MatchMode;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveKindRegistry;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.progress.gate.FeatureLift;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.validation.Finding;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One quest as authored in the shared schema: the runtime {@link Quest} read from the body, plus what only authoring
 * tools need (the open {@code Meta} bag, the feature conditions lifted out of {@code Requires}).
 */
public final class QuestDefinition {

    static final String DOMAIN = "quest";

    private final Quest quest;
    private final JsonObject meta;
    private final List<FeatureLift.Lifted> lifted;

    public QuestDefinition(@Nonnull Quest quest, @Nonnull JsonObject meta, @Nonnull List<FeatureLift.Lifted> lifted) {
        this.quest = quest;
        this.meta = meta;
        this.lifted = List.copyOf(lifted);
    }

    @Nonnull public String id() { return quest.id(); }
    @Nonnull public Quest quest() { return quest; }
    /** The open {@code Meta} bag: namespace to that mod's own keys. */
    @Nonnull public JsonObject meta() { return meta; }
    @Nonnull public List<FeatureLift.Lifted> lifted() { return lifted; }
    @Nonnull public GateSpec requires() { return quest.requires(); }
    @Nonnull public List<String> resetsOnComplete() { return quest.resetsOnComplete(); }
    @Nullable public String npcViewId() { return quest.npcViewId(); }
    @Nullable public String turnInNpcId() { return quest.turnInNpcId(); }
    @Nonnull public List<ObjectiveDef> objectives() { return quest.objectives(); }
    @Nullable public ObjectiveDef objective(@Nullable String id) { return quest.objective(id); }
    public boolean available() { return quest.available(); }
    @Nonnull public List<RewardSpec> rewards() { return quest.rewards(); }
    @Nullable public Quest.Repeat repeat() { return quest.repeat(); }
    @Nullable public String category() { return quest.category(); }

    // ------------------------------------------------------------------ reading

    /**
     * Reads a shared-schema body. Problems that leave the quest usable are reported as warnings; a body that cannot be
     * a quest (no objectives) is reported as an error and yields null.
     */
    @Nullable
    public static QuestDefinition read(@Nonnull String id, @Nonnull JsonObject body, @Nonnull Consumer<Finding> findings) {
        JsonObject text = object(body, "Text");
        JsonObject listing = object(body, "Listing");
        JsonObject flow = object(body, "Flow");
        JsonObject npc = object(body, "Npc");

        Map<String, String> textKeys = new LinkedHashMap<>();
        Map<String, Integer> steps = new LinkedHashMap<>();
        List<ObjectiveDef> objectives = objectives(id, object(body, "Objectives"), textKeys, steps, findings);
        if (objectives.isEmpty()) {
            findings.accept(Finding.error(DOMAIN, "NO_OBJECTIVES", "Quest '" + id + "' has no objectives", id));
            return null;
        }
        JsonObject rewards = object(body, "Rewards");
        GateSpec requires = gate(id, body.get("Requires"), findings);
        GateSpec showWhen = gate(id, listing.get("ShowWhen"), findings);
        boolean requirePrerequisites = bool(listing, "RequirePrerequisites", false);
        // Listed only under conditions: a ShowWhen gate, or not before its prerequisites are met.
        boolean hidden = bool(listing, "Hidden", !showWhen.isEmpty() || requirePrerequisites);
        Quest quest = new Quest(id,
                text(id, text, textKeys),
                string(listing, "Category"),
                integer(listing, "SortOrder", 0),
                strings(listing.get("Tags")),
                new Quest.Visibility(hidden, requirePrerequisites, showWhen),
                bool(body, "Enabled", true),
                new Quest.Flow(bool(flow, "AutoAccept", false), bool(flow, "AutoTrack", false),
                        bool(flow, "Sequential", false), bool(flow, "HideLockedSteps", false)),
                objectives,
                steps,
                rewards(id, rewards.get("Auto"), findings),
                rewards(id, rewards.get("Claim"), findings),
                requires,
                repeat(body.get("Repeat")),
                string(npc, "ViewId"),
                string(npc, "TurnInId"),
                string(body, "TurnInAt"),
                string(body, "CompletionDialogue"));
        FeatureLift.Result lift = FeatureLift.lift(requires, null, id, msg ->
                findings.accept(Finding.warning(DOMAIN, "REQUIRES", "Quest '" + id + "': " + msg, id)));
        return new QuestDefinition(quest, object(body, "Meta"), lift.lifted());
    }

    @Nonnull
    private static ContentText text(@Nonnull String id, @Nonnull JsonObject text, @Nonnull Map<String, String> textKeys) {
        JsonObject args = object(text, "TextArgs");
        ContentText.Builder b = ContentText.builder();
        for (Map.Entry<String, String> e : textKeys.entrySet()) b.objectiveKey(e.getKey(), e.getValue());
        return b
                .titleKey(string(text, "TitleKey"))
                .titleConventionKey("quest." + id + ".title")
                .displayName(string(text, "DisplayName"))
                .titleArgs(strings(args.get("Title")).toArray())
                .flavorKey(string(text, "FlavorKey"))
                .flavorConventionKey("quest." + id + ".flavor")
                .flavorArgs(strings(args.get("Flavor")).toArray())
                .build();
    }

    @Nonnull
    public static List<ObjectiveDef> objectives(@Nonnull String questId, @Nonnull JsonObject group,
                                                 @Nonnull Map<String, String> textKeys,
                                                 @Nonnull Map<String, Integer> stepOf,
                                                 @Nonnull Consumer<Finding> findings) {
        record Step(int order, int index, ObjectiveDef def) {}
        List<Step> steps = new ArrayList<>();
        int index = 0;
        for (Map.Entry<String, JsonElement> e : group.entrySet()) {
            String objId = e.getKey().trim();
            if (!e.getValue().isJsonObject() || objId.isEmpty()) continue;
            JsonObject o = e.getValue().getAsJsonObject();
            String kind = string(o, "Kind");
            if (kind == null) {
                findings.accept(Finding.error(DOMAIN, "NO_KIND",
                        "Quest '" + questId + "' objective '" + objId + "' names no Kind, so it was left out", questId));
                continue;
            }
            kind = kind.trim().toUpperCase(Locale.ROOT);
            String target = string(o, "Target");
            List<String> targets = strings(o.get("Targets"));
            // An aliased kind runs as another one, its targets rewritten; the authored ones are kept beside.
            ObjectiveKindRegistry.Alias alias = ProgressionRuntime.objectiveKinds().alias(kind);
            List<String> runTargets = new ArrayList<>(targets.size());
            for (String t : targets) runTargets.add(alias == null ? t : alias.rewriteTarget(t));
            ObjectiveDef def = ObjectiveDef.builder(objId, alias == null ? kind : alias.runsAs())
                    .target(alias == null || target == null ? target : alias.rewriteTarget(target))
                    .targets(runTargets)
                    .authored(kind, target, targets)
                    .matchMode(matchMode(string(o, "MatchMode"), MatchMode.EXACT))
                    .qualifier(string(o, "Qualifier"))
                    .qualifiers(strings(o.get("Qualifiers")))
                    .qualifierMatchMode(matchMode(string(o, "QualifierMatchMode"), MatchMode.EXACT))
                    .amount(Math.max(1L, longValue(o, "Amount", 1L)))
                    .zone(string(o, "Zone"))
                    .turnInLockId(string(o, "TurnInNpcId"))
                    .build();
            String textKey = string(o, "TextKey");
            if (textKey != null) textKeys.put(objId, textKey);
            steps.add(new Step(integer(o, "Order", 0), index++, def));
        }
        steps.sort(Comparator.comparingInt(Step::order).thenComparingInt(Step::index));
        // Objectives sharing an Order form one step; with no Order authored each objective is its own step.
        boolean ordered = steps.stream().anyMatch(s -> s.order() != 0);
        List<ObjectiveDef> out = new ArrayList<>(steps.size());
        for (Step s : steps) {
            stepOf.put(s.def().id(), ordered ? s.order() : s.index());
            out.add(s.def());
        }
        return out;
    }

    @Nonnull
    private static MatchMode matchMode(@Nullable String name, @Nonnull MatchMode fallback) {
        if (name == null) return fallback;
        try {
            return MatchMode.valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return fallback;
        }
    }

    /** A reward list: {@code [{"Kind": ..., "Params": {...}}]}. */
    @Nonnull
    public static List<RewardSpec> rewards(@Nonnull String id, @Nullable JsonElement list, @Nonnull Consumer<Finding> findings) {
        if (list == null || !list.isJsonArray()) return List.of();
        List<RewardSpec> out = new ArrayList<>();
        for (JsonElement el : list.getAsJsonArray()) {
            if (!el.isJsonObject()) continue;
            JsonObject r = el.getAsJsonObject();
            String kind = string(r, "Kind");
            if (kind == null) {
                findings.accept(Finding.warning(DOMAIN, "REWARD_NO_KIND", "'" + id + "' has a reward with no Kind", id));
                continue;
            }
            Map<String, String> params = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> p : object(r, "Params").entrySet()) {
                if (p.getValue().isJsonPrimitive()) params.put(p.getKey(), p.getValue().getAsString());
            }
            out.add(RewardSpec.of(kind.trim(), params));
        }
        return out;
    }

    /** A gate block through the shared gate codec; absent or unreadable reads as open. */
    @Nonnull
    public static GateSpec gate(@Nonnull String id, @Nullable JsonElement block, @Nonnull Consumer<Finding> findings) {
        if (block == null || !block.isJsonObject()) return GateSpec.OPEN;
        try {
            GateSpec spec = GateSpec.CODEC.decodeJson(RawJsonReader.fromJsonString(block.toString()), new ExtraInfo());
            return spec == null ? GateSpec.OPEN : spec;
        } catch (Exception e) {
            findings.accept(Finding.error(DOMAIN, "BAD_GATE", "'" + id + "' has a gate that cannot be read: "
                    + e.getMessage(), id));
            return GateSpec.OPEN;
        }
    }

    @Nullable
    private static Quest.Repeat repeat(@Nullable JsonElement el) {
        if (el == null || !el.isJsonObject()) return null;
        JsonObject r = el.getAsJsonObject();
        return new Quest.Repeat(durationMs(object(r, "Cooldown")), strings(r.get("ResetsOnComplete")));
    }

    /** {@code {"Weeks", "Days", "Hours", "Minutes", "Seconds"}} in milliseconds. */
    static long durationMs(@Nonnull JsonObject d) {
        long s = longValue(d, "Weeks", 0) * 604_800L + longValue(d, "Days", 0) * 86_400L
                + longValue(d, "Hours", 0) * 3_600L + longValue(d, "Minutes", 0) * 60L + longValue(d, "Seconds", 0);
        return Math.max(0L, s) * 1000L;
    }

    // ------------------------------------------------------------------ json helpers

    @Nonnull
    public static JsonObject object(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonObject() ? el.getAsJsonObject() : new JsonObject();
    }

    @Nullable
    public static String string(@Nonnull JsonObject o, @Nonnull String key) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) return null;
        String s = el.getAsString().trim();
        return s.isEmpty() ? null : s;
    }

    public static boolean bool(@Nonnull JsonObject o, @Nonnull String key, boolean fallback) {
        JsonElement el = o.get(key);
        return el != null && el.isJsonPrimitive() && el.getAsJsonPrimitive().isBoolean() ? el.getAsBoolean() : fallback;
    }

    public static int integer(@Nonnull JsonObject o, @Nonnull String key, int fallback) {
        return (int) longValue(o, key, fallback);
    }

    public static long longValue(@Nonnull JsonObject o, @Nonnull String key, long fallback) {
        JsonElement el = o.get(key);
        if (el == null || !el.isJsonPrimitive()) return fallback;
        try {
            return el.getAsJsonPrimitive().isNumber() ? el.getAsLong() : Long.parseLong(el.getAsString().trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A string list; a single string reads as a one-item list. */
    @Nonnull
    public static List<String> strings(@Nullable JsonElement el) {
        if (el == null || el.isJsonNull()) return List.of();
        List<String> out = new ArrayList<>();
        if (el.isJsonArray()) {
            JsonArray a = el.getAsJsonArray();
            for (JsonElement e : a) if (e.isJsonPrimitive() && !e.getAsString().isBlank()) out.add(e.getAsString().trim());
        } else if (el.isJsonPrimitive() && !el.getAsString().isBlank()) {
            out.add(el.getAsString().trim());
        }
        return out;
    }
}
