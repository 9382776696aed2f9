// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui;

import javax.annotation.Nonnull;

/** The shared status-dot colours of offers and entries. */
public enum StatusTones {
    /** Can be taken now. */
    READY("#4aff7f"),
    /** Blocked by something the player can fix, such as the cost. */
    SOFT_BLOCK("#ffd24a"),
    /** Blocked by a limit that lifts with time. */
    LIMITED("#ffaa4a"),
    /** Blocked outright. */
    LOCKED("#ff6b6b");

    private final String color;

    StatusTones(@Nonnull String color) {
        this.color = color;
    }

    @Nonnull
    public String color() {
        return color;
    }
}
