// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.store;

import com.eltavan.common.achievement.AchievementProgressStore;
import com.eltavan.common.achievement.AchievementStatus;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.subject.Subject;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The achievement engine's store over the subject's {@link ZigProgressComponent}. A subject without one reads as
 * empty and drops writes. Writes mark the subject dirty; status and milestone changes ask for a flush.
 */
public final class ZigAchievementStore extends ZigComponentStore implements AchievementProgressStore {

    public static final ZigAchievementStore INSTANCE = new ZigAchievementStore();

    private ZigAchievementStore() {}

    /** Tells the host the subject's progress changed (it persists on its own schedule). */
    public void markDirty(@Nonnull Subject subject) {
        ProgressionDefaults.markDirty(subject);
    }

    /** Forgets one achievement of the subject: status, unlock time, pin and every criterion counter. */
    public void clearAchievement(@Nonnull Subject subject, @Nonnull String achievementId) {
        write(subject, false, c -> c.clearAchievement(achievementId));
    }

    @Override
    public long progress(@Nonnull Subject subject, @Nonnull String key) {
        return read(subject, 0L, c -> c.achievementProgress(key));
    }

    @Override
    public void putProgress(@Nonnull Subject subject, @Nonnull String key, long progressValue) {
        write(subject, false, c -> c.putAchievementProgress(key, progressValue));
    }

    @Override
    public Set<String> progressKeys(@Nonnull Subject subject) {
        return read(subject, Set.of(), ZigProgressComponent::achievementProgressKeys);
    }

    @Override
    public AchievementStatus status(@Nonnull Subject subject, @Nonnull String achievementId) {
        return read(subject, AchievementStatus.LOCKED, c -> c.achievementStatus(achievementId));
    }

    @Override
    public void setStatus(@Nonnull Subject subject, @Nonnull String achievementId, @Nonnull AchievementStatus status) {
        write(subject, true, c -> c.setAchievementStatus(achievementId, status));
    }

    @Override
    public Set<String> knownAchievementIds(@Nonnull Subject subject) {
        return read(subject, Set.of(), ZigProgressComponent::knownAchievementIds);
    }

    @Override
    public long unlockedAt(@Nonnull Subject subject, @Nonnull String achievementId) {
        return read(subject, 0L, c -> c.achievementUnlockedAt(achievementId));
    }

    @Override
    public void setUnlockedAt(@Nonnull Subject subject, @Nonnull String achievementId, long epochMs) {
        write(subject, false, c -> c.setAchievementUnlockedAt(achievementId, epochMs));
    }

    @Override
    public AchievementStatus milestoneStatus(@Nonnull Subject subject, int threshold) {
        return read(subject, AchievementStatus.LOCKED, c -> c.milestoneStatus(threshold));
    }

    @Override
    public void setMilestoneStatus(@Nonnull Subject subject, int threshold, @Nonnull AchievementStatus status) {
        write(subject, true, c -> c.setMilestoneStatus(threshold, status));
    }

    @Override
    public Set<Integer> knownMilestones(@Nonnull Subject subject) {
        return read(subject, Set.of(), ZigProgressComponent::knownMilestones);
    }

    @Override
    public Map<String, Long> pins(@Nonnull Subject subject) {
        return read(subject, Map.of(), ZigProgressComponent::achievementPins);
    }

    @Override
    public void setPin(@Nonnull Subject subject, @Nonnull String achievementId, long pinnedAtMs) {
        write(subject, false, c -> c.setAchievementPin(achievementId, pinnedAtMs));
    }

    @Override
    public boolean clearPin(@Nonnull Subject subject, @Nonnull String achievementId) {
        boolean cleared = read(subject, false, c -> c.clearAchievementPin(achievementId));
        if (cleared) markDirty(subject);
        return cleared;
    }
}
