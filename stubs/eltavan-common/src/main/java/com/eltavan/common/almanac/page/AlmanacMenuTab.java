// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.almanac.page;

import com.eltavan.common.almanac.asset.AlmanacOwnerLayers;

import javax.annotation.Nonnull;

/** The Almanac's tab on the menu: whether it is shown, and whether only while a calendar event is live. */
public final class AlmanacMenuTab {

    /** The tab's two knobs. */
    public record Knobs(boolean show, boolean onlyWhileLive) {
        /** Shown whenever listed. */
        public static final Knobs DEFAULTS = new Knobs(true, false);
    }

    private AlmanacMenuTab() {}

    /** The knobs in force: the owner's layer when written, else {@link Knobs#DEFAULTS}. */
    @Nonnull
    public static Knobs knobs() {
        Knobs owner = AlmanacOwnerLayers.readMenuTab();
        return owner == null ? Knobs.DEFAULTS : owner;
    }
}
