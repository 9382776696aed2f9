// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.store;

import com.eltavan.common.achievement.AchievementProgressStore;
import com.eltavan.common.achievement.AchievementStatus;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.subject.Subject;

import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The achievement engine's store over the subject's {@link ZigProgressComponent}. A subject without one reads as
 * empty and drops writes. Writes mark the subject dirty; status and milestone changes ask for a flush.
 */
public final class ZigAchievementStore implements AchievementProgressStore {

    public static final ZigAchievementStore INSTANCE = new ZigAchievementStore();

    private ZigAchievementStore() {}

    @Nullable
    private static ZigProgressComponent of(@Nonnull Subject subject) {
        return subject.handleAs(ZigProgressComponent.class);
    }

    /** Tells the host the subject's progress changed (it persists on its own schedule). */
    public void markDirty(@Nonnull Subject subject) {
        ProgressionDefaults.markDirty(subject);
    }

    /** Forgets one achievement of the subject: status, unlock time, pin and every criterion counter. */
    public void clearAchievement(@Nonnull Subject subject, @Nonnull String achievementId) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.clearAchievement(achievementId);
        markDirty(subject);
    }

    @Override
    public long progress(@Nonnull Subject subject, @Nonnull String key) {
        ZigProgressComponent c = of(subject);
        return c == null ? 0L : c.achievementProgress(key);
    }

    @Override
    public void putProgress(@Nonnull Subject subject, @Nonnull String key, long progressValue) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.putAchievementProgress(key, progressValue);
        markDirty(subject);
    }

    @Override
    public Set<String> progressKeys(@Nonnull Subject subject) {
        ZigProgressComponent c = of(subject);
        return c == null ? Set.of() : c.achievementProgressKeys();
    }

    @Override
    public AchievementStatus status(@Nonnull Subject subject, @Nonnull String achievementId) {
        ZigProgressComponent c = of(subject);
        return c == null ? AchievementStatus.LOCKED : c.achievementStatus(achievementId);
    }

    @Override
    public void setStatus(@Nonnull Subject subject, @Nonnull String achievementId, @Nonnull AchievementStatus status) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.setAchievementStatus(achievementId, status);
        ProgressionDefaults.flush(subject);
    }

    @Override
    public Set<String> knownAchievementIds(@Nonnull Subject subject) {
        ZigProgressComponent c = of(subject);
        return c == null ? Set.of() : c.knownAchievementIds();
    }

    @Override
    public long unlockedAt(@Nonnull Subject subject, @Nonnull String achievementId) {
        ZigProgressComponent c = of(subject);
        return c == null ? 0L : c.achievementUnlockedAt(achievementId);
    }

    @Override
    public void setUnlockedAt(@Nonnull Subject subject, @Nonnull String achievementId, long epochMs) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.setAchievementUnlockedAt(achievementId, epochMs);
        markDirty(subject);
    }

    @Override
    public AchievementStatus milestoneStatus(@Nonnull Subject subject, int threshold) {
        ZigProgressComponent c = of(subject);
        return c == null ? AchievementStatus.LOCKED : c.milestoneStatus(threshold);
    }

    @Override
    public void setMilestoneStatus(@Nonnull Subject subject, int threshold, @Nonnull AchievementStatus status) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.setMilestoneStatus(threshold, status);
        ProgressionDefaults.flush(subject);
    }

    @Override
    public Set<Integer> knownMilestones(@Nonnull Subject subject) {
        ZigProgressComponent c = of(subject);
        return c == null ? Set.of() : c.knownMilestones();
    }

    @Override
    public Map<String, Long> pins(@Nonnull Subject subject) {
        ZigProgressComponent c = of(subject);
        return c == null ? Map.of() : c.achievementPins();
    }

    @Override
    public void setPin(@Nonnull Subject subject, @Nonnull String achievementId, long pinnedAtMs) {
        ZigProgressComponent c = of(subject);
        if (c == null) return;
        c.setAchievementPin(achievementId, pinnedAtMs);
        markDirty(subject);
    }

    @Override
    public boolean clearPin(@Nonnull Subject subject, @Nonnull String achievementId) {
        ZigProgressComponent c = of(subject);
        if (c == null || !c.clearAchievementPin(achievementId)) return false;
        markDirty(subject);
        return true;
    }
}
