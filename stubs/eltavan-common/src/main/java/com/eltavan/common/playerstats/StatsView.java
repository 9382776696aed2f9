// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.playerstats;

import java.util.Map;

import javax.annotation.Nonnull;

/** A read-only snapshot of a player's lifetime counters (key -> count). */
public record StatsView(@Nonnull Map<String, Long> all) {

    public StatsView {
        all = Map.copyOf(all);
    }

    public long get(@Nonnull String key) {
        return all.getOrDefault(key, 0L);
    }
}
