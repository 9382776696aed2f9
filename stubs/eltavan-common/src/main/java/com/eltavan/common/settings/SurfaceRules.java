// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings;

import javax.annotation.Nonnull;

/**
 * The server's rules for one UI surface (a HUD element such as {@code Quest_Tracker}): whether it shows by
 * default, and whether players may change that ({@code showLocked} pins every player to the default).
 */
public record SurfaceRules(@Nonnull String surfaceId, boolean defaultShown, boolean showLocked) {

    /** Shown by default, players free to hide it. */
    @Nonnull
    public static SurfaceRules open(@Nonnull String surfaceId) {
        return new SurfaceRules(surfaceId, true, false);
    }
}
