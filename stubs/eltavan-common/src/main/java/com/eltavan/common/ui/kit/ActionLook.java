// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import javax.annotation.Nonnull;

/** The colour scheme of a detail action button. */
public enum ActionLook {
    /** Collect a reward. */
    COLLECT("#3d2e12", "#ffd24a");

    private final String background;
    private final String text;

    ActionLook(@Nonnull String background, @Nonnull String text) {
        this.background = background;
        this.text = text;
    }

    @Nonnull
    public String background() {
        return background;
    }

    @Nonnull
    public String text() {
        return text;
    }
}
