// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;

/**
 * A titled group of ledger rows that can be folded.
 *
 * @param openByDefault whether the section starts unfolded
 * @param cap           most rows shown before a "show more" row
 */
public record LedgerSection(@Nonnull String id, @Nonnull Message label, @Nonnull List<LedgerRow> rows,
                            boolean openByDefault, int cap) {

    /** No cap. */
    public static final int UNCAPPED = Integer.MAX_VALUE;

    public LedgerSection {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
        rows = rows == null ? List.of() : List.copyOf(rows);
        cap = Math.max(1, cap);
    }

    public LedgerSection(@Nonnull String id, @Nonnull Message label, @Nonnull List<LedgerRow> rows,
                         boolean openByDefault) {
        this(id, label, rows, openByDefault, UNCAPPED);
    }

    /** Rows hidden behind "show more". */
    public int hiddenCount() {
        return Math.max(0, rows.size() - cap);
    }
}
