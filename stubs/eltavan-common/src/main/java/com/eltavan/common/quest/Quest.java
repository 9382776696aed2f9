// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.ContentText;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.gate.GateSpec;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The runtime form of one quest: its words, listing, flow flags, objectives, rewards, gate, repeat rule and NPC
 * links. Built from a {@code QuestDefinition}; immutable.
 *
 * @param steps        objective id to its step; a sequential quest plays its steps in ascending order
 * @param autoRewards  paid the moment the quest completes
 * @param claimRewards paid when the completed quest is claimed; a quest with any parks as COMPLETED_UNCLAIMED
 * @param turnInAt     where a parked quest may be claimed: null/"anywhere", "giver" (its NPC) or "site" (where it
 *                     was accepted)
 */
public record Quest(@Nonnull String id,
                    @Nonnull ContentText text,
                    @Nullable String category,
                    int listOrder,
                    @Nonnull List<String> tags,
                    @Nonnull Visibility visibility,
                    boolean available,
                    @Nonnull Flow flow,
                    @Nonnull List<ObjectiveDef> objectives,
                    @Nonnull Map<String, Integer> steps,
                    @Nonnull List<RewardSpec> autoRewards,
                    @Nonnull List<RewardSpec> claimRewards,
                    @Nonnull GateSpec requires,
                    @Nullable Repeat repeat,
                    @Nullable String npcViewId,
                    @Nullable String turnInNpcId,
                    @Nullable String turnInAt,
                    @Nullable String completionDialogue) {

    /** Listing visibility: hidden quests are listed only once {@code showWhen} passes (and, if asked, prerequisites). */
    public record Visibility(boolean hidden, boolean requirePrerequisites, @Nonnull GateSpec showWhen) {
    }

    /** Flow flags: accept on availability, pin on accept, objectives one at a time, hide steps not yet reached. */
    public record Flow(boolean autoAccept, boolean autoTrack, boolean sequential, boolean hideLockedSteps) {
    }

    /**
     * The repeat rule. A quest with a Repeat block is repeatable; {@code cooldownMs} is the wait after a completion,
     * {@code resetsOnComplete} the quests re-armed when it is claimed.
     */
    public record Repeat(long cooldownMs, @Nonnull List<String> resetsOnComplete) {
    }

    /** Every reward, auto first. */
    @Nonnull
    public List<RewardSpec> rewards() {
        if (claimRewards.isEmpty()) return autoRewards;
        if (autoRewards.isEmpty()) return claimRewards;
        List<RewardSpec> all = new ArrayList<>(autoRewards);
        all.addAll(claimRewards);
        return all;
    }

    /** The objective with this id, or null. */
    @Nullable
    public ObjectiveDef objective(@Nullable String objectiveId) {
        if (objectiveId == null) return null;
        for (ObjectiveDef o : objectives) {
            if (o.id().equals(objectiveId)) return o;
        }
        return null;
    }

    public boolean repeatable() {
        return repeat != null;
    }

    /** Ids reset when this quest is claimed. */
    @Nonnull
    public List<String> resetsOnComplete() {
        return repeat == null ? List.of() : repeat.resetsOnComplete();
    }
}
