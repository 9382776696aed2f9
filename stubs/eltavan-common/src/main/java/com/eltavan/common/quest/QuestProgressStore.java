// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import com.eltavan.common.subject.Subject;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Where a subject's quest rows live: status, objective payload, cooldown, completion history and pins. */
public interface QuestProgressStore {

    @Nonnull
    QuestStatus status(@Nonnull Subject subject, @Nonnull String questId);

    void setStatus(@Nonnull Subject subject, @Nonnull String questId, @Nonnull QuestStatus status);

    @Nullable
    String progressPayload(@Nonnull Subject subject, @Nonnull String questId);

    void putProgressPayload(@Nonnull Subject subject, @Nonnull String questId, @Nonnull String payload);

    long cooldownStamp(@Nonnull Subject subject, @Nonnull String questId);

    void setCooldownStamp(@Nonnull Subject subject, @Nonnull String questId, long epochMs);

    @Nonnull
    default CompletionRecord completions(@Nonnull Subject subject, @Nonnull String questId) {
        return CompletionRecord.NONE;
    }

    default void setCompletions(@Nonnull Subject subject, @Nonnull String questId, @Nonnull CompletionRecord record) {
    }

    /** Whether this store keeps {@link CompletionRecord}s; a store that does not answers NONE for every quest. */
    default boolean recordsCompletions() {
        return false;
    }

    @Nonnull
    Set<String> knownQuestIds(@Nonnull Subject subject);

    /** Removes the quest's row (status, payload, cooldown and pin); completion history is kept. */
    default void clearQuest(@Nonnull Subject subject, @Nonnull String questId) {
        setStatus(subject, questId, QuestStatus.NOT_STARTED);
        putProgressPayload(subject, questId, "");
        setCooldownStamp(subject, questId, 0L);
        clearTrackedPin(subject, questId);
    }

    /** Tracked quest ids to their pin time (epoch ms). */
    @Nonnull
    Map<String, Long> trackedPins(@Nonnull Subject subject);

    void setTrackedPin(@Nonnull Subject subject, @Nonnull String questId, long pinnedAtMs);

    boolean clearTrackedPin(@Nonnull Subject subject, @Nonnull String questId);

    /**
     * A quest's completion history: when it last completed, how often in the current period, in total, and how many
     * of those completions were collected (claimed).
     */
    record CompletionRecord(long lastCompletionMs, int periodCount, int totalCount, int claimedCount) {

        public static final CompletionRecord NONE = new CompletionRecord(0L, 0, 0, 0);

        /** A legacy record with no collected tally: every completion counts as collected. */
        @Nonnull
        public static CompletionRecord withoutCollectedTally(long lastCompletionMs, int periodCount, int totalCount) {
            return new CompletionRecord(lastCompletionMs, periodCount, totalCount, totalCount);
        }

        public boolean isEmpty() {
            return lastCompletionMs <= 0L && periodCount <= 0 && totalCount <= 0 && claimedCount <= 0;
        }

        /** One more completion at {@code atMs}; {@code samePeriod} keeps the period count running. */
        @Nonnull
        public CompletionRecord completed(long atMs, boolean samePeriod) {
            return new CompletionRecord(atMs, (samePeriod ? periodCount : 0) + 1, totalCount + 1, claimedCount);
        }

        /** One more collected completion. */
        @Nonnull
        public CompletionRecord claimed() {
            return new CompletionRecord(lastCompletionMs, periodCount, totalCount, claimedCount + 1);
        }
    }
}
