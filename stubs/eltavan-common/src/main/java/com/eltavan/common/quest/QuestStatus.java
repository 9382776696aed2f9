// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import java.util.Locale;

import javax.annotation.Nullable;

/** A subject's state on one quest. */
public enum QuestStatus {
    NOT_STARTED,
    ACTIVE,
    COMPLETED_UNCLAIMED,
    COMPLETED,
    ON_COOLDOWN;

    /** Parses a stored name; null, blank or unknown reads as {@link #NOT_STARTED}. */
    public static QuestStatus fromString(@Nullable String name) {
        if (name == null || name.isBlank()) return NOT_STARTED;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return NOT_STARTED;
        }
    }
}
