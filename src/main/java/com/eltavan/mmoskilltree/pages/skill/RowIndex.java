package com.eltavan.mmoskilltree.pages.skill;

import javax.annotation.Nullable;

/**
 * Parses a single-selection list's {@code Row} payload into an index, tolerating anything else.
 *
 * <p>A Row that is null, non-numeric, or out of range reads as {@link #NONE}.
 */
final class RowIndex {

    /** No row — null, malformed, or out of range. */
    static final int NONE = -1;

    private RowIndex() {}

    /**
     * @param raw   the wire payload
     * @param count how many rows exist; an index at or past this is treated as no row
     */
    static int of(@Nullable String raw, int count) {
        if (raw == null) {
            return NONE;
        }
        try {
            // Surrounding whitespace is tolerated; " 3 " with a count of 5 reads as 3, while "3"
            // with a count of 3 reads as NONE.
            int index = Integer.parseInt(raw.trim());
            return index >= 0 && index < count ? index : NONE;
        } catch (NumberFormatException e) {
            return NONE;
        }
    }
}
