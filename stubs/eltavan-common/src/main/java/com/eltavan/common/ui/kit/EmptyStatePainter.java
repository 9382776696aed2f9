// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Paints an {@link EmptyState} into its root. */
public final class EmptyStatePainter {

    private EmptyStatePainter() {
    }

    /** The button shows only when the state has a label for it and {@code action} is given. */
    public static void paint(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events, @Nonnull String root,
                             @Nonnull EmptyState state, @Nullable EventData action) {
        KitPaint.picture(cmd, root + " #EmptyPicture", state.picture());
        cmd.set(root + " #EmptyTitle.TextSpans", state.title());
        KitPaint.text(cmd, root + " #EmptyLine", state.line());
        boolean button = state.actionLabel() != null && action != null;
        cmd.set(root + " #EmptyAction.Visible", button);
        if (button) {
            cmd.set(root + " #EmptyAction.Text", state.actionLabel());
            KitPaint.bind(events, root + " #EmptyAction", action);
        }
    }
}
