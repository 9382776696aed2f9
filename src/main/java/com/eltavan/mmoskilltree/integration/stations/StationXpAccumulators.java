package com.eltavan.mmoskilltree.integration.stations;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holds one {@link StationXpAccumulator} per station summary session, keyed by session id.
 */
final class StationXpAccumulators {

    private static final ConcurrentHashMap<UUID, StationXpAccumulator> BY_SESSION = new ConcurrentHashMap<>();

    private StationXpAccumulators() {}

    @Nonnull
    static StationXpAccumulator getOrCreate(@Nonnull UUID sessionId) {
        // computeIfAbsent creates a session's accumulator once, even under concurrent callers, so
        // updates never go to a lost copy.
        return BY_SESSION.computeIfAbsent(sessionId, k -> new StationXpAccumulator());
    }

    /** {@code null} when nothing has been accumulated for this session. */
    @Nullable
    static StationXpAccumulator peek(@Nonnull UUID sessionId) {
        // Unlike getOrCreate, this never creates an entry, so reading a summary does not allocate
        // one.
        return BY_SESSION.get(sessionId);
    }

    static void clear(@Nonnull UUID sessionId) {
        // Entries are only dropped here. A session that is never cleared stays in the map for the
        // life of the process.
        BY_SESSION.remove(sessionId);
    }

    static int size() { return BY_SESSION.size(); }
}
