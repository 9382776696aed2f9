// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import javax.annotation.Nullable;

/** The check box at the end of a detail line. */
public enum Tick {
    /** No box. */
    NONE(null, null),
    /** Met. */
    DONE("\u2713", "#4aff7f"),
    /** Not met yet. */
    LOCKED("\u2717", "#ff6b6b");

    @Nullable
    private final String glyph;
    @Nullable
    private final String color;

    Tick(@Nullable String glyph, @Nullable String color) {
        this.glyph = glyph;
        this.color = color;
    }

    @Nullable
    public String glyph() {
        return glyph;
    }

    @Nullable
    public String color() {
        return color;
    }
}
