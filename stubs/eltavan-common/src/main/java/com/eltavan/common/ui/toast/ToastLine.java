// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.toast;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One line under a toast's headline: an optional item icon with its stack size, and a text.
 *
 * @param itemId   item shown as the line's icon, or {@code null}/empty for a text-only line
 * @param quantity stack size drawn on the icon
 * @param text     the line's text
 */
public record ToastLine(@Nullable String itemId, int quantity, @Nonnull Message text) {

    public ToastLine {
        Objects.requireNonNull(text, "text");
        quantity = Math.max(1, quantity);
    }

    /** A text-only line. */
    @Nonnull
    public static ToastLine text(@Nonnull Message text) {
        return new ToastLine(null, 1, text);
    }

    /** Whether the line shows an item icon. */
    public boolean hasIcon() {
        return itemId != null && !itemId.isEmpty();
    }
}
