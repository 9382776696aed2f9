// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.objectives.book;

import com.eltavan.common.loot.reward.RewardChips;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.runtime.ProgressionTexts;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a host hands the objective book (quest journal and achievement pages): how a quest's requirements read, tag
 * labels, server-first claims, the point-milestone ladder and its claims, feedback after accept/abandon, a claim
 * pre-check, the page theme, which achievements a viewer has already seen, and the reward chip source (null for the
 * shared chips).
 */
public final class ObjectiveBookDeps {

    /** A quest's "Requires:" line, or null for none. */
    @FunctionalInterface
    public interface RequirementText {
        @Nullable
        Message lineFor(@Nonnull Quest quest);
    }

    /** The shared wording: the quests a quest requires, by title. */
    public static final RequirementText GENERIC_REQUIREMENTS = quest -> {
        List<Message> names = new ArrayList<>();
        List<GateClause> clauses = new ArrayList<>();
        clauses.add(quest.requires());
        clauses.addAll(List.of(quest.requires().allOfOrEmpty()));
        for (GateClause c : clauses) {
            for (String id : c.questsOrEmpty()) names.add(ProgressionTexts.titleOrUntitled(id));
            if (c.getPermission() != null) names.add(Message.raw(c.getPermission()));
        }
        if (names.isEmpty()) return null;
        Message line = Message.translation("ziggfreedcommon.progression.book.quests.requires");
        Message joined = Message.empty();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0) joined.insert(", ");
            joined.insert(names.get(i));
        }
        return line.param("0", joined);
    };

    /** Who claimed a server-first achievement, and whether that is the viewer. */
    public record FirstClaim(@Nonnull String claimantName, boolean viewerIsClaimant) {
    }

    /** One rung of the point-milestone ladder as the viewer sees it. */
    public record MilestoneView(int threshold, @Nonnull Message title, @Nullable Message description,
                                @Nonnull List<RewardSpec> rewards, boolean unlocked, boolean claimed,
                                boolean claimable) {
    }

    /** The viewer's milestone ladder. */
    @FunctionalInterface
    public interface Milestones {
        @Nonnull
        List<MilestoneView> views(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull Subject subject);
    }

    public enum MilestoneClaimOutcome { CLAIMED, INVENTORY_FULL, NOT_READY }

    /** A milestone claim's outcome and, when paid, what was paid. */
    public record MilestoneClaimResult(@Nonnull MilestoneClaimOutcome outcome, @Nonnull List<RewardSpec> paid) {
        @Nonnull
        public static MilestoneClaimResult paid(@Nonnull List<RewardSpec> receipt) {
            return new MilestoneClaimResult(MilestoneClaimOutcome.CLAIMED, List.copyOf(receipt));
        }

        @Nonnull
        public static MilestoneClaimResult of(@Nonnull MilestoneClaimOutcome outcome) {
            return new MilestoneClaimResult(outcome, List.of());
        }
    }

    /** Claims a milestone's manual rewards. */
    public interface MilestoneClaim {
        @Nonnull
        MilestoneClaimOutcome claim(int threshold, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull Player player);

        @Nonnull
        default MilestoneClaimResult tryClaim(int threshold, @Nonnull Store<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
            return MilestoneClaimResult.of(claim(threshold, store, ref, player));
        }
    }

    /** Feedback after the book accepted or abandoned a quest. */
    public interface ActionFeedback {
        void accepted(@Nonnull Quest quest, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                      @Nonnull Player audiencePlayer, @Nullable RewardGrants.GrantOutcome settled);

        void abandoned(@Nonnull Quest quest, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                       @Nonnull Player audiencePlayer);
    }

    /** A reason to refuse a quest claim before paying, or null to go ahead. */
    @FunctionalInterface
    public interface ClaimPreCheck {
        @Nullable
        Message refusal(@Nonnull Quest quest, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                        @Nonnull Player player);
    }

    /** Appends a page template and themes its frame selectors. */
    @FunctionalInterface
    public interface Theme {
        void apply(@Nonnull UICommandBuilder cmd, @Nonnull String template, @Nonnull String... frameSelectors);
    }

    /** Which achievements a viewer has looked at (unseen unlocks are flagged new). */
    public interface Seen {
        boolean seen(@Nonnull UUID viewer, @Nonnull String achievementId);

        void markSeen(@Nonnull UUID viewer, @Nonnull String achievementId);
    }

    /** Seen marks kept in memory for the server's lifetime. */
    private static Seen memorySeen() {
        Map<UUID, Set<String>> marks = new ConcurrentHashMap<>();
        return new Seen() {
            @Override
            public boolean seen(@Nonnull UUID viewer, @Nonnull String achievementId) {
                Set<String> s = marks.get(viewer);
                return s != null && s.contains(achievementId);
            }

            @Override
            public void markSeen(@Nonnull UUID viewer, @Nonnull String achievementId) {
                marks.computeIfAbsent(viewer, v -> ConcurrentHashMap.newKeySet()).add(achievementId);
            }
        };
    }

    public static final ObjectiveBookDeps DEFAULT = builder().build();

    private final RequirementText requirementText;
    private final Function<String, Message> tagLabels;
    private final BiFunction<String, UUID, FirstClaim> firstClaims;
    private final Milestones milestones;
    private final MilestoneClaim milestoneClaim;
    private final ActionFeedback actionFeedback;
    private final ClaimPreCheck claimPreCheck;
    private final Theme theme;
    private final Seen seen;
    @Nullable
    private final RewardChips.Source rewardChips;

    private ObjectiveBookDeps(Builder b) {
        requirementText = b.requirementText;
        tagLabels = b.tagLabels;
        firstClaims = b.firstClaims;
        milestones = b.milestones;
        milestoneClaim = b.milestoneClaim;
        actionFeedback = b.actionFeedback;
        claimPreCheck = b.claimPreCheck;
        theme = b.theme;
        seen = b.seen;
        rewardChips = b.rewardChips;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    @Nonnull public RequirementText requirementText() { return requirementText; }
    @Nonnull public Function<String, Message> tagLabels() { return tagLabels; }
    @Nonnull public BiFunction<String, UUID, FirstClaim> firstClaims() { return firstClaims; }
    @Nonnull public Milestones milestones() { return milestones; }
    @Nonnull public MilestoneClaim milestoneClaim() { return milestoneClaim; }
    @Nonnull public ActionFeedback actionFeedback() { return actionFeedback; }
    @Nonnull public ClaimPreCheck claimPreCheck() { return claimPreCheck; }
    @Nonnull public Theme theme() { return theme; }
    @Nonnull public Seen seen() { return seen; }
    @Nullable public RewardChips.Source rewardChips() { return rewardChips; }

    /** Unset hooks fall back to the shared behaviour: generic requirements, raw tags, no ladder, no checks. */
    public static final class Builder {
        private RequirementText requirementText = GENERIC_REQUIREMENTS;
        private Function<String, Message> tagLabels = Message::raw;
        private BiFunction<String, UUID, FirstClaim> firstClaims = (id, viewer) -> null;
        private Milestones milestones = (store, ref, subject) -> List.of();
        private MilestoneClaim milestoneClaim = (threshold, store, ref, player) -> MilestoneClaimOutcome.NOT_READY;
        private ActionFeedback actionFeedback = new ActionFeedback() {
            @Override
            public void accepted(@Nonnull Quest quest, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull Player audiencePlayer, @Nullable RewardGrants.GrantOutcome settled) {
            }

            @Override
            public void abandoned(@Nonnull Quest quest, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull Player audiencePlayer) {
            }
        };
        private ClaimPreCheck claimPreCheck = (quest, store, ref, player) -> null;
        private Theme theme = (cmd, template, frames) -> cmd.append(template);
        private Seen seen = memorySeen();
        private RewardChips.Source rewardChips;

        private Builder() {
        }

        public Builder requirementText(@Nonnull RequirementText v) { requirementText = v; return this; }
        public Builder tagLabels(@Nonnull Function<String, Message> v) { tagLabels = v; return this; }
        public Builder firstClaims(@Nonnull BiFunction<String, UUID, FirstClaim> v) { firstClaims = v; return this; }
        public Builder milestones(@Nonnull Milestones v) { milestones = v; return this; }
        public Builder milestoneClaim(@Nonnull MilestoneClaim v) { milestoneClaim = v; return this; }
        public Builder actionFeedback(@Nonnull ActionFeedback v) { actionFeedback = v; return this; }
        public Builder claimPreCheck(@Nonnull ClaimPreCheck v) { claimPreCheck = v; return this; }
        public Builder theme(@Nonnull Theme v) { theme = v; return this; }
        public Builder seen(@Nonnull Seen v) { seen = v; return this; }
        public Builder rewardChips(@Nullable RewardChips.Source v) { rewardChips = v; return this; }

        @Nonnull
        public ObjectiveBookDeps build() {
            return new ObjectiveBookDeps(this);
        }
    }
}
