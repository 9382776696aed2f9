// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.occurrence;

import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Tallies of named occurrences per player (a world event attended, a rare thing witnessed), which occurrence
 * achievements count. Ids are case-insensitive.
 */
public final class Occurrences {

    /** Reads how often a player has seen an occurrence. */
    @FunctionalInterface
    public interface Source {
        long count(@Nonnull UUID playerId, @Nonnull String occurrenceId);
    }

    private static final Map<UUID, Map<String, Long>> TALLIES = new ConcurrentHashMap<>();
    private static final Source SOURCE = (playerId, occurrenceId) -> {
        Map<String, Long> t = TALLIES.get(playerId);
        Long n = t == null ? null : t.get(occurrenceId.trim().toLowerCase(Locale.ROOT));
        return n == null ? 0L : n;
    };

    private Occurrences() {}

    /** Adds {@code amount} sightings of an occurrence for a player; returns the new tally. */
    public static long record(@Nonnull UUID playerId, @Nonnull String occurrenceId, long amount) {
        return TALLIES.computeIfAbsent(playerId, id -> new ConcurrentHashMap<>())
                .merge(occurrenceId.trim().toLowerCase(Locale.ROOT), amount, Long::sum);
    }

    /** The live tallies. */
    @Nonnull
    public static Source source() {
        return SOURCE;
    }
}
