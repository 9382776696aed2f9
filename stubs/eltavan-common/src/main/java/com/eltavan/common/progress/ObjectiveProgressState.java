// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

/** A subject's progress on one objective: how far along ({@code current}) out of {@code required}. */
public record ObjectiveProgressState(int current, int required) {

    public boolean isCompleted() {
        return current >= required;
    }

    /** Fraction done, 0..1. */
    public double fraction() {
        return required <= 0 ? 1.0 : Math.min(1.0, (double) current / (double) required);
    }
}
