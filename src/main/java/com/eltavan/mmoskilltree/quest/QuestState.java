/*
 * Lifecycle states of a quest; fromString upper-cases with Locale.ROOT and maps null or unknown
 * text to NOT_STARTED.
 */
package com.eltavan.mmoskilltree.quest;

import java.util.Locale;

public enum QuestState {

    NOT_STARTED,

    ACTIVE,

    COMPLETED,

    COMPLETED_UNCLAIMED,

    ON_COOLDOWN;

    public static QuestState fromString(String value) {
        if (value == null) return NOT_STARTED;
        try {
            return QuestState.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return NOT_STARTED;
        }
    }
}
