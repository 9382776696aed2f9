// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

/** Progress of {@code current} out of {@code max}. */
public record Progress(long current, long max) {

    /** The filled share, clamped to 0..1; an empty range reads as full. */
    public double fraction() {
        if (max <= 0) return 1.0;
        return Math.max(0.0, Math.min(1.0, (double) current / (double) max));
    }
}
