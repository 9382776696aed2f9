// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import javax.annotation.Nonnull;

/** A fixed button slot at the foot of a detail page. */
public enum ActionSlot {
    PRIMARY("#ActionPrimary");

    private final String selector;

    ActionSlot(@Nonnull String selector) {
        this.selector = selector;
    }

    /** The slot's button, relative to the detail page root. */
    @Nonnull
    public String selector() {
        return selector;
    }
}
