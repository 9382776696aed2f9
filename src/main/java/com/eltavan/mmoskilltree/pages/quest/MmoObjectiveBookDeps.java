package com.eltavan.mmoskilltree.pages.quest;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.objectives.book.ObjectiveBookDeps;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.progress.gate.GateClause;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.progress.runtime.ProgressionTexts;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.achievement.AchievementTextUtil;
import com.eltavan.mmoskilltree.achievement.PointMilestoneReward;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.content.gate.GateSpecs;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.QuestFeedback;
import com.eltavan.mmoskilltree.quest.QuestService;
import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wires the shared objective-book engine to the MMO: requirement lines, quest tag labels,
 * server-first claims, the point-milestone ladder and its claims, action feedback, and the
 * inventory-full claim pre-check.
 */
public final class MmoObjectiveBookDeps {

    /**
     * Volatile, but every read and write goes through the synchronized get().
     */
    private static volatile ObjectiveBookDeps deps;

    private MmoObjectiveBookDeps() {
    }

    /** Built lazily on first use. */
    @Nonnull
    public static synchronized ObjectiveBookDeps get() {
        // Built once under the class lock, and never reset after that.
        if (deps == null) {
            deps = ObjectiveBookDeps.builder()
                    .requirementText(MmoObjectiveBookDeps::requirementLine)
                    .tagLabels(Messages::questTagLabelMsg)
                    .firstClaims(MmoObjectiveBookDeps::firstClaimOf)
                    .milestones(MmoObjectiveBookDeps::milestoneViews)
                    .milestoneClaim(new MilestoneClaims())
                    .actionFeedback(new MenuFeedback())
                    // Refuses an MMO quest claim up front when the rewards won't fit the inventory.
                    .claimPreCheck(MmoObjectiveBookDeps::claimRefusal)
                    .build();
        }
        return deps;
    }

    // ---- requirements ------------------------------------------------------------------------

    /**
     * The book's "Requires:" line. Non-MMO quests use the shared renderer; MMO quests list their
     * readable gate facts (quests, permission, achievements). Null ⇒ no line.
     */
    @Nullable
    private static Message requirementLine(@Nonnull Quest quest) {
        // A quest counts as an MMO quest only when QuestConfig knows its id. Every other quest is
        // left to the shared renderer.
        if (QuestConfig.getInstance().getQuest(quest.id()) == null) {
            // Not an MMO quest: the shared renderer's wording is already right.
            return ObjectiveBookDeps.GENERIC_REQUIREMENTS.lineFor(quest);
        }
        // MMO quest: render the readable gate facts of its requirements.
        Message gate = gateText(quest.requires());
        // No readable facts means no "Requires:" line at all, rather than an empty one.
        if (gate == null) {
            return null;
        }
        return Msg.key("ziggfreedcommon.progression.book.quests.requires", gate);
    }

    /**
     * Every readable gate fact in one comma-joined run, with an any-of clause's alternatives
     * parenthesized as "(A, B)" when there is more than one. An any-of clause with no readable
     * alternatives is dropped. Null ⇒ the line is omitted.
     */
    @Nullable
    private static Message gateText(@Nullable GateSpec group) {
        // A null or empty spec produces no line.
        if (group == null || group.isEmpty()) {
            return null;
        }
        List<Message> items = new ArrayList<>(clauseItems(group));  // root clause's own facts lead
        // All-of clauses are flattened into the same run; null entries are skipped.
        for (GateClause c : group.allOfOrEmpty()) {
            if (c != null) {
                items.addAll(clauseItems(c));
            }
        }
        for (GateClause c : group.anyOfOrEmpty()) {
            if (c == null) {
                continue;
            }
            // Any-of alternatives are kept grouped. For example, quests A and B give "(A, B)",
            // while a single alternative A gives a bare "A".
            List<Message> alternatives = clauseItems(c);
            if (alternatives.isEmpty()) {
                continue;  // nothing readable in this alternative group
            }
            Message joined = joinWithCommas(alternatives);
            // Only a multi-alternative group needs the parentheses.
            items.add(alternatives.size() > 1 ? Msg.cat(Msg.raw("("), joined, Msg.raw(")")) : joined);
        }
        // Example: a permission p and an any-of over quests A and B render as "p, (A, B)".
        return items.isEmpty() ? null : joinWithCommas(items);
    }

    /**
     * The readable fact items of one clause: quest prerequisites resolved through the progression
     * texts, the permission string, and required achievements by title.
     */
    @Nonnull
    private static List<Message> clauseItems(@Nonnull GateClause clause) {
        List<Message> items = new ArrayList<>();
        // Blank or null ids are skipped. A quest with no progression title falls back to its raw
        // id.
        for (String prereqQuestId : clause.questsOrEmpty()) {
            if (prereqQuestId != null && !prereqQuestId.isBlank()) {
                Message name = ProgressionTexts.title(prereqQuestId);
                items.add(Msg.key("ziggfreedcommon.progression.book.quests.req.quest",
                        name != null ? name : Msg.raw(prereqQuestId)));
            }
        }
        String permission = clause.getPermission();
        if (permission != null && !permission.isBlank()) {
            items.add(Msg.key("ziggfreedcommon.progression.book.quests.req.permission", permission));
        }
        // Only the clause's factors go into a temporary GateSpec, with every other slot null, so
        // that the achievement ids can be pulled out in the same way as for a full spec.
        for (String achId : GateSpecs.requiredAchievementIds(GateSpec.of(clause.getFactors(),
                null, null, null, null, null, null))) {
            Message name = AchievementTextUtil.titleMsg(achId, AchievementConfig.getInstance()
                    .getAchievement(achId), sharedAchievement(achId));
            items.add(Msg.tr("quest.requires_achievement", name));
        }
        return items;
    }

    /**
     * The shared-registry achievement for {@link AchievementTextUtil#titleMsg}, or null while
     * {@link ProgressionRuntime} isn't built yet.
     */
    @Nullable
    private static Achievement sharedAchievement(@Nonnull String id) {
        // The shared lookup key is trimmed and lower-cased, so " Foo" and "foo" find the same
        // achievement. Before the runtime is built, the title comes from config only.
        return ProgressionRuntime.isBuilt()
                ? ProgressionRuntime.achievements().achievement(id.trim().toLowerCase(Locale.ROOT))
                : null;
    }

    /** Comma-joins message parts into one message ("A, B, C"). */
    @Nonnull
    private static Message joinWithCommas(@Nonnull List<Message> parts) {
        // Sized for n parts plus n-1 separators. An empty list gives an empty concatenation.
        List<Message> out = new ArrayList<>(parts.size() * 2);
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                out.add(Msg.raw(", "));
            }
            out.add(parts.get(i));
        }
        return Msg.cat(out.toArray(new Message[0]));
    }

    // ---- achievement first-claim ------------------------------------------------------------

    @Nullable
    private static ObjectiveBookDeps.FirstClaim firstClaimOf(@Nonnull String achievementId,
                                                             @Nullable UUID viewer) {
        ServerFirstClaimStore.Claim claim = ServerFirstClaimStore.getInstance().getClaim(achievementId);
        // A claim without a username is shown as unclaimed.
        if (claim == null || claim.claimantUsername == null) {
            return null;
        }
        // The viewer is the claimant only when the UUIDs match; a null viewer never is.
        return new ObjectiveBookDeps.FirstClaim(claim.claimantUsername,
                viewer != null && viewer.equals(claim.claimantUuid));
    }

    // ---- milestones --------------------------------------------------------------------------

    /** The milestone ladder as views in threshold order. */
    @Nonnull
    private static List<ObjectiveBookDeps.MilestoneView> milestoneViews(@Nonnull Store<EntityStore> store,
                                                                        @Nonnull Ref<EntityStore> ref,
                                                                        @Nonnull Subject subject) {
        // Copied before sorting so that the config's own list is left in its order.
        List<PointMilestoneReward> ladder = new ArrayList<>(AchievementConfig.getInstance().getPointMilestones());
        if (ladder.isEmpty()) {
            return List.of();
        }
        ladder.sort(Comparator.comparingInt(PointMilestoneReward::getThreshold));
        // A player with no progress component sees every milestone as locked and unclaimed.
        ZigProgressComponent progress = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, ZigProgressComponent.TYPE);
        List<ObjectiveBookDeps.MilestoneView> out = new ArrayList<>(ladder.size());
        for (PointMilestoneReward m : ladder) {
            boolean unlocked = progress != null && progress.milestoneStatus(m.getThreshold()).isUnlocked();
            boolean claimed = progress != null && progress.milestoneStatus(m.getThreshold()).isClaimed();
            // The displayed rewards are the auto-claim ones followed by the manual ones.
            List<RewardSpec> rewards = new ArrayList<>(m.getAutoClaimRewards());
            rewards.addAll(m.getManualClaimRewards());
            Message title = m.resolveTitleMsg();
            // A claim button is offered only when the milestone is unlocked, not yet claimed, and
            // has manual rewards. A missing title becomes empty text.
            out.add(new ObjectiveBookDeps.MilestoneView(
                    m.getThreshold(), title != null ? title : Msg.raw(""), m.resolveDescriptionMsg(),
                    rewards, unlocked, claimed, unlocked && !claimed && !m.getManualClaimRewards().isEmpty()));
        }
        return out;
    }

    /** Manual milestone claim → {@link AchievementService#tryClaimMilestoneRewards}. */
    private static final class MilestoneClaims implements ObjectiveBookDeps.MilestoneClaim {
        @Nonnull
        @Override
        public ObjectiveBookDeps.MilestoneClaimOutcome claim(int threshold, @Nonnull Store<EntityStore> store,
                                                             @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
            // Both entry points go through tryClaim, so they always agree on the outcome.
            return tryClaim(threshold, store, ref, player).outcome();
        }

        @Nonnull
        @Override
        public ObjectiveBookDeps.MilestoneClaimResult tryClaim(int threshold, @Nonnull Store<EntityStore> store,
                                                               @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
            return milestoneClaimResult(AchievementService.getInstance().tryClaimMilestoneRewards(store, ref, threshold));
        }
    }

    /** Maps an MMO milestone claim receipt onto the engine's claim result. */
    @Nonnull
    static ObjectiveBookDeps.MilestoneClaimResult milestoneClaimResult(@Nonnull AchievementService.ClaimReceipt claimed) {
        // Every result other than SUCCESS and INVENTORY_FULL is reported as NOT_READY.
        return switch (claimed.result()) {
            case SUCCESS -> ObjectiveBookDeps.MilestoneClaimResult.paid(claimed.receipt());
            case INVENTORY_FULL -> ObjectiveBookDeps.MilestoneClaimResult.of(
                    ObjectiveBookDeps.MilestoneClaimOutcome.INVENTORY_FULL);
            default -> ObjectiveBookDeps.MilestoneClaimResult.of(ObjectiveBookDeps.MilestoneClaimOutcome.NOT_READY);
        };
    }

    // ---- action feedback ---------------------------------------------------------------------

    /**
     * Claim pre-check: an MMO quest whose rewards don't fit the player's inventory is refused with
     * the inventory-full message. Non-MMO quests are never refused here.
     */
    @Nullable
    private static Message claimRefusal(@Nonnull Quest quest, @Nonnull Store<EntityStore> store,
                                        @Nonnull Ref<EntityStore> ref, @Nonnull Player player) {
        // Uses the same MMO-quest test as requirementLine, so both treat the same set of quests as
        // MMO quests.
        if (QuestConfig.getInstance().getQuest(quest.id()) == null) {
            return null;  // a non-MMO quest — the generic claim path owns it
        }
        // A null return lets the claim go ahead; a message refuses it.
        return QuestService.hasInventorySpaceForRewards(player, quest)
                ? null : Msg.tr("ui.rewards.inventory_full");
    }

    /** The MMO's accept / abandon feedback via the shared {@link QuestFeedback}. */
    private static final class MenuFeedback implements ObjectiveBookDeps.ActionFeedback {
        @Override
        public void accepted(@Nonnull Quest quest, @Nonnull Store<EntityStore> store,
                             @Nonnull Ref<EntityStore> ref, @Nonnull Player audiencePlayer,
                             @Nullable RewardGrants.GrantOutcome settled) {
            ZigProgressComponent progress = MMOSkillTreePlugin.getInstance().players()
                    .peekComponent(store, ref, ZigProgressComponent.TYPE);
            // No feedback is given when the player has no progress component.
            if (progress == null) {
                return;
            }
            QuestFeedback.accepted(store, ref, quest, progress, MMOSkillTreeAPI.getSkillComponent(store, ref), settled);
        }

        /**
         * Variant without a settled grant outcome; it passes null through to the full overload.
         */
        public void accepted(@Nonnull Quest quest, @Nonnull Store<EntityStore> store,
                             @Nonnull Ref<EntityStore> ref, @Nonnull Player audiencePlayer) {
            accepted(quest, store, ref, audiencePlayer, null);
        }

        @Override
        public void abandoned(@Nonnull Quest quest, @Nonnull Store<EntityStore> store,
                              @Nonnull Ref<EntityStore> ref, @Nonnull Player audiencePlayer) {
            QuestFeedback.abandoned(store, ref, quest, MMOSkillTreeAPI.getSkillComponent(store, ref));
        }
    }
}
