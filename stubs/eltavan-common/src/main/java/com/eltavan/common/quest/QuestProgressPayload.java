// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The per-quest progress payload: objective counters as {@code objId:count} joined by commas, plus the site the
 * quest was accepted at as a leading {@code @site:<id>} entry.
 */
public final class QuestProgressPayload {

    private static final String SITE_KEY = "@site";

    private QuestProgressPayload() {}

    /** Objective counters of a payload; unreadable entries are skipped. Never null. */
    @Nonnull
    public static Map<String, Integer> deserialize(@Nullable String payload) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (payload == null || payload.isEmpty()) return out;
        for (String entry : payload.split(",")) {
            int colon = entry.lastIndexOf(':');
            if (colon <= 0 || colon == entry.length() - 1) continue;
            String key = entry.substring(0, colon);
            if (key.startsWith(SITE_KEY)) continue;
            try {
                out.put(key, Integer.parseInt(entry.substring(colon + 1).trim()));
            } catch (NumberFormatException ignored) {
                // not a counter
            }
        }
        return out;
    }

    /** The site recorded in the payload, or null. */
    @Nullable
    public static String acceptSite(@Nullable String payload) {
        if (payload == null || !payload.startsWith(SITE_KEY + ":")) return null;
        int end = payload.indexOf(',');
        String site = payload.substring(SITE_KEY.length() + 1, end < 0 ? payload.length() : end);
        return site.isBlank() ? null : site;
    }

    /** Encodes counters plus an optional accept site. */
    @Nonnull
    public static String serialize(@Nonnull Map<String, Integer> counters, @Nullable String site) {
        StringBuilder sb = new StringBuilder();
        if (site != null && !site.isBlank()) sb.append(SITE_KEY).append(':').append(site.replace(",", ""));
        for (Map.Entry<String, Integer> e : counters.entrySet()) {
            if (e.getKey() == null || e.getValue() == null) continue;
            if (sb.length() > 0) sb.append(',');
            sb.append(e.getKey()).append(':').append(e.getValue());
        }
        return sb.toString();
    }
}
