package com.eltavan.mmoskilltree.pages.render;

import com.eltavan.common.ui.StatusTones;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Color-role mapping for node / reward status dots.
 */
public final class StatusDots {

    private StatusDots() {}

    /**
     * Maps a node's primary refusal string to a status tone.
     *
     * <ul>
     *     <li>{@code null} or empty → {@link StatusTones#READY}</li>
     *     <li>{@code "cost:..."} → {@link StatusTones#SOFT_BLOCK}</li>
     *     <li>{@code "limit:..."} → {@link StatusTones#LIMITED}</li>
     *     <li>anything else → {@link StatusTones#LOCKED}</li>
     * </ul>
     */
    @Nonnull
    public static StatusTones forRefusal(@Nullable String refusal) {
        if (refusal == null || refusal.isEmpty()) {
            return StatusTones.READY;
        }
        // Prefixes are matched case-sensitively, and cost is checked before limit.
        if (refusal.startsWith("cost:")) {
            return StatusTones.SOFT_BLOCK;
        }
        if (refusal.startsWith("limit:")) {
            return StatusTones.LIMITED;
        }
        // Any unrecognised non-empty refusal counts as a hard lock.
        return StatusTones.LOCKED;
    }
}
