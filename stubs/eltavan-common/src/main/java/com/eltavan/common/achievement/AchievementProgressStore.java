// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement;

import com.eltavan.common.subject.Subject;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Where a subject's achievement rows live: criterion counters (keyed {@code achievementId#criterionId}), statuses,
 * unlock times, milestone statuses and pins.
 */
public interface AchievementProgressStore {

    long progress(@Nonnull Subject subject, @Nonnull String key);

    /** Zero or less removes the counter. */
    void putProgress(@Nonnull Subject subject, @Nonnull String key, long progressValue);

    @Nonnull
    Set<String> progressKeys(@Nonnull Subject subject);

    @Nonnull
    AchievementStatus status(@Nonnull Subject subject, @Nonnull String achievementId);

    void setStatus(@Nonnull Subject subject, @Nonnull String achievementId, @Nonnull AchievementStatus status);

    @Nonnull
    Set<String> knownAchievementIds(@Nonnull Subject subject);

    long unlockedAt(@Nonnull Subject subject, @Nonnull String achievementId);

    void setUnlockedAt(@Nonnull Subject subject, @Nonnull String achievementId, long epochMs);

    @Nonnull
    AchievementStatus milestoneStatus(@Nonnull Subject subject, int threshold);

    void setMilestoneStatus(@Nonnull Subject subject, int threshold, @Nonnull AchievementStatus status);

    @Nonnull
    Set<Integer> knownMilestones(@Nonnull Subject subject);

    @Nonnull
    Map<String, Long> pins(@Nonnull Subject subject);

    void setPin(@Nonnull Subject subject, @Nonnull String achievementId, long pinnedAtMs);

    boolean clearPin(@Nonnull Subject subject, @Nonnull String achievementId);

    /** The counter key of one criterion. */
    @Nonnull
    static String criterionKey(@Nonnull String achievementId, @Nonnull String criterionId) {
        return achievementId + "#" + criterionId;
    }

    default long criterionProgress(@Nonnull Subject subject, @Nonnull String achievementId, @Nonnull String criterionId) {
        return progress(subject, criterionKey(achievementId, criterionId));
    }

    default void setCriterionProgress(@Nonnull Subject subject, @Nonnull String achievementId,
                                      @Nonnull String criterionId, long value) {
        putProgress(subject, criterionKey(achievementId, criterionId), value);
    }
}
