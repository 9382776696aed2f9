// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.rows;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One row of a summary panel (e.g. a station's end-of-session summary): an icon, a headline and an
 * optional detail line.
 *
 * @param icon   item id of the icon, empty for none
 * @param text   the headline
 * @param detail the smaller line under it, or null
 * @param kind   what the row reports, which picks its styling
 */
public record SummaryRow(@Nonnull String icon, @Nonnull Message text, @Nullable Message detail, @Nonnull Kind kind) {

    /** What a summary row reports. */
    public enum Kind {
        /** Progress gained, such as XP. */
        PROGRESS
    }

    public SummaryRow {
        icon = icon == null ? "" : icon;
        Objects.requireNonNull(text, "text");
        Objects.requireNonNull(kind, "kind");
    }
}
