// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import javax.annotation.Nonnull;

/** Painting helpers shared by settings screens: toggle buttons and tab chips. */
public final class SettingsUiUtil {

    static final String ON_BACKGROUND = "#1a3d2e";
    static final String ON_TEXT = "#4aff7f";
    static final String OFF_BACKGROUND = "#1a2633";
    static final String OFF_TEXT = "#96a9be";
    static final String TAB_ACTIVE_BACKGROUND = "#1f3347";
    static final String TAB_ACTIVE_TEXT = "#ffffff";
    static final String TAB_IDLE_BACKGROUND = "#0a1119";

    private SettingsUiUtil() {
    }

    /** A toggle button: its caption is {@code onLabel} or {@code offLabel}, coloured by the state. */
    public static void setToggle(@Nonnull UICommandBuilder cmd, @Nonnull String selector, boolean on,
                                 @Nonnull Message onLabel, @Nonnull Message offLabel) {
        ZigRichButton.text(cmd, selector, on ? onLabel : offLabel);
        ZigRichButton.color(cmd, selector, on ? ON_TEXT : OFF_TEXT);
        cmd.set(selector + ".Style.Default.Background", on ? ON_BACKGROUND : OFF_BACKGROUND);
    }

    /** A tab chip, lit when active. */
    public static void setTabActive(@Nonnull UICommandBuilder cmd, @Nonnull String selector, boolean active) {
        ZigRichButton.color(cmd, selector, active ? TAB_ACTIVE_TEXT : OFF_TEXT);
        cmd.set(selector + ".Style.Default.Background", active ? TAB_ACTIVE_BACKGROUND : TAB_IDLE_BACKGROUND);
    }
}
