// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings;

import java.util.Locale;

import javax.annotation.Nullable;

/** How much progression chatter a player wants, from nothing to every update. */
public enum NotificationLevel {
    /** No progression notifications. */
    NONE,
    /** Only milestones (level-ups, unlocks). */
    MILESTONES,
    /** Milestones plus finished quests and achievements. */
    FINISHES,
    /** Everything, including each objective update. */
    ALL;

    @Nullable
    public static NotificationLevel parse(@Nullable String text) {
        if (text == null) return null;
        try {
            return valueOf(text.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
