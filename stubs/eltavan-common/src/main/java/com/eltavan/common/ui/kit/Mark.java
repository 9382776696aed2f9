// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import javax.annotation.Nullable;

/** A small badge at a ledger row's edge. */
public enum Mark {
    /** No badge. */
    NONE(null);

    @Nullable
    private final String glyph;

    Mark(@Nullable String glyph) {
        this.glyph = glyph;
    }

    /** The badge text, or {@code null} when the mark shows nothing. */
    @Nullable
    public String glyph() {
        return glyph;
    }
}
