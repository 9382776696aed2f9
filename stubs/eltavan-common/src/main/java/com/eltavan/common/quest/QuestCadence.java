// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** How often a quest can be done, derived from its repeat rule. */
public enum QuestCadence {
    ONCE,
    REPEATABLE,
    DAILY,
    WEEKLY;

    private static final long DAILY_MS = 72_000_000L;      // twenty hours
    private static final long WEEKLY_MS = 518_400_000L;    // six days

    /** No rule is ONCE; otherwise the cooldown length decides (six days or more WEEKLY, twenty hours DAILY). */
    @Nonnull
    public static QuestCadence of(@Nullable Quest.Repeat repeat) {
        if (repeat == null) return ONCE;
        if (repeat.cooldownMs() >= WEEKLY_MS) return WEEKLY;
        if (repeat.cooldownMs() >= DAILY_MS) return DAILY;
        return REPEATABLE;
    }

    /** The completion qualifier objectives on quest completion match against. */
    @Nonnull
    public String qualifier() {
        return name();
    }

    /** Start of the current period (UTC) for daily/weekly cadences; 0 for the others. */
    public long periodStart(long nowMs) {
        return switch (this) {
            case DAILY -> nowMs - Math.floorMod(nowMs, 86_400_000L);
            // Weeks start on Monday (the epoch was a Thursday).
            case WEEKLY -> nowMs - Math.floorMod(nowMs - 4L * 86_400_000L, 604_800_000L);
            default -> 0L;
        };
    }
}
