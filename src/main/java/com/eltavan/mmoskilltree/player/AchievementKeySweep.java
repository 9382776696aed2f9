package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Moves achievement progress entries off their legacy positional keys
 * (see {@link ProgressStateMigration}).
 *
 * Not guarded by a claim: the re-key is self-limiting, since after the first pass no legacy
 * key remains and the sweep finds nothing.
 */
public final class AchievementKeySweep {

    private AchievementKeySweep() {}

    /**
     * Re-keys every legacy-form entry of the given progress container.
     *
     * @return how many entries moved (0 when nothing is legacy, or when there is no container)
     */
    public static int sweep(@Nullable PlayerRef playerRef,
                            @Nullable ZigProgressComponent progress) {
        return sweep(playerRef, progress, AchievementService::progressKeyOrNull);
    }

    /** Overload taking the criterion key lookup. */
    public static int sweep(@Nullable PlayerRef playerRef,
                            @Nullable ZigProgressComponent progress,
                            @Nonnull ProgressStateMigration.CriterionKeys criterionKeys) {
        if (progress == null) {
            return 0;
        }
        String who = ProgressStateMigration.nameOf(playerRef);
        int moved = 0;
        try {
            // Legacy keys whose criterion lookup gives no answer are collected here across the
            // whole pass, so each one is looked up once at most.
            Set<String> unanswered = new HashSet<>();
            for (String key : progress.achievementProgressKeys()) {
                String target = ProgressStateMigration.rekeyed(key, criterionKeys, unanswered);
                // An unchanged key is already in the current form; skipping it is what makes a
                // second sweep move nothing.
                if (target.equals(key)) {
                    continue;
                }
                // The legacy tally is read before the target is checked, because the clear below
                // removes it.
                long tally = progress.achievementProgress(key);
                // An entry already present under the new key wins over the legacy tally.
                if (progress.achievementProgress(target) == 0L) {
                    progress.putAchievementProgress(target, tally);
                }
                // The legacy entry is cleared even when the target kept its own tally, so a
                // duplicate never survives the sweep.
                progress.clearAchievementProgress(key);
                moved++;
            }
        } catch (Throwable t) {
            SafeLog.warn("[progression] the achievement re-key sweep for " + who
                    + " stopped early; it carries on at their next ready", t);
        }
        // A sweep that finds nothing legacy logs nothing.
        if (moved > 0) {
            SafeLog.info("[progression] moved " + moved + " achievement record(s) for " + who
                    + " off their legacy positional keys");
        }
        return moved;
    }
}
