package com.eltavan.mmoskilltree.quest;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.reward.LootRewardKinds;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.npc.NpcIdentities;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.progress.DispatchOptions;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ZoneRef;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.QuestCadence;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.quest.QuestLifecycle;
import com.eltavan.common.quest.QuestProgressStore;
import com.eltavan.common.quest.QuestResets;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.quest.asset.QuestDefinition;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.content.gate.MmoGates;
import com.eltavan.mmoskilltree.content.objective.MatchMode;
import com.eltavan.mmoskilltree.content.objective.ObjectiveSpec;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.player.PlayerDataRepository;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-player quest facade for the MMO host, expressed over the shared quest engine.
 *
 * <p>Player quest state lives on {@link ZigProgressComponent} (per-quest status/payload). This
 * class exposes read access, tracking, and the lifecycle operations (accept, complete, claim,
 * abandon, turn-in), delegating them to {@link QuestEngine}; {@link #handleEvent} feeds player
 * actions to the engine dispatch.
 */
public class QuestService {

    /* ------------------------------------------------------------------
     * Host engine access
     * ------------------------------------------------------------------ */

    @Nonnull
    private static QuestEngine engine() {
        return MmoQuestEngine.engine();
    }

    /** Run {@code body} against the engine for the given subject. */
    private static <T> T on(@Nonnull MmoQuestSubject mmo, @Nonnull Function<Subject, T> body) {
        return MmoQuestCall.with(mmo, body);
    }

    /** A reference-free subject for operations that only touch the quest component. */
    @Nonnull
    private static MmoQuestSubject bare(@Nonnull ZigProgressComponent quests) {
        return MmoQuestSubject.of(quests);
    }

    /**
     * Build the full per-player subject: the quest component plus the entity store/ref, the
     * player, its skills and an inventory possession probe.
     */
    @Nonnull
    private static MmoQuestSubject live(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                        @Nonnull ZigProgressComponent quests) {
        // Skills may be null when the player has no SkillComponent. The subject is built anyway.
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, SkillComponent.TYPE);
        Player player = store.getComponent(ref, Player.getComponentType());
        return MmoQuestSubject.live(quests, store, ref, player, skills, possessionProbe(player));
    }

    /* ------------------------------------------------------------------
     * Objective dispatch
     * ------------------------------------------------------------------ */

    /**
     * Dispatch a player event into the shared quest engine. Skipped when quests are disabled for
     * the player, when no objective of this kind is indexed, or when the player has no progress
     * component.
     */
    public static void handleEvent(@Nonnull Store<EntityStore> store,
                                   @Nullable CommandBuffer<EntityStore> commandBuffer,
                                   @Nonnull Ref<EntityStore> ref,
                                   @Nonnull ObjectiveType type,
                                   @Nonnull String identifier,
                                   @Nullable String qualifier,
                                   long amount,
                                   @Nullable ZoneRef zone) {
        handleEvent(store, commandBuffer, ref, type, identifier, qualifier, amount, zone, false);
    }

    /**
     * Variant of {@link #handleEvent(Store, CommandBuffer, Ref, ObjectiveType, String, String, long,
     * ZoneRef)} that dispatches with {@link DispatchOptions#TARGETED_ONLY}.
     */
    public static void handleTargetedEvent(@Nonnull Store<EntityStore> store,
                                           @Nullable CommandBuffer<EntityStore> commandBuffer,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nonnull ObjectiveType type,
                                           @Nonnull String identifier,
                                           @Nullable String qualifier,
                                           long amount,
                                           @Nullable ZoneRef zone) {
        handleEvent(store, commandBuffer, ref, type, identifier, qualifier, amount, zone, true);
    }

    private static void handleEvent(@Nonnull Store<EntityStore> store,
                                    @Nullable CommandBuffer<EntityStore> commandBuffer,
                                    @Nonnull Ref<EntityStore> ref,
                                    @Nonnull ObjectiveType type,
                                    @Nonnull String identifier,
                                    @Nullable String qualifier,
                                    long amount,
                                    @Nullable ZoneRef zone,
                                    boolean targetedOnly) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        // This check comes first, so a player with quests disabled never reaches the engine, even
        // for indexed kinds.
        if (!SkillConfig.getInstance().isQuestsEnabledFor(playerRef)) {
            return;
        }
        // This is a cheap early exit before the component lookup and subject build. If no quest
        // defines an objective of this kind, the dispatch could not match anything.
        if (engine().index().forKind(type.name()).isEmpty()) {
            return;
        }

        ZigProgressComponent quests = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, ZigProgressComponent.TYPE);
        if (quests == null) {
            return;
        }

        MmoQuestSubject mmo = live(store, ref, quests);
        on(mmo, subject -> {
            engine().dispatch(subject, type.name(), identifier, qualifier, amount, zone,
                    targetedOnly ? DispatchOptions.TARGETED_ONLY : DispatchOptions.FULL);
            return null;
        });
    }

    /* ------------------------------------------------------------------
     * Availability and acceptance
     * ------------------------------------------------------------------ */

    /** Assemble a gate subject: quest progress is always present, player handles are added when
     *  the {@code player} is attached. */
    @Nonnull
    private static GateSubject buildGateSubject(@Nonnull ZigProgressComponent quests, @Nullable Player player) {
        GateSubject.Builder b = GateSubject.builder().progress(quests);
        if (player != null) {
            b.player(player);
            b.playerRef(PermissionUtil.playerRefOf(player));
            // Any failure while resolving skills is swallowed. The gate subject is still built,
            // just without skills, so gate checks that need skills see none.
            try {
                Ref<EntityStore> ref = player.getReference();
                // A player with no entity reference gets progress, player and playerRef only.
                if (ref != null) {
                    Store<EntityStore> store = ref.getStore();
                    PlayerDataRepository players = MMOSkillTreePlugin.getInstance().players();
                    b.skills(players.peekComponent(store, ref, SkillComponent.TYPE));
                }
            } catch (Throwable ignored) { }
        }
        return b.build();
    }

    /**
     * Whether this player can accept this quest right now, as answered by the shared engine's
     * {@code canAccept}.
     */
    public static boolean canAcceptQuest(@Nonnull Quest quest, @Nullable ZigProgressComponent quests,
                                         @Nullable SkillComponent skills, @Nullable Player player) {
        return canAcceptQuest(quest, quests, skills, player, false);
    }

    /** {@link #canAcceptQuest(Quest, ZigProgressComponent, SkillComponent, Player)} with the
     *  {@code NPC_ONLY} policy surfaced: {@code fromNpc} is {@code true} only when the offer comes
     *  through an NPC interaction. A quest flagged {@link QuestConfig#isNpcOnly npc_only} is refused
     *  otherwise; the engine checks still run either way. */
    public static boolean canAcceptQuest(@Nonnull Quest quest, @Nullable ZigProgressComponent quests,
                                         @Nullable SkillComponent skills, @Nullable Player player,
                                         boolean fromNpc) {
        // The npc_only refusal happens before the engine is consulted. When fromNpc is true the
        // engine still decides.
        if (!fromNpc && QuestConfig.getInstance().isNpcOnly(quest.id())) return false;
        // No entity store/ref here; the player and skills are carried for the gate checks.
        MmoQuestSubject mmo = MmoQuestSubject.live(
                quests != null ? quests : new ZigProgressComponent(),
                null, null, player, skills, MmoQuestSubject.NO_POSSESSION);
        return on(mmo, subject -> engine().canAccept(subject, quest).allowed());
    }

    /** Whether a quest definition exists for the given id. */
    public static boolean questDefExists(@Nullable String questId) {
        return questId != null && QuestConfig.getInstance().getQuest(questId) != null;
    }

    @Nonnull
    public static List<Quest> getActiveAndUnclaimedQuests(@Nullable ZigProgressComponent quests) {
        if (quests == null) return new ArrayList<>();
        List<Quest> result = new ArrayList<>();
        for (String id : questStates(quests).keySet()) {
            Quest def = QuestConfig.getInstance().getQuest(id);
            // Ids with a stored row but no current definition are skipped silently.
            if (def == null) continue;
            QuestState eff = effectiveState(def, quests);
            // Only these two states are kept. Completed-and-claimed, abandoned and other states
            // are left out.
            if (eff != QuestState.ACTIVE && eff != QuestState.COMPLETED_UNCLAIMED) continue;
            result.add(def);
        }
        return result;
    }

    static void markCompleted(@Nonnull ZigProgressComponent quests, @Nonnull Quest quest) {
        on(bare(quests), subject -> {
            engine().markCompleted(subject, quest);
            return null;
        });
    }

    static void markUnclaimed(@Nonnull ZigProgressComponent quests, @Nonnull Quest quest) {
        on(bare(quests), subject -> {
            engine().markUnclaimed(subject, quest);
            return null;
        });
    }

    /**
     * Force-complete a quest as if every objective were met, through the engine's
     * {@code tryForceComplete}.
     */
    @Nullable
    public static RewardGrants.GrantOutcome complete(@Nonnull Store<EntityStore> store,
                                                     @Nonnull Ref<EntityStore> ref,
                                                     @Nonnull ZigProgressComponent quests,
                                                     @Nonnull Quest quest) {
        return on(live(store, ref, quests), subject -> engine().tryForceComplete(subject, quest));
    }

    /**
     * Let the engine repair inconsistent quest rows for this player; marks progress dirty when
     * anything changed.
     *
     * @return the number of entries changed
     */
    public static int selfHeal(@Nonnull Store<EntityStore> store,
                               @Nonnull Ref<EntityStore> ref,
                               @Nullable ZigProgressComponent quests) {
        if (quests == null) return 0;
        MmoQuestSubject mmo = live(store, ref, quests);
        int changed = on(mmo, subject -> engine().selfHeal(subject));
        // Progress is marked dirty only when the engine reports a change, so a clean player causes
        // no save.
        if (changed > 0) {
            MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.PROGRESS);
        }
        return changed;
    }

    /** Overload of {@link #selfHeal(Store, Ref, ZigProgressComponent)} that looks up the player's
     *  progress component. */
    public static int selfHeal(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return selfHeal(store, ref, MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, ZigProgressComponent.TYPE));
    }

    /**
     * Claim queued quest rewards for a player through the shared engine; logs the claim on success.
     */
    public static boolean claimQuest(@Nonnull ZigProgressComponent quests,
                                     @Nonnull Quest quest,
                                     @Nonnull PlayerRef playerRef,
                                     @Nullable Player player) {
        return claimQuest(quests, quest, playerRef, player, null);
    }

    public static boolean claimQuest(@Nonnull ZigProgressComponent quests,
                                     @Nonnull Quest quest,
                                     @Nonnull PlayerRef playerRef,
                                     @Nullable Player player,
                                     @Nullable String atId) {
        Ref<EntityStore> ref = playerRef.getReference();
        // A player whose reference is gone is claimed with a null store and ref, and therefore no
        // skills. The engine claim still runs.
        Store<EntityStore> store = ref != null ? ref.getStore() : null;
        SkillComponent skills = (store != null && ref != null)
                ? MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, SkillComponent.TYPE)
                : null;
        MmoQuestSubject mmo = MmoQuestSubject.live(quests, store, ref, player, skills,
                possessionProbe(player));
        boolean claimed = on(mmo, subject -> engine().claim(subject, quest, atId));
        // A refused claim returns without logging. Only a successful claim is logged.
        if (!claimed) {
            return false;
        }
        SafeLog.info("Player " + playerRef.getUsername() + " claimed quest rewards: " + quest.id());
        return true;
    }

    /**
     * Cadence qualifier for a quest, derived from its {@code repeat} setting via {@link QuestCadence}.
     */
    @Nonnull
    public static String classifyQuestType(@Nonnull Quest quest) {
        return QuestCadence.of(quest.repeat()).qualifier();
    }

    /**
     * Settlement qualifier for a completion id: the authored quest's cadence, or for a bounty id
     * the bounty's cadence. Returns null when the id is neither.
     */
    @Nullable
    static String completionQualifier(@Nonnull String questId) {
        Quest quest = QuestConfig.getInstance().getQuest(questId);
        if (quest != null) return classifyQuestType(quest);
        // The authored quest lookup wins over the bounty check. An id that is both is classified
        // by the quest's cadence.
        return MmoBounties.isBounty(questId) ? MmoBounties.cadenceOf(questId) : null;
    }

    /**
     * Completion hooks for a settled quest. For a bounty id this fires
     * {@link ObjectiveType#COMPLETE_BOUNTY} for the first board, alias objectives for each extra
     * board of a multi-board bounty, then updates the player's bounty streak. Non-bounty
     * completions, and subjects without store, ref or player, are a no-op.
     */
    static void fireCompletionHooks(@Nonnull MmoQuestSubject mmo, @Nonnull String questId) {
        Store<EntityStore> store = mmo.store();
        Ref<EntityStore> ref = mmo.ref();
        PlayerRef playerRef = mmo.playerRef();
        // The progress events and the streak both need the live entity. Subjects built by bare()
        // or by canAcceptQuest have no store, so they are skipped here.
        if (store == null || ref == null || playerRef == null) return;

        if (!MmoBounties.isBounty(questId)) return;
        // A subject built without skills falls back to a live lookup, so the streak can still
        // update. If both are null, updateBountyStreak returns without doing anything.
        SkillComponent skills = mmo.skills() != null
                ? mmo.skills()
                : MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, SkillComponent.TYPE);
        List<String> boards = MmoBounties.boardsOf(questId);
        // A bounty with no boards still fires, with a null board.
        String board = boards.isEmpty() ? null : boards.get(0);
        String difficulty = MmoBounties.difficultyOf(questId);
        // Only the first board gets the full COMPLETE_BOUNTY fire. If boards were fired in one
        // loop, a multi-board bounty would count several times toward generic bounty objectives.
        ProgressEvents.fire(store, null, ref, ObjectiveType.COMPLETE_BOUNTY, board,
                difficulty.isEmpty() ? null : difficulty, 1L);
        // Extra boards of a multi-board bounty only feed their alias objectives.
        for (int i = 1; i < boards.size(); i++) {
            String extraBoard = boards.get(i);
            String extraDifficulty = MmoBounties.difficultyOn(questId, extraBoard);
            ProgressEvents.fireAliasObjectives(store, null, ref, ObjectiveType.COMPLETE_BOUNTY,
                    extraBoard, extraDifficulty.isEmpty() ? null : extraDifficulty, 1L);
        }
        updateBountyStreak(store, ref, skills);
    }

    /**
     * Advance the player's bounty streak, at most once per UTC day: it continues when the last
     * bounty was yesterday and restarts at 1 otherwise. Ratchets the best streak, persists the
     * skills, notifies achievements and fires a {@link ObjectiveType#BOUNTY_STREAK} objective.
     */
    private static void updateBountyStreak(@Nonnull Store<EntityStore> store,
                                           @Nonnull Ref<EntityStore> ref,
                                           @Nullable SkillComponent skills) {
        if (skills == null) return;
        // Whole days since the Unix epoch in UTC (86,400,000 ms per day), so the day changes at
        // UTC midnight and not at local midnight. For example, 1,700,000,000,000 ms gives day
        // 19675.
        long today = System.currentTimeMillis() / 86_400_000L;
        long last = skills.lastBountyEpochDay;
        // Returning here skips the dirty mark, the achievement call and the BOUNTY_STREAK event,
        // so a second bounty on the same day fires none of them.
        if (last == today) return; // a same-day re-completion — streak unchanged
        // The streak continues only when the last bounty day is exactly the day before today. A
        // gap of two or more days, or a first-ever bounty, restarts it at 1.
        skills.bountyStreakCurrent = (last == today - 1) ? skills.bountyStreakCurrent + 1 : 1;
        skills.lastBountyEpochDay = today;
        // The best streak only ever rises. A restart to 1 never lowers it.
        if (skills.bountyStreakCurrent > skills.bountyStreakBest) {
            skills.bountyStreakBest = skills.bountyStreakCurrent;
        }
        MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.SKILLS);
        AchievementService.getInstance().onBountyStreak(store, ref, skills.bountyStreakCurrent);
        // The identifier is an empty string and the amount is the current streak length, not 1.
        // Any objective on this event sees the streak value itself.
        handleEvent(store, null, ref, ObjectiveType.BOUNTY_STREAK, "", null,
                skills.bountyStreakCurrent, null);
    }

    /**
     * Apply a quest's {@link QuestDefinition#resetsOnComplete()} relationship: re-arm every target
     * that still resolves to a quest definition, and log the targets.
     */
    static void applyResetsOnComplete(@Nonnull MmoQuestSubject mmo, @Nonnull QuestDefinition quest) {
        QuestConfig config = QuestConfig.getInstance();
        List<String> applied = resetTargets(quest,
                candidate -> config.getQuest(candidate) != null);
        // With no valid targets, nothing is re-armed and nothing is logged.
        if (applied.isEmpty()) return;
        for (String targetId : applied) {
            reArm(mmo, targetId);
        }
        PlayerRef playerRef = mmo.playerRef();
        SafeLog.info("Player " + (playerRef != null ? playerRef.getUsername() : "?")
                + " quest '" + quest.id() + "' reset targets: " + String.join(", ", applied));
    }

    /**
     * The quest's reset targets in authored order, skipping the quest itself and ids that
     * {@code known} rejects.
     */
    @Nonnull
    static List<String> resetTargets(@Nonnull QuestDefinition quest, @Nonnull Predicate<String> known) {
        List<String> targets = quest.resetsOnComplete();
        // A quest with no reset targets returns a shared immutable empty list. Callers must not
        // add to it.
        if (targets.isEmpty()) return List.of();
        List<String> applied = new ArrayList<>(targets.size());
        for (String targetId : targets) {
            // The quest never resets itself, and ids that fail the known check are dropped.
            // Authored order is kept, and duplicates are not removed.
            if (targetId.equals(quest.id()) || !known.test(targetId)) continue;
            applied.add(targetId);
        }
        return applied;
    }

    /** Clear one quest for the subject through the engine's {@code clearQuest}. */
    static void reArm(@Nonnull MmoQuestSubject mmo, @Nonnull String questId) {
        on(mmo, subject -> {
            engine().clearQuest(subject, questId);
            return null;
        });
    }

    /**
     * Admin reset of one quest for one player: wipes its row and completion record, then fires
     * {@link QuestResets}.
     */
    public static void adminWipeQuest(@Nonnull Store<EntityStore> store,
                                      @Nonnull Ref<EntityStore> ref,
                                      @Nonnull ZigProgressComponent quests,
                                      @Nonnull String questId) {
        adminWipeQuest(live(store, ref, quests), questId);
    }

    /** Subject overload of {@link #adminWipeQuest(Store, Ref, ZigProgressComponent, String)}. */
    static void adminWipeQuest(@Nonnull MmoQuestSubject mmo, @Nonnull String questId) {
        // The row is wiped directly first, and the reset hooks fire only after that. So listeners
        // see the quest already cleared.
        wipeQuest(mmo.quests(), questId);
        QuestResets.fire(mmo.toSubject(), questId);
    }

    /**
     * Abandon a quest for a player through the engine's
     * {@link QuestEngine#abandon(Subject, String)}, without granting any rewards.
     *
     * @return whether the engine abandoned the quest
     */
    public static boolean abandonQuest(@Nonnull ZigProgressComponent quests, @Nonnull String questId) {
        return on(bare(quests), subject -> engine().abandon(subject, questId));
    }

    /** Store-aware overload for paths that hold the live entity store + ref. */
    public static boolean abandonQuest(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull ZigProgressComponent quests, @Nonnull String questId) {
        return on(live(store, ref, quests), subject -> engine().abandon(subject, questId));
    }

    static boolean matchesTarget(@Nonnull String identifier, @Nonnull String target,
                                 @Nonnull MatchMode matchMode) {
        return ObjectiveSpec.targetMatches(identifier, target, matchMode);
    }

    /* ------------------------------------------------------------------
     * Prerequisite gates
     * ------------------------------------------------------------------ */

    /**
     * Evaluate a prerequisite gate group against the player's quest progress; an empty group
     * passes.
     */
    public static boolean evaluatePrerequisites(@Nonnull GateSpec group,
                                                @Nonnull ZigProgressComponent quests) {
        return evaluatePrerequisites(group, quests, null);
    }

    public static boolean evaluatePrerequisites(@Nonnull GateSpec group,
                                                @Nonnull ZigProgressComponent quests,
                                                @Nullable Player player) {
        // An empty group passes without building a gate subject.
        if (group.isEmpty()) return true;
        GateSubject ctx = buildGateSubject(quests, player);
        return MmoGates.passes(group, ctx);
    }

    /* ------------------------------------------------------------------
     * Completion state surface
     * ------------------------------------------------------------------ */

    /**
     * Compute the effective (UI-facing) quest state as reported by the engine.
     */
    @Nonnull
    public static QuestState effectiveState(@Nonnull Quest quest,
                                            @Nullable ZigProgressComponent quests) {
        // With no progress, the result is always NOT_STARTED, without asking the engine.
        if (quests == null) return QuestState.NOT_STARTED;
        // The engine status is mapped to QuestState by name, so the two enums must keep matching
        // constant names.
        return QuestState.fromString(engine().status(bare(quests).toSubject(), quest).name());
    }

    /**
     * Remaining cooldown on the quest for this player, as reported by the engine; 0 without
     * progress.
     */
    public static long cooldownRemainingMs(@Nonnull Quest quest,
                                           @Nullable ZigProgressComponent quests) {
        if (quests == null) return 0L;
        return engine().cooldownRemainingMs(bare(quests).toSubject(), quest);
    }

    /**
     * How long until this quest becomes offerable to the player, via
     * {@link QuestLifecycle#offerableInMs} with the engine's store and clock; 0 without progress.
     */
    public static long offerableInMs(@Nonnull Quest quest,
                                     @Nullable ZigProgressComponent quests) {
        if (quests == null) return 0L;
        QuestEngine e = engine();
        return QuestLifecycle.offerableInMs(quest, bare(quests).toSubject(), e.store(), e.now());
    }

    /**
     * Accept a registered quest without skills or site context.
     *
     * @return true if the accept succeeded
     */
    public static boolean acceptQuest(@Nonnull ZigProgressComponent quests, @Nonnull Quest quest) {
        return acceptQuest(quests, quest, null);
    }

    /**
     * {@link #acceptQuest(ZigProgressComponent, Quest)} with the player's {@link SkillComponent}
     * threaded in.
     */
    public static boolean acceptQuest(@Nonnull ZigProgressComponent quests, @Nonnull Quest quest,
                                      @Nullable SkillComponent skills) {
        return acceptQuest(quests, quest, skills, null);
    }

    /**
     * {@link #acceptQuest(ZigProgressComponent, Quest, SkillComponent)} with the offering site's id
     * passed on to the engine accept.
     */
    public static boolean acceptQuest(@Nonnull ZigProgressComponent quests, @Nonnull Quest quest,
                                      @Nullable SkillComponent skills, @Nullable String siteId) {
        // The subject has no store, ref or player, only the skills, so engine checks that need the
        // live entity cannot see it.
        return acceptQuest(bare(quests).withSkills(skills), quest, siteId);
    }

    /**
     * Accept through the engine once a per-player subject is at hand.
     */
    public static boolean acceptQuest(@Nonnull MmoQuestSubject mmo, @Nonnull Quest quest,
                                      @Nullable String siteId) {
        return on(mmo, subject -> engine().accept(subject, quest, siteId));
    }

    /** Accept on an explicit live store/ref. */
    public static boolean acceptQuest(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      @Nonnull ZigProgressComponent quests, @Nonnull Quest quest,
                                      @Nullable String siteId) {
        return acceptQuest(live(store, ref, quests), quest, siteId);
    }

    /**
     * Auto-accept every quest the engine deems available for this player; marks progress dirty
     * when any were started.
     *
     * @return the number of quests newly started this pass
     */
    public static int autoAcceptOnReady(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        // This uses the same per-player quest switch as the event dispatch. A disabled player
        // starts nothing automatically.
        if (!SkillConfig.getInstance().isQuestsEnabledFor(playerRef)) return 0;

        ZigProgressComponent quests = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, ZigProgressComponent.TYPE);
        if (quests == null) return 0;

        MmoQuestSubject mmo = live(store, ref, quests);
        int accepted = on(mmo, subject -> engine().autoAcceptAvailable(subject));
        // Progress is marked dirty only when at least one quest was newly started.
        if (accepted > 0) {
            MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.PROGRESS);
        }
        return accepted;
    }

    /**
     * Attempt settlement of a quest through the engine. Called from {@link #tryCompleteQuest}.
     *
     * @return the {@link RewardGrants.GrantOutcome} from the engine, or {@code null} when the quest
     *         is unknown or nothing settled
     */
    @Nullable
    private static RewardGrants.GrantOutcome checkQuestCompletion(@Nonnull Store<EntityStore> store,
                                                @Nonnull Ref<EntityStore> ref,
                                                @Nonnull ZigProgressComponent quests,
                                                @Nonnull String questId,
                                                @Nonnull QuestConfig config,
                                                @Nullable String atId) {
        Quest quest = config.getQuest(questId);
        if (quest == null) return null;
        MmoQuestSubject mmo = live(store, ref, quests);
        return on(mmo, subject -> engine().trySettle(subject, quest, atId));
    }

    /** Quests given at {@code npcId}, resolved over its answer set and sorted by list order. */
    @Nonnull
    public static List<Quest> questsGivenAt(@Nullable String npcId) {
        return questsGivenAt(npcId, QuestConfig.getInstance()::getQuestsByNpcId);
    }

    /** Overload with an injectable giver lookup. */
    @Nonnull
    static List<Quest> questsGivenAt(@Nullable String npcId, @Nonnull Function<String, List<Quest>> byNpcId) {
        return collectByAnsweredId(npcId, byNpcId, null);
    }

    /** Quests whose turn-in objective can be satisfied at {@code npcId}, excluding quests already
     *  given at that NPC. */
    @Nonnull
    public static List<Quest> questsWithTurnInAt(@Nullable String npcId) {
        return questsWithTurnInAt(npcId, QuestConfig.getInstance()::getQuestsByNpcId,
                QuestConfig.getInstance()::getQuestsWithTurnInAt);
    }

    /** Overload with injectable lookups (see {@link #questsGivenAt(String, Function)}). */
    @Nonnull
    static List<Quest> questsWithTurnInAt(@Nullable String npcId,
                                          @Nonnull Function<String, List<Quest>> byNpcId,
                                          @Nonnull Function<String, List<Quest>> byTurnInNpcId) {
        Set<String> givenHere = new HashSet<>();
        // Quests this NPC gives are collected first so the turn-in list can leave them out. That
        // way one quest is never listed twice for the same NPC.
        for (Quest q : collectByAnsweredId(npcId, byNpcId, null)) givenHere.add(q.id());
        return collectByAnsweredId(npcId, byTurnInNpcId, givenHere);
    }

    /**
     * Applies {@code lookup} to every id in {@code npcId}'s answer set, skipping excluded ids and
     * deduping by quest id; the result is sorted by list order. Empty for a null or blank id.
     */
    @Nonnull
    private static List<Quest> collectByAnsweredId(@Nullable String npcId,
                                                    @Nonnull Function<String, List<Quest>> lookup,
                                                    @Nullable Set<String> exclude) {
        List<Quest> out = new ArrayList<>();
        // A null or blank id returns an empty mutable list without any lookup.
        if (npcId == null || npcId.isBlank()) return out;
        Set<String> seen = new HashSet<>();
        // Every id the NPC answers to is looked up. A quest found under more than one id is kept
        // once, at its first sighting.
        for (String answered : com.eltavan.common.npc.NpcIdentities.answerSetForPrimary(npcId)) {
            for (Quest quest : lookup.apply(answered)) {
                // Null entries from the lookup are ignored.
                if (quest == null || (exclude != null && exclude.contains(quest.id()))) continue;
                if (seen.add(quest.id())) out.add(quest);
            }
        }
        // The sort is stable, so quests with equal list order keep the order in which they were
        // found.
        out.sort((a, b) -> Integer.compare(a.listOrder(), b.listOrder()));
        return out;
    }

    /** Whether any active or unclaimed quest can be turned in at {@code npcId}, treating every
     *  turn-in item as held. */
    public static boolean hasReadyToTurnInAt(@Nonnull String npcId, @Nullable ZigProgressComponent quests) {
        // This version never checks the inventory, so it can report a turn-in the player cannot
        // actually deliver.
        return hasReadyToTurnInAt(ANY_POSSESSION, npcId, quests);
    }

    /**
     * Whether any active or unclaimed quest can be turned in at {@code npcId}, checking turn-in
     * items against the player's inventory (see {@link #possessionProbeFor}). With a {@code null}
     * player, no turn-in item counts as held.
     */
    public static boolean hasReadyToTurnInAt(@Nullable Player player, @Nonnull String npcId,
                                             @Nullable ZigProgressComponent quests) {
        return hasReadyToTurnInAt(possessionProbe(player), npcId, quests);
    }

    static boolean hasReadyToTurnInAt(@Nonnull BiPredicate<String, Integer> possession,
                                      @Nonnull String npcId, @Nullable ZigProgressComponent quests) {
        if (quests == null) return false;
        for (Quest quest : getActiveAndUnclaimedQuests(quests)) {
            // The deliverability check comes first. The NPC must then either be the quest's giver
            // view or the place a turn-in is locked to.
            if (canDeliverTurnInAt(possession, quest, quests, npcId)
                    && (com.eltavan.common.npc.NpcIdentities.primaryAnswersTo(npcId, quest.npcViewId())
                        || hasTurnInLockedTo(quest, npcId))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the quest has any turn-in objective locked to {@code npcId}, answer-set aware.
     */
    private static boolean hasTurnInLockedTo(@Nonnull Quest quest, @Nonnull String npcId) {
        for (ObjectiveDef obj : quest.objectives()) {
            if (isTurnIn(obj)
                    && com.eltavan.common.npc.NpcIdentities.primaryAnswersTo(npcId, obj.turnInLockId())) {
                return true;
            }
        }
        return false;
    }

    /** Whether a raw objective is a turn-in (kind {@code turn_in}). */
    static boolean isTurnIn(@Nonnull ObjectiveDef objective) {
        // The comparison ignores case, so "turn_in" and "TURN_IN" both count.
        return ObjectiveType.TURN_IN.name().equalsIgnoreCase(objective.kind());
    }

    /* ------------------------------------------------------------------
     * Turn-in
     * ------------------------------------------------------------------ */

    @Nullable
    public static RewardGrants.GrantOutcome tryCompleteQuest(@Nonnull Store<EntityStore> store,
                                                             @Nonnull Ref<EntityStore> ref,
                                                             @Nonnull ZigProgressComponent quests,
                                                             @Nonnull String questId) {
        return tryCompleteQuest(store, ref, quests, questId, null);
    }

    /** Attempt settlement of an active quest; {@code null} when the quest is not active. */
    @Nullable
    public static RewardGrants.GrantOutcome tryCompleteQuest(@Nonnull Store<EntityStore> store,
                                                             @Nonnull Ref<EntityStore> ref,
                                                             @Nonnull ZigProgressComponent quests,
                                                             @Nonnull String questId,
                                                             @Nullable String atId) {
        // Only ACTIVE quests settle here. COMPLETED_UNCLAIMED and other states return null before
        // the config lookup.
        if (!isQuestActive(quests, questId)) return null;
        return checkQuestCompletion(store, ref, quests, questId, QuestConfig.getInstance(), atId);
    }

    /** Id of the quest's first active turn-in objective, or null. */
    @Nullable
    public static String firstActiveTurnInObjective(@Nonnull Quest quest, @Nullable ZigProgressComponent quests) {
        if (quests == null) return null;
        ObjectiveDef objective = on(bare(quests), subject -> engine().firstActiveTurnIn(subject, quest, null));
        return objective == null ? null : objective.id();
    }

    /** The quest's first active turn-in objective at {@code npcId} (any id of its answer set), or
     *  at any NPC when {@code npcId} is null or blank. */
    @Nullable
    public static ObjectiveDef firstActiveTurnInObjective(@Nonnull Quest quest, @Nullable ZigProgressComponent quests,
                                                          @Nullable String npcId) {
        if (quests == null) return null;
        return on(bare(quests), subject -> {
            // For a named NPC, its answer-set ids are tried in order and the first hit wins. If
            // none hits, the result is null, with no fallback to any NPC.
            if (npcId != null && !npcId.isBlank()) {
                for (String answered : NpcIdentities.answerSetForPrimary(npcId)) {
                    ObjectiveDef hit = engine().firstActiveTurnIn(subject, quest, answered);
                    if (hit != null) return hit;
                }
                return null;
            }
            return engine().firstActiveTurnIn(subject, quest, null);
        });
    }

    /** Whether an active quest is ready to turn in at any id of {@code npcId}'s answer set. */
    public static boolean isReadyToTurnInAt(@Nonnull Quest quest, @Nullable ZigProgressComponent quests,
                                            @Nullable String npcId) {
        if (quests == null || npcId == null || npcId.isBlank()) return false;
        // Only ACTIVE counts. A completed but unclaimed quest is never ready to turn in here.
        if (effectiveState(quest, quests) != QuestState.ACTIVE) return false;
        return on(bare(quests), subject -> {
            for (String answered : NpcIdentities.answerSetForPrimary(npcId)) {
                if (engine().readyToTurnInAt(subject, quest, answered)) return true;
            }
            return false;
        });
    }

    /** Amount still needed for an objective; an objective unknown to the quest needs its full
     *  amount. */
    public static int remainingFor(@Nonnull Quest quest, @Nullable ZigProgressComponent quests,
                                   @Nonnull ObjectiveDef objective) {
        ObjectiveDef def = quest.objective(objective.id());
        // The full authored amount is used, clamped so a negative amount reads as 0.
        if (def == null) return Math.max(0, objective.amountAsInt());
        // With no progress, an empty component stands in, so nothing has been counted yet.
        ZigProgressComponent state = quests != null ? quests : new ZigProgressComponent();
        return on(bare(state), subject -> engine().remainingFor(subject, quest, def));
    }

    public static boolean canDeliverTurnInAt(@Nullable Player player, @Nonnull Quest quest,
                                             @Nullable ZigProgressComponent quests, @Nullable String npcId) {
        return canDeliverTurnInAt(possessionProbe(player), quest, quests, npcId);
    }

    /** Ready to turn in at {@code npcId} and, when the turn-in names an item, the remaining amount
     *  is held per {@code possession}. */
    static boolean canDeliverTurnInAt(@Nonnull BiPredicate<String, Integer> possession, @Nonnull Quest quest,
                                      @Nullable ZigProgressComponent quests, @Nullable String npcId) {
        if (!isReadyToTurnInAt(quest, quests, npcId)) return false;
        ObjectiveDef obj = firstActiveTurnInObjective(quest, quests, npcId);
        // A ready quest with no active turn-in objective at this NPC counts as deliverable.
        if (obj == null) return true;
        String itemId = obj.target();
        // A turn-in with no item target needs no possession.
        if (itemId != null && !itemId.isEmpty()) {
            int remaining = remainingFor(quest, quests, obj);
            // When nothing is still needed, the inventory is not probed at all.
            return remaining <= 0 || possession.test(itemId, remaining);
        }
        return true;
    }

    /** Possession probe that treats every item as held. */
    static final BiPredicate<String, Integer> ANY_POSSESSION = (itemId, count) -> true;

    @Nonnull
    public static BiPredicate<String, Integer> possessionProbeFor(@Nullable Player player) {
        return possessionProbe(player);
    }

    /**
     * Probe counting matching items across the player's backpack, storage and hotbar. A null
     * player, missing storage or any failure counts as not held.
     */
    @Nonnull
    private static BiPredicate<String, Integer> possessionProbe(@Nullable Player player) {
        // A null player never holds anything. Every turn-in that names an item then fails.
        if (player == null) return (itemId, count) -> false;
        return (itemId, count) -> {
            try {
                CombinedItemContainer storage = PlayerAccess.combinedBackpackStorageHotbar(player);
                if (storage == null) return false;
                int have = 0;
                short capacity = storage.getCapacity();
                // Counting stops as soon as enough is found. For example, a count of 5 with stacks
                // of 3, 4 and 9 stops after the second slot, with 7.
                for (short slot = 0; slot < capacity && have < count; slot++) {
                    ItemStack stack = storage.getItemStack(slot);
                    if (!ItemStack.isEmpty(stack)
                            && ObjectiveSpec.targetMatches(stack.getItemId(), itemId, MatchMode.CONTAINS)) {
                        have += stack.getQuantity();
                    }
                }
                return have >= count;
            } catch (Throwable t) {
                SafeLog.fine("Turn-in possession probe failed for '" + itemId + "': " + t.getMessage());
                return false;
            }
        };
    }

    @Nonnull
    public static List<ObjectiveDef> activeStepObjectives(@Nonnull Quest quest, @Nullable ZigProgressComponent quests) {
        ZigProgressComponent state = quests != null ? quests : new ZigProgressComponent();
        return on(bare(state), subject -> engine().activeStepObjectives(subject, quest));
    }

    /** Whether the player can take all of the quest's rewards; true when there is nothing to grant
     *  or no subject for the player. */
    public static boolean hasInventorySpaceForRewards(@Nonnull Player player, @Nonnull Quest quest) {
        List<RewardSpec> rewards = quest.rewards();
        // A quest with no rewards always has room.
        if (rewards.isEmpty()) return true;
        Subject subject = Subject.of(player);
        // A player with no subject is reported as having room. Otherwise every reward must fit at
        // once, keyed by "quest:" plus the quest id.
        return subject == null || LootRewardKinds.canAddAll(rewards, subject, "quest:" + quest.id());
    }

    public static int attemptTurnIn(@Nonnull Player player, @Nonnull ZigProgressComponent quests,
                                    @Nonnull Quest quest, @Nonnull String objectiveId,
                                    @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return attemptTurnIn(player, quests, quest, objectiveId, store, ref, null);
    }

    public static int attemptTurnIn(@Nonnull Player player, @Nonnull ZigProgressComponent quests,
                                    @Nonnull Quest quest, @Nonnull String objectiveId,
                                    @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nullable String atId) {
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                .peekComponent(store, ref, SkillComponent.TYPE);
        MmoQuestSubject mmo = MmoQuestSubject.live(quests, store, ref, player, skills, possessionProbe(player));
        return on(mmo, subject -> engine().attemptTurnIn(subject, quest, objectiveId, atId));
    }

    /* ------------------------------------------------------------------
     * Progress state and tracking
     * ------------------------------------------------------------------ */

    /**
     * Track a quest for the player through the engine.
     */
    public static boolean track(@Nonnull ZigProgressComponent comp, @Nonnull String questId) {
        return on(bare(comp), subject -> engine().track(subject, questId));
    }

    /**
     * {@link #track(ZigProgressComponent, String)} for paths that hold the player's entity ref, so
     * the engine sees a subject bound to the entity.
     */
    public static boolean track(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull ZigProgressComponent comp, @Nonnull String questId) {
        return on(live(store, ref, comp), subject -> engine().track(subject, questId));
    }

    /** Stop tracking a quest. */
    public static boolean untrack(@Nonnull ZigProgressComponent comp, @Nonnull String questId) {
        return on(bare(comp), subject -> engine().untrack(subject, questId));
    }

    /** {@link #untrack(ZigProgressComponent, String)}, entity-ref-aware — see
     *  {@link #track(Store, Ref, ZigProgressComponent, String)}. */
    public static boolean untrack(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                  @Nonnull ZigProgressComponent comp, @Nonnull String questId) {
        return on(live(store, ref, comp), subject -> engine().untrack(subject, questId));
    }

    /** True when {@code questId} is among the player's tracked pins. */
    public static boolean isTracked(@Nonnull ZigProgressComponent comp, @Nonnull String questId) {
        // Tracking is read straight from the pins map without going through the engine.
        return comp.trackedPins().containsKey(questId);
    }

    /** Tracked-quest count for a player. */
    public static int getTrackedCount(@Nonnull ZigProgressComponent comp) {
        return comp.trackedPins().size();
    }

    @Nonnull
    public static QuestState getQuestState(@Nonnull ZigProgressComponent quests,
                                           @Nonnull String questId) {
        return QuestState.fromString(quests.questStatus(questId).name());
    }

    @Nonnull
    public static Map<String, QuestState> questStates(@Nonnull ZigProgressComponent quests) {
        Map<String, QuestState> states = new LinkedHashMap<>();
        for (String questId : quests.knownQuestIds()) {
            QuestState state = getQuestState(quests, questId);
            // NOT_STARTED rows are left out. Insertion order follows the component's known quest
            // ids.
            if (state != QuestState.NOT_STARTED) {
                states.put(questId, state);
            }
        }
        return states;
    }

    public static boolean isQuestActive(@Nonnull ZigProgressComponent quests,
                                        @Nonnull String questId) {
        return quests.questStatus(questId) == QuestStatus.ACTIVE;
    }

    /**
     * Whether the player has a COMPLETED row for this quest id.
     */
    public static boolean isQuestCompleted(@Nonnull ZigProgressComponent quests, @Nonnull String questId) {
        return quests.questStatus(questId) == QuestStatus.COMPLETED;
    }

    @Nonnull
    public static String getQuestProgressData(@Nonnull ZigProgressComponent quests,
                                              @Nonnull String questId) {
        String payload = quests.questPayload(questId);
        // A missing payload reads as an empty string, never null.
        return payload == null ? "" : payload;
    }

    public static void wipeQuest(@Nonnull ZigProgressComponent quests, @Nonnull String questId) {
        quests.clearQuest(questId);
        // The status row and the completion record are both cleared. Clearing only the row would
        // leave the quest's completion history, which cooldown and repeat checks may still read.
        quests.setQuestCompletions(questId, QuestProgressStore.CompletionRecord.NONE);
    }
}
