// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.toast;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a toast shows: its kind, headline, optional icon and lines. A higher priority is not
 * replaced by a lower one while it is still on screen. A silent toast is shown only on an open
 * page and never falls back to a chat notification.
 */
public final class ToastSpec {

    private final ToastKind kind;
    private final Message headline;
    private final List<ToastLine> lines;
    @Nullable
    private final String icon;
    private final int priority;
    private final boolean silent;

    private ToastSpec(ToastKind kind, Message headline, List<ToastLine> lines, @Nullable String icon,
                      int priority, boolean silent) {
        this.kind = Objects.requireNonNull(kind, "kind");
        this.headline = Objects.requireNonNull(headline, "headline");
        this.lines = List.copyOf(lines);
        this.icon = icon;
        this.priority = priority;
        this.silent = silent;
    }

    @Nonnull
    public static ToastSpec of(@Nonnull ToastKind kind, @Nonnull Message headline) {
        return new ToastSpec(kind, headline, List.of(), null, 0, false);
    }

    @Nonnull
    public ToastSpec withLines(@Nonnull List<ToastLine> lines) {
        return new ToastSpec(kind, headline, lines, icon, priority, silent);
    }

    @Nonnull
    public ToastSpec withIcon(@Nullable String itemId) {
        return new ToastSpec(kind, headline, lines, itemId, priority, silent);
    }

    @Nonnull
    public ToastSpec withPriority(int priority) {
        return new ToastSpec(kind, headline, lines, icon, priority, silent);
    }

    @Nonnull
    public ToastSpec silent() {
        return new ToastSpec(kind, headline, lines, icon, priority, true);
    }

    @Nonnull
    public ToastKind kind() {
        return kind;
    }

    @Nonnull
    public Message headline() {
        return headline;
    }

    @Nonnull
    public List<ToastLine> lines() {
        return lines;
    }

    @Nullable
    public String icon() {
        return icon;
    }

    public int priority() {
        return priority;
    }

    public boolean isSilent() {
        return silent;
    }
}
