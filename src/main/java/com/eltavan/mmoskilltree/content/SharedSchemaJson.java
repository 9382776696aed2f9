package com.eltavan.mmoskilltree.content;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.mmoskilltree.content.gate.GateJson;
import com.eltavan.mmoskilltree.content.objective.MatchMode;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared JSON render helpers for documentation output: rewards, objective leaf blocks,
 * gates, duration groups and content file names.
 */
public final class SharedSchemaJson {

    private static final Gson GSON = new Gson();

    private SharedSchemaJson() {
    }

    /** A reward as JSON: its canonical kind plus its params under their documented spelling. */
    @Nonnull
    public static JsonObject reward(@Nonnull RewardSpec spec) {
        JsonObject out = new JsonObject();
        // The kind is normalised through RewardSpecs so every alias of a kind renders under one
        // name.
        out.addProperty("Kind", RewardSpecs.canonicalKind(spec.kind()));
        Map<String, String> params = spec.params();
        // Params is omitted entirely for a reward without params rather than written as an empty
        // object.
        if (!params.isEmpty()) {
            JsonObject p = new JsonObject();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                p.addProperty(documentedSpelling(entry.getKey()), entry.getValue());
            }
            out.add("Params", p);
        }
        return out;
    }

    /** The documentation spelling of a param key: its authored spelling with the first
     *  character upper-cased, e.g. {@code xpAmount} → {@code XpAmount}. */
    @Nonnull
    private static String documentedSpelling(@Nonnull String param) {
        String authored = RewardSpecs.authoredSpelling(param);
        // An empty authored spelling has no first character to upper-case, so it is returned as
        // is.
        if (authored.isEmpty()) return authored;
        return Character.toUpperCase(authored.charAt(0)) + authored.substring(1);
    }

    /** The rendered reward list, {@code null} when there are no rewards. */
    @Nullable
    public static JsonArray rewards(@Nonnull List<RewardSpec> specs) {
        // Null rather than an empty array, so callers can leave the field out; null entries in a
        // non-empty list are skipped, which can still yield an empty array.
        if (specs.isEmpty()) return null;
        JsonArray out = new JsonArray();
        for (RewardSpec spec : specs) {
            if (spec != null) out.add(reward(spec));
        }
        return out;
    }

    /** The flat leaf fields of an objective. {@code Kind}, {@code MatchMode} and {@code Amount}
     *  are always written; the rest only when present, and {@code QualifierMatchMode} only when
     *  it is not {@link MatchMode#EXACT}. */
    @Nonnull
    public static JsonObject objectiveLeaves(@Nonnull ObjectiveSpec spec, @Nullable String textKey) {
        JsonObject out = new JsonObject();
        out.addProperty("Kind", spec.type().name());
        if (!spec.target().isEmpty()) out.addProperty("Target", spec.target());
        if (!spec.targets().isEmpty()) {
            JsonArray targets = new JsonArray();
            for (String t : spec.targets()) targets.add(t);
            out.add("Targets", targets);
        }
        out.addProperty("MatchMode", spec.matchMode().name());
        // A blank qualifier is treated as absent and not written.
        if (spec.qualifier() != null && !spec.qualifier().isBlank()) {
            out.addProperty("Qualifier", spec.qualifier());
        }
        if (!spec.qualifiers().isEmpty()) {
            JsonArray qual = new JsonArray();
            for (String q : spec.qualifiers()) qual.add(q);
            out.add("Qualifiers", qual);
        }
        // EXACT is the default and is left implicit to keep the rendered block short.
        if (spec.qualifierMatchMode() != MatchMode.EXACT) {
            out.addProperty("QualifierMatchMode", spec.qualifierMatchMode().name());
        }
        out.addProperty("Amount", spec.amount());
        // Zone is written whenever non-null, even when empty, unlike the target and qualifier
        // fields.
        if (spec.zone() != null) out.addProperty("Zone", spec.zone());
        if (textKey != null && !textKey.isBlank()) out.addProperty("TextKey", textKey);
        return out;
    }

    /** A gate block as authored JSON, {@code null} for an absent or empty gate. */
    @Nullable
    public static JsonObject gate(@Nullable GateSpec spec) {
        // Both a missing gate and an empty one render as absent, so an empty Gate object never
        // appears.
        if (spec == null || spec.isEmpty()) return null;
        // The gate goes through the same serializer used for authored files, so documentation
        // shows the authored shape.
        return GSON.toJsonTree(GateJson.serialize(spec)).getAsJsonObject();
    }

    /** Splits a second count into weeks, days, hours, minutes and seconds, omitting zero parts;
     *  a negative count is treated as zero. */
    @Nonnull
    public static JsonObject durationGroup(long totalSeconds) {
        // A negative count is clamped first so every part stays non-negative.
        long left = Math.max(0L, totalSeconds);
        JsonObject out = new JsonObject();
        // Each unit is taken from what the larger units left, e.g. 694861 seconds gives 1 week, 1
        // day, 1 hour, 1 minute, 1 second.
        long w = left / 604_800; left -= w * 604_800;
        long d = left / 86_400; left -= d * 86_400;
        long h = left / 3_600; left -= h * 3_600;
        long m = left / 60; left -= m * 60;
        if (w > 0) out.addProperty("Weeks", w);
        if (d > 0) out.addProperty("Days", d);
        if (h > 0) out.addProperty("Hours", h);
        if (m > 0) out.addProperty("Minutes", m);
        // Zero seconds yields an empty object, since every part is omitted.
        if (left > 0) out.addProperty("Seconds", left);
        return out;
    }

    /** {@code mining_stone} → {@code Mining_Stone.json}. */
    @Nonnull
    public static String fileNameFor(@Nonnull String id) {
        // The limit of -1 keeps empty segments, so doubled, leading or trailing underscores
        // survive, e.g. a__b gives A__B.json.
        String[] segments = id.trim().split("_", -1);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < segments.length; i++) {
            if (i > 0) out.append('_');
            String segment = segments[i];
            // An empty segment adds nothing, but its separator was already appended above.
            if (segment.isEmpty()) continue;
            out.append(Character.toUpperCase(segment.charAt(0))).append(segment.substring(1));
        }
        return out + ".json";
    }

    /** {@code Mining_Stone.json} → {@code mining_stone}. */
    @Nonnull
    public static String idOfFileName(@Nonnull String fileName) {
        String base = fileName.endsWith(".json") ? fileName.substring(0, fileName.length() - ".json".length()) : fileName;
        // The inverse only lower-cases, so an id with upper-case letters does not round-trip
        // through fileNameFor.
        return base.toLowerCase(Locale.ROOT);
    }
}
