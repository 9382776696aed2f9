// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud.panel;

/** A bar's reading: {@code current} out of {@code span}. */
public record HudBarReading(long current, long span) {

    /** A full bar. */
    public static final HudBarReading FULL = new HudBarReading(1, 1);

    /** The filled share, clamped to 0..1; an empty span reads as full. */
    public double fraction() {
        if (span <= 0) return 1.0;
        return Math.max(0.0, Math.min(1.0, (double) current / (double) span));
    }
}
