// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.toast;

import javax.annotation.Nonnull;

/** The flavour of a toast, which picks its accent colour. */
public enum ToastKind {
    REWARD("#ffd24a"),
    SUCCESS("#4aff7f"),
    INFO("#8ad7ff"),
    WARNING("#ffaa4a"),
    ERROR("#ff6b6b");

    private final String color;

    ToastKind(@Nonnull String color) {
        this.color = color;
    }

    /** The accent colour as {@code #rrggbb}. */
    @Nonnull
    public String color() {
        return color;
    }
}
