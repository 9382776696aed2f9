// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import com.eltavan.common.subject.Subject;

import javax.annotation.Nonnull;

/** Time rules of the quest lifecycle: when a completed repeatable quest can be offered again. */
public final class QuestLifecycle {

    private QuestLifecycle() {}

    /**
     * Milliseconds until {@code quest} can be offered to the subject again; 0 when it can be now. A completed one-shot
     * quest is never offered again ({@link Long#MAX_VALUE}).
     */
    public static long offerableInMs(@Nonnull Quest quest, @Nonnull Subject subject,
                                     @Nonnull QuestProgressStore store, long nowMs) {
        QuestStatus stored = store.status(subject, quest.id());
        if (stored == QuestStatus.NOT_STARTED) return 0L;
        if (stored != QuestStatus.COMPLETED && stored != QuestStatus.ON_COOLDOWN) return 0L;
        if (!quest.repeatable()) return Long.MAX_VALUE;
        long wait = Math.max(0L, store.cooldownStamp(subject, quest.id()) - nowMs);
        QuestCadence cadence = QuestCadence.of(quest.repeat());
        if (cadence == QuestCadence.DAILY || cadence == QuestCadence.WEEKLY) {
            long last = store.completions(subject, quest.id()).lastCompletionMs();
            if (last > 0 && cadence.periodStart(last) == cadence.periodStart(nowMs)) {
                long periodMs = cadence == QuestCadence.DAILY ? 86_400_000L : 604_800_000L;
                wait = Math.max(wait, cadence.periodStart(nowMs) + periodMs - nowMs);
            }
        }
        return wait;
    }

    /** A short duration such as {@code 2d 3h}, {@code 5m 10s}; "now" for nothing left. */
    @Nonnull
    public static String formatCooldown(long ms) {
        if (ms <= 0) return "now";
        if (ms == Long.MAX_VALUE) return "never";
        long s = (ms + 999) / 1000;
        long d = s / 86_400, h = (s % 86_400) / 3_600, m = (s % 3_600) / 60, sec = s % 60;
        if (d > 0) return d + "d " + h + "h";
        if (h > 0) return h + "h " + m + "m";
        if (m > 0) return m + "m " + sec + "s";
        return sec + "s";
    }
}
