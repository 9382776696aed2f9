package com.eltavan.mmoskilltree.achievement;

import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.achievement.AchievementEngine;
import com.eltavan.common.achievement.AchievementMilestone;
import com.eltavan.common.achievement.FirstClaims;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.mmoskilltree.content.gate.GateFactors;
import com.eltavan.mmoskilltree.quest.MmoQuestEngine;
import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;

/**
 * Bootstrapping and publishing for the achievement domain.
 *
 * <p>{@link #register} installs this mod's one-time host registrations on the core:
 * <ul>
 *   <li>the quest engine's own registrations;</li>
 *   <li>the server-first claim store behind {@link FirstClaims};</li>
 *   <li>the feature factor registry and factor context;</li>
 *   <li>the admin pin cap, {@link #MAX_PINNED};</li>
 *   <li>the per-call scope, {@link MmoAchievementCall#SCOPE}.</li>
 * </ul>
 */
public final class MmoAchievementEngine {

    /** Hard cap on admin-pinned achievements on the achievement page. */
    public static final int MAX_PINNED = 5;

    /** Set once {@link #register} has installed the hooks into the core. */
    private static final AtomicBoolean REGISTERED = new AtomicBoolean();

    private MmoAchievementEngine() {
    }

    /**
     * Install this mod's host registrations on the core. Idempotent: only the first
     * call does anything.
     */
    public static void register() {
        // Only the thread that flips false to true installs. Later or racing callers return at
        // once, even before the installing thread has finished.
        if (!REGISTERED.compareAndSet(false, true)) {
            return;
        }
        MmoQuestEngine.register();
        // A null subject name is passed to the claim store as an empty string.
        FirstClaims.install((achievementId, subjectId, subjectName) ->
                ServerFirstClaimStore.getInstance().tryClaim(
                        achievementId, subjectId, subjectName == null ? "" : subjectName));
        // The registrar id must match the id used by publishAchievements and publishMilestones
        // below.
        ProgressionRuntime.registrar("MMOSkillTree")
                .factors(GateFactors.registry())
                .achievementFactorContext(GateFactors::contextForSubject)
                .maxPinnedAchievements(MAX_PINNED)
                .achievementScope(MmoAchievementCall.SCOPE);
    }

    /** The achievement engine. Registers the host hooks if they are not yet in. */
    @Nonnull
    public static AchievementEngine engine() {
        // Makes sure the hooks are in before the core engine is handed out, so callers need no
        // separate bootstrap step.
        register();
        return ProgressionRuntime.achievements();
    }

    /**
     * Publish the achievement catalog and the point-milestone ladder to the core.
     * Null entries in either collection are skipped.
     *
     * @param definitions the catalog to publish, in authored order
     * @param milestones the point-milestone ladder to publish
     */
    public static void publish(@Nonnull Collection<AchievementDefinition> definitions,
                               @Nonnull List<PointMilestoneReward> milestones) {
        // Registration runs before anything is published, so the scope and factors are in place
        // when the core reads the catalog.
        register();
        List<Achievement> runtime = new ArrayList<>(definitions.size());
        for (AchievementDefinition definition : definitions) {
            if (definition == null) {
                continue;
            }
            // Drop the cached runtime view so it is rebuilt from the current definition.
            definition.invalidateRuntime();
            runtime.add(definition.runtime());
        }
        List<AchievementMilestone> thresholds = new ArrayList<>(milestones.size());
        for (PointMilestoneReward milestone : milestones) {
            if (milestone != null) {
                thresholds.add(toRuntime(milestone));
            }
        }
        // Achievements are published before milestones. Each call publishes the whole lists,
        // including empty ones.
        ProgressionRuntime.publishAchievements("MMOSkillTree", runtime);
        ProgressionRuntime.publishMilestones("MMOSkillTree", thresholds);
    }

    /** Project an authored milestone to the core's value. */
    @Nonnull
    private static AchievementMilestone toRuntime(@Nonnull PointMilestoneReward milestone) {
        return new AchievementMilestone(milestone.getThreshold(),
                milestone.getAutoClaimRewards(), milestone.getManualClaimRewards());
    }
}
