// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads one reward object from JSON: {@code Kind} (or {@code Type}) plus params, either at the top level or in a
 * nested {@code Params} object. The kind and keys go through the host's canonicalizers; a spec the host refuses is
 * reported and dropped.
 */
public final class RewardJson {

    private static final String QUEUE_IF_OFFLINE = "queueifoffline";

    private final Function<String, String> canonicalKind;
    private final Function<String, String> canonicalParamKey;
    private final Function<RewardSpec, String> refusal;
    private final Consumer<String> warn;

    private RewardJson(Function<String, String> canonicalKind, Function<String, String> canonicalParamKey,
                       Function<RewardSpec, String> refusal, Consumer<String> warn) {
        this.canonicalKind = canonicalKind;
        this.canonicalParamKey = canonicalParamKey;
        this.refusal = refusal;
        this.warn = warn;
    }

    @Nonnull
    public static RewardJson using(@Nonnull Function<String, String> canonicalKind,
                                   @Nonnull Function<String, String> canonicalParamKey,
                                   @Nonnull Function<RewardSpec, String> refusal,
                                   @Nonnull Consumer<String> warn) {
        return new RewardJson(canonicalKind, canonicalParamKey, refusal, warn);
    }

    /** Parse with {@code queueIfOffline} defaulting to true. */
    @Nullable
    public RewardSpec parse(@Nullable JsonObject json, @Nonnull String context) {
        return parse(json, context, true);
    }

    /** Parse one reward; null (with a warning) when it names no kind or the host refuses it. */
    @Nullable
    public RewardSpec parse(@Nullable JsonObject json, @Nonnull String context, boolean defaultQueueIfOffline) {
        if (json == null) return null;
        String kind = null;
        Map<String, String> params = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            String key = e.getKey();
            JsonElement value = e.getValue();
            if (key.equalsIgnoreCase("kind") || key.equalsIgnoreCase("type")) {
                if (value != null && value.isJsonPrimitive()) kind = value.getAsString();
            } else if (key.equalsIgnoreCase("params") && value != null && value.isJsonObject()) {
                for (Map.Entry<String, JsonElement> p : value.getAsJsonObject().entrySet()) {
                    put(params, p.getKey(), p.getValue());
                }
            } else {
                put(params, key, value);
            }
        }
        if (kind == null || kind.isBlank()) {
            warn.accept(context + ": reward without a Kind skipped");
            return null;
        }
        if (!params.containsKey(QUEUE_IF_OFFLINE)) params.put(QUEUE_IF_OFFLINE, Boolean.toString(defaultQueueIfOffline));
        RewardSpec spec = RewardSpec.of(canonicalKind.apply(kind), params);
        String reason = refusal.apply(spec);
        if (reason != null) {
            warn.accept(context + ": reward skipped: " + reason);
            return null;
        }
        return spec;
    }

    private void put(@Nonnull Map<String, String> params, @Nonnull String key, @Nullable JsonElement value) {
        if (value == null || value.isJsonNull()) return;
        String text = value.isJsonPrimitive() ? value.getAsString() : value.toString();
        params.put(canonicalParamKey.apply(key), text);
    }
}
