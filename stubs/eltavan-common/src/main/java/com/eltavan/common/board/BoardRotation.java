// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.board;

/**
 * A board's refresh cycle: the posted set changes at every multiple of the period (UTC epoch based).
 *
 * @param periodLengthMs the period; at least one minute
 */
public record BoardRotation(long periodLengthMs) {

    public static final long DAY_MS = 24L * 60L * 60L * 1000L;

    public BoardRotation {
        periodLengthMs = Math.max(60_000L, periodLengthMs);
    }

    /** The index of the period {@code now} falls in. */
    public long periodIndex(long now) {
        return Math.floorDiv(now, periodLengthMs);
    }

    /** Milliseconds until the next refresh. */
    public long millisUntilNext(long now) {
        return periodLengthMs - Math.floorMod(now, periodLengthMs);
    }
}
