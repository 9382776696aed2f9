// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud.panel;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.icon.IconSpec;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How a panel row looks: its name, icon, bar colour and sort order, the captions at the bar's two
 * ends, and whether it is held on screen ({@code holding}: it does not fade while held).
 */
public record HudRowDisplay(@Nonnull Message name, @Nonnull IconSpec icon, @Nonnull String color, int order,
                            @Nullable Message from, @Nullable Message to, boolean holding) {

    public HudRowDisplay {
        Objects.requireNonNull(name, "name");
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(color, "color");
    }

    @Nonnull
    public static HudRowDisplay of(@Nonnull Message name, @Nonnull IconSpec icon, @Nonnull String color, int order) {
        return new HudRowDisplay(name, icon, color, order, null, null, false);
    }

    /** A copy captioned at the bar's start and end. */
    @Nonnull
    public HudRowDisplay between(@Nullable Message from, @Nullable Message to) {
        return new HudRowDisplay(name, icon, color, order, from, to, holding);
    }

    /** A copy with another bar colour. */
    @Nonnull
    public HudRowDisplay colored(@Nonnull String color) {
        return new HudRowDisplay(name, icon, color, order, from, to, holding);
    }

    /** A copy that stays on screen instead of fading. */
    @Nonnull
    public HudRowDisplay held() {
        return new HudRowDisplay(name, icon, color, order, from, to, true);
    }
}
