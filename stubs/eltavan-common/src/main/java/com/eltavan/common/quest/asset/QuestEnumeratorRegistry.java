// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest.asset;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Named axis sources a quest generator can enumerate ({@code "mmoskilltree:skills"}): each maps a filter (key=value
 * pairs of the source value, such as {@code Category=Combat}) to rows.
 */
public final class QuestEnumeratorRegistry {

    private final Map<String, Function<Map<String, String>, List<QuestAxisRow>>> sources = new ConcurrentHashMap<>();

    /** Registers (or replaces) a source. */
    public void register(@Nonnull String sourceId, @Nonnull Function<Map<String, String>, List<QuestAxisRow>> source) {
        sources.put(key(sourceId), source);
    }

    public boolean isRegistered(@Nullable String sourceId) {
        return sourceId != null && sources.containsKey(key(sourceId));
    }

    @Nonnull
    public Set<String> ids() {
        return Set.copyOf(sources.keySet());
    }

    /** The source's rows under the filter; empty for an unknown source or a failing one. */
    @Nonnull
    public List<QuestAxisRow> rows(@Nonnull String sourceId, @Nonnull Map<String, String> filter) {
        Function<Map<String, String>, List<QuestAxisRow>> source = sources.get(key(sourceId));
        if (source == null) return List.of();
        try {
            List<QuestAxisRow> rows = source.apply(filter);
            return rows == null ? List.of() : new ArrayList<>(rows);
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    @Nonnull
    private static String key(@Nonnull String sourceId) {
        return sourceId.trim().toLowerCase(Locale.ROOT);
    }
}
