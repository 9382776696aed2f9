// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import javax.annotation.Nonnull;

/** The status colour of a row, pill or dot. */
public enum Tone {
    /** Nothing to say. */
    NEUTRAL("#9fb0c4"),
    /** Open to the player now. */
    AVAILABLE("#4aff7f"),
    /** Being worked on. */
    ACTIVE("#8ad7ff"),
    /** Waiting on time or a limit. */
    WAITING("#ffd24a"),
    /** Ready to be collected. */
    COLLECT("#ffaa4a"),
    /** Finished. */
    DONE("#6a9a7a"),
    /** Out of reach for now. */
    BLOCKED("#ff6b6b");

    private final String color;

    Tone(@Nonnull String color) {
        this.color = color;
    }

    /** The tone's colour as {@code #rrggbb}. */
    @Nonnull
    public String color() {
        return color;
    }
}
