// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import javax.annotation.Nonnull;

/**
 * The shared "rich" button: a button whose caption is a rich-text label child
 * ({@code #RichLabel}), so it can show translated, coloured and bold spans.
 */
public final class ZigRichButton {

    /** The caption label inside every rich button. */
    public static final String LABEL = " #RichLabel";

    private ZigRichButton() {
    }

    /** Sets the caption. */
    public static void text(@Nonnull UICommandBuilder cmd, @Nonnull String selector, @Nonnull Message text) {
        cmd.set(selector + LABEL + ".TextSpans", text);
    }

    /** Sets the caption colour ({@code #rrggbb}). */
    public static void color(@Nonnull UICommandBuilder cmd, @Nonnull String selector, @Nonnull String hex) {
        cmd.set(selector + LABEL + ".Style.TextColor", hex);
    }
}
