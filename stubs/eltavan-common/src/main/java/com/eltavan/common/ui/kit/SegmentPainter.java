// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.ui.ZigRichButton;

import javax.annotation.Nonnull;

/** Paints one segment of a segmented control (a tab strip of rich buttons). */
public final class SegmentPainter {

    static final String ACTIVE_BACKGROUND = "#1f3347";
    static final String INACTIVE_BACKGROUND = "#0d141c";
    static final String ACTIVE_TEXT = "#ffffff";
    static final String INACTIVE_TEXT = "#96a9be";

    private SegmentPainter() {
    }

    public static void set(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nonnull Message label,
                           boolean active, @Nonnull PlayerRef viewer) {
        ZigRichButton.text(cmd, sel, label);
        ZigRichButton.color(cmd, sel, active ? ACTIVE_TEXT : INACTIVE_TEXT);
        cmd.set(sel + ".Style.Default.Background", active ? ACTIVE_BACKGROUND : INACTIVE_BACKGROUND);
        cmd.set(sel + " #SegmentUnderline.Visible", active);
    }
}
