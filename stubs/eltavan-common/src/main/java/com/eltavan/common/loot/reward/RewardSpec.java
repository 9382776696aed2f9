// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.progress.gate.GateSpec;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One reward: a kind id plus string params, optionally gated by conditions. Immutable.
 */
public final class RewardSpec {

    private final String kind;
    private final Map<String, String> params;
    @Nullable
    private final GateSpec conditions;

    private RewardSpec(@Nonnull String kind, @Nonnull Map<String, String> params, @Nullable GateSpec conditions) {
        this.kind = kind;
        this.params = params;
        this.conditions = conditions;
    }

    @Nonnull
    public static RewardSpec of(@Nonnull String kind, @Nullable Map<String, String> params) {
        Map<String, String> copy = new LinkedHashMap<>();
        if (params != null) {
            params.forEach((k, v) -> {
                if (k != null && v != null) copy.put(k, v);
            });
        }
        return new RewardSpec(kind == null ? "" : kind, Collections.unmodifiableMap(copy), null);
    }

    @Nonnull public String kind() { return kind; }

    @Nonnull public Map<String, String> params() { return params; }

    /** The conditions that gate this reward, or null when it is always paid. */
    @Nullable public GateSpec conditions() { return conditions; }

    @Nonnull
    public RewardSpec withConditions(@Nullable GateSpec conditions) {
        return new RewardSpec(kind, params, conditions);
    }

    /** A copy with one param set. */
    @Nonnull
    public RewardSpec with(@Nonnull String key, @Nullable String value) {
        Map<String, String> copy = new LinkedHashMap<>(params);
        if (value == null) copy.remove(key); else copy.put(key, value);
        return new RewardSpec(kind, Collections.unmodifiableMap(copy), conditions);
    }

    @Nullable
    public String param(@Nonnull String key) {
        return params.get(key);
    }

    @Nonnull
    public String paramOr(@Nonnull String key, @Nonnull String fallback) {
        String v = params.get(key);
        return v != null ? v : fallback;
    }

    /** A whole-number param; a decimal value is truncated, an unreadable one gives {@code fallback}. */
    public long longParam(@Nonnull String key, long fallback) {
        String v = params.get(key);
        if (v == null) return fallback;
        try {
            return Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            try {
                return (long) Double.parseDouble(v.trim());
            } catch (NumberFormatException e2) {
                return fallback;
            }
        }
    }

    public double doubleParam(@Nonnull String key, double fallback) {
        String v = params.get(key);
        if (v == null) return fallback;
        try {
            return Double.parseDouble(v.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /** A boolean param: "true"/"yes"/"1" and "false"/"no"/"0", anything else gives {@code fallback}. */
    public boolean flagParam(@Nonnull String key, boolean fallback) {
        String v = params.get(key);
        if (v == null) return fallback;
        switch (v.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "true", "yes", "1": return true;
            case "false", "no", "0": return false;
            default: return fallback;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof RewardSpec other)) return false;
        return kind.equals(other.kind) && params.equals(other.params) && Objects.equals(conditions, other.conditions);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, params);
    }

    @Override
    public String toString() {
        return kind + params;
    }
}
