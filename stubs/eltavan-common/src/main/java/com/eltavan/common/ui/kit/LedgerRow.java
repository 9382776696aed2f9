// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One row of a ledger list.
 *
 * @param id       stable id, sent back when the row is clicked
 * @param title    main text
 * @param meta     second line, or null
 * @param picture  the row's icon
 * @param tone     the status dot's colour
 * @param state    trailing state word, or null
 * @param count    trailing count or value, or null
 * @param progress a thin progress bar, or null
 * @param mark     edge badge
 * @param dimmed   drawn muted, e.g. finished or empty
 */
public record LedgerRow(@Nonnull String id, @Nonnull Message title, @Nullable Message meta,
                        @Nonnull Picture picture, @Nonnull Tone tone, @Nullable Message state,
                        @Nullable Message count, @Nullable Progress progress, @Nonnull Mark mark,
                        boolean dimmed) {

    public LedgerRow {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(title, "title");
        picture = picture == null ? Picture.NONE : picture;
        tone = tone == null ? Tone.NEUTRAL : tone;
        mark = mark == null ? Mark.NONE : mark;
    }
}
