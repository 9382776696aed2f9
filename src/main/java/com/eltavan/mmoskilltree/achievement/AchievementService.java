package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.achievement.AchievementEngine;
import com.eltavan.common.achievement.AchievementStatus;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.reward.LootRewardKinds;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.objectives.store.ZigAchievementStore;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.progress.DispatchOptions;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ZoneRef;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.RewardSoundUtil;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.player.PlayerDataRepository;
import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The achievement evaluator + grant path. Bridges the MMO skill-tree vocabulary
 * ({@link ObjectiveType}, {@link AchievementDefinition}, {@link AchievementConfig})
 * to the shared {@link AchievementEngine}, which decides whether an achievement unlocks.
 * <ul>
 *   <li><b>Event fan-out</b> — {@link #handleEvent} and {@link #handleTargetedEvent}
 *       forward a world event into the engine's dispatch.</li>
 *   <li><b>Stat reads</b> — {@link #refreshStatThresholds} forwards to the engine.</li>
 *   <li><b>Grant path</b> — {@link #award} marks criteria complete, handles the
 *       server-first claim on a forced grant, and unlocks through the engine.</li>
 * </ul>
 */
public class AchievementService {

    private static final AchievementService INSTANCE = new AchievementService();

    public static AchievementService getInstance() {
        return INSTANCE;
    }

    private AchievementService() {
    }

    /** The MMO-SkillTree-wide shared achievement engine. */
    @Nonnull
    private static AchievementEngine engine() {
        return MmoAchievementEngine.engine();
    }

    // ==================== Event Fan-out ====================

    /**
     * Forward a raw world event to the shared engine with {@code OBJECTIVES_ONLY}
     * dispatch. Call from gameplay event hooks.
     */
    public void handleEvent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull ObjectiveType type, @Nonnull String target, @Nullable String qualifier,
                            long amount, @Nullable ZoneRef zone) {
        dispatch(store, ref, type, target, qualifier, amount, zone, DispatchOptions.OBJECTIVES_ONLY);
    }

    /**
     * Forward a world event to the shared engine with {@code TARGETED_ONLY} dispatch.
     */
    public void handleTargetedEvent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                    @Nonnull ObjectiveType type, @Nonnull String target, @Nullable String qualifier,
                                    long amount, @Nullable ZoneRef zone) {
        dispatch(store, ref, type, target, qualifier, amount, zone, DispatchOptions.TARGETED_ONLY);
    }

    /** The shared zero/subject guard + engine dispatch + milestone-crossing toast. */
    private void dispatch(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                          @Nonnull ObjectiveType type, @Nonnull String target, @Nullable String qualifier,
                          long amount, @Nullable ZoneRef zone, @Nonnull DispatchOptions options) {
        // A zero or negative amount never reaches the engine, so no criterion can move backwards
        // or record an empty event.
        if (amount <= 0) return;
        MmoAchievementSubject mmo = live(store, ref);
        if (mmo == null) return;
        // The dispatch runs inside the milestone-toast wrapper so any point milestone that first
        // appears because of this event is announced.
        run(mmo, s -> engine().dispatch(s, type.name(), target, qualifier, amount, zone, options));
    }

    /**
     * Forward a bounty streak length to the engine as {@link ObjectiveType#BOUNTY_STREAK}
     * with an empty target and {@code OBJECTIVES_ONLY} dispatch. A non-positive length
     * is ignored.
     */
    public void onBountyStreak(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, long streak) {
        // Streaks of zero or less are dropped, matching the non-positive guard on ordinary events.
        if (streak <= 0) return;
        MmoAchievementSubject mmo = live(store, ref);
        if (mmo == null) return;
        // The streak length is sent as the amount with an empty target and no qualifier or zone,
        // so criteria match on the objective type alone.
        run(mmo, s -> engine().dispatch(
                s, ObjectiveType.BOUNTY_STREAK.name(), "", null, streak, null,
                DispatchOptions.OBJECTIVES_ONLY));
    }

    // ==================== Stat reads ====================

    /**
     * Have the engine re-evaluate stat-threshold criteria against the subject's
     * current progression state.
     */
    public void refreshStatThresholds(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        MmoAchievementSubject mmo = live(store, ref);
        if (mmo == null) return;
        run(mmo, s -> engine().refreshStatThresholds(s));
    }

    /**
     * Returns the configured quest-completion feats whose criteria targets are
     * <em>all</em> among the completed quest ids and which are not yet unlocked.
     */
    @Nonnull
    public List<AchievementDefinition> selectNewlyQualifyingQuestFeats(
            @Nonnull Set<String> completedQuestIds, @Nonnull Predicate<String> alreadyUnlocked) {
        return selectNewlyQualifyingQuestFeats(AchievementConfig.getInstance().getQuestCompletionFeats(),
                completedQuestIds, alreadyUnlocked);
    }

    /** Overload of {@link #selectNewlyQualifyingQuestFeats} over an explicit feat list. */
    @Nonnull
    static List<AchievementDefinition> selectNewlyQualifyingQuestFeats(
            @Nonnull List<AchievementDefinition> questFeats,
            @Nonnull Set<String> completedQuestIds, @Nonnull Predicate<String> alreadyUnlocked) {
        List<AchievementDefinition> out = new ArrayList<>();
        for (AchievementDefinition def : questFeats) {
            // Already-unlocked feats are skipped before their criteria are checked, so a feat is
            // never returned twice.
            if (alreadyUnlocked.test(def.getId())) continue;
            boolean allQuestsDone = true;
            // A feat with no criteria keeps allQuestsDone true and is returned as qualifying.
            for (AchievementCriterion c : def.getCriteria()) {
                if (!completedQuestIds.contains(c.getTarget())) {
                    allQuestsDone = false;
                    break;
                }
            }
            if (allQuestsDone) {
                out.add(def);
            }
        }
        return out;
    }

    /**
     * Grants every quest-completion feat whose quests are all completed and which is
     * not yet unlocked, silently (criteria marked complete, then unlocked through the
     * engine). Marks the progress domain dirty when anything was granted.
     */
    public void backfillQuestCompletionFeats(@Nonnull Store<EntityStore> store,
                                             @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) return;
        if (!SkillConfig.getInstance().isAchievementsEnabledFor(playerRef)) return;
        List<AchievementDefinition> questFeats = AchievementConfig.getInstance().getQuestCompletionFeats();
        if (questFeats.isEmpty()) return;

        PlayerDataRepository players = MMOSkillTreePlugin.getInstance().players();
        // Both lookups read the same component type, so quests and comp refer to the same progress
        // component; either being absent ends the backfill.
        ZigProgressComponent quests = players.peekComponent(store, ref, ZigProgressComponent.TYPE);
        if (quests == null) return;
        ZigProgressComponent comp = players.peekComponent(store, ref, ZigProgressComponent.TYPE);
        if (comp == null) return;

        // Ids of all quests the player has completed.
        Set<String> completed = new HashSet<>();
        for (String questId : quests.knownQuestIds()) {
            if (quests.questStatus(questId) == QuestStatus.COMPLETED) completed.add(questId);
        }
        // With no completed quests no feat with criteria can qualify, so the selection pass is
        // skipped.
        if (completed.isEmpty()) return;
        List<AchievementDefinition> toGrant = selectNewlyQualifyingQuestFeats(
                completed, id -> comp.achievementStatus(id).isUnlocked());
        if (toGrant.isEmpty()) return;

        // A plain subject is used, so the backfill sends no toasts and no milestone notifications.
        Subject subject = MmoAchievementSubject.of(comp).toSubject();

        int granted = 0;
        for (AchievementDefinition def : toGrant) {
            // Only unlocks the engine accepts are counted; a refused unlock leaves granted
            // unchanged and does not mark the domain dirty.
            if (markEarned(subject, def)) {
                granted++;
            }
        }
        if (granted > 0) {
            players.markDirty(playerRef, PlayerDataDomain.PROGRESS);
            SafeLog.info("Backfilled " + granted + " legacy quest feat(s) for " + playerRef.getUsername());
        }
    }

    // ==================== Grant path ====================

    /**
     * Result of an explicit unlock. {@link #serverFirstLost} is set when the unlock did
     * not happen and the achievement is a server-first one.
     */
    public static final class UnlockResult {
        public final boolean unlocked;
        public final boolean serverFirstLost;

        public UnlockResult(boolean unlocked, boolean serverFirstLost) {
            this.unlocked = unlocked;
            this.serverFirstLost = serverFirstLost;
        }
    }

    /**
     * Explicit grant. Marks every criterion complete and unlocks through the shared
     * engine, toasting any newly crossed point milestones. {@code force} frees a
     * server-first claim first. {@code runRewards=false} only marks the achievement
     * earned on a plain subject.
     */
    @Nonnull
    public UnlockResult award(@Nonnull ZigProgressComponent comp, @Nullable SkillComponent skills,
                       @Nullable Store<EntityStore> store, @Nullable Ref<EntityStore> ref,
                       @Nonnull AchievementDefinition def, boolean force, boolean runRewards) {
        // A forced grant frees the server-first claim so it can be re-won.
        if (force && def.isServerFirst()) {
            // The claim is cleared before the unlock, so the engine sees the server-first slot as
            // free during this grant.
            ServerFirstClaimStore.getInstance().clearClaim(def.getId());
        }
        // Without rewards the grant uses a plain subject and skips milestone toasts;
        // serverFirstLost is always false on this path.
        if (!runRewards) {
            return new UnlockResult(markEarned(MmoAchievementSubject.of(comp).toSubject(), def),
                    false);
        }

        // The player component is read only when both store and ref are given; a null on either
        // side yields a subject with no player.
        Player player = (store != null && ref != null)
                ? store.getComponent(ref, Player.getComponentType()) : null;
        MmoAchievementSubject mmo = MmoAchievementSubject.live(comp, store, ref, player, skills);
        boolean unlocked = withMilestoneToasts(mmo, s -> {
            // Criteria are filled before the unlock so the engine sees every requirement met.
            markCriteriaComplete(s, def);
            return engine().unlock(s, def.runtime());
        });

        // serverFirstLost is reported only when the unlock failed and the definition is
        // server-first.
        return new UnlockResult(unlocked, !unlocked && def.isServerFirst());
    }

    public enum ClaimResult {
        SUCCESS,
        ALREADY_CLAIMED,
        NOT_UNLOCKED,
        INVENTORY_FULL,
        NO_REWARDS
    }

    /**
     * The outcome of a milestone claim. {@code receipt} carries the granted rewards
     * on {@link ClaimResult#SUCCESS}.
     */
    public record ClaimReceipt(@Nonnull ClaimResult result,
                               @Nonnull List<RewardSpec> receipt) {
        public ClaimReceipt {
            // The receipt is copied so later changes to the caller's list cannot alter a returned
            // result.
            receipt = List.copyOf(receipt);
        }

        @Nonnull
        public static ClaimReceipt of(@Nonnull ClaimResult result) {
            return new ClaimReceipt(result, List.of());
        }
    }

    /**
     * Claim a point milestone's manual-claim rewards through the shared engine.
     * A reward-less milestone is simply marked CLAIMED; a claim is refused when the
     * inventory cannot hold every reward.
     */
    @Nonnull
    public ClaimReceipt tryClaimMilestoneRewards(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                          int threshold) {
        MmoAchievementSubject mmo = live(store, ref);
        if (mmo == null) return ClaimReceipt.of(ClaimResult.NOT_UNLOCKED);
        ZigProgressComponent comp = mmo.achievements();
        // Unlocked is checked before claimed, so a locked milestone reports NOT_UNLOCKED even when
        // its stored status is odd.
        if (!comp.milestoneStatus(threshold).isUnlocked()) return ClaimReceipt.of(ClaimResult.NOT_UNLOCKED);
        if (comp.milestoneStatus(threshold).isClaimed()) return ClaimReceipt.of(ClaimResult.ALREADY_CLAIMED);

        PointMilestoneReward milestone = AchievementConfig.getInstance().getPointMilestone(threshold);
        // A threshold with stored status but no configured milestone is treated as not unlocked.
        if (milestone == null) return ClaimReceipt.of(ClaimResult.NOT_UNLOCKED);
        // A reward-less milestone: a claim just marks it claimed.
        if (milestone.getManualClaimRewards().isEmpty()) {
            comp.setMilestoneStatus(threshold, AchievementStatus.CLAIMED);
            // The reward-less claim is flushed right away, since the engine claim path is not used
            // here.
            MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(store, ref, PlayerDataDomain.PROGRESS);
            return ClaimReceipt.of(ClaimResult.NO_REWARDS);
        }

        // Refuse up front when not every reward fits; nothing is granted.
        if (!hasRoomFor(mmo, "milestone:" + threshold, milestone.getManualClaimRewards())) {
            return ClaimReceipt.of(ClaimResult.INVENTORY_FULL);
        }

        RewardGrants.GrantOutcome paid = withMilestoneToasts(mmo, s -> engine().tryClaimMilestone(s, threshold));
        // A null outcome from the engine is reported as NOT_UNLOCKED.
        if (paid == null) return ClaimReceipt.of(ClaimResult.NOT_UNLOCKED);

        // The sound plays only after a paid claim, never on the refused or reward-less paths.
        RewardSoundUtil.playToPlayer(ref, store, "SFX_Chest_Legendary_Open", "MILESTONE_CLAIM");
        return new ClaimReceipt(ClaimResult.SUCCESS, paid.receipt());
    }

    /**
     * Whether the player can hold every reward. Always true for an empty reward list
     * or a player-less subject.
     */
    private static boolean hasRoomFor(@Nonnull MmoAchievementSubject mmo,
                                      @Nonnull String sourceId, @Nonnull List<RewardSpec> rewards) {
        if (rewards.isEmpty()) return true;
        Subject subject = Subject.of(mmo.player());
        // A subject that cannot be built from the player is treated as having room.
        return subject == null || LootRewardKinds.canAddAll(rewards, subject, sourceId);
    }

    /**
     * Reset all achievement state for a player: clears every achievement, locks every
     * milestone, clears pins, and frees the server-first claims the player held.
     */
    public void resetAll(@Nonnull ZigProgressComponent comp, @Nonnull UUID playerId) {
        // Collect the server-first achievements before clearing, so their claims can be freed.
        List<String> serverFirstUnlocked = new ArrayList<>();
        // Only definitions still in the config are checked; ids with no definition free no claim.
        for (String achievementId : comp.knownAchievementIds()) {
            AchievementDefinition def = AchievementConfig.getInstance().getAchievement(achievementId);
            if (def != null && def.isServerFirst()) serverFirstUnlocked.add(achievementId);
        }
        Subject resetSubject = MmoAchievementSubject.of(comp).toSubject();
        // The id set is copied because clearing an achievement may modify the component's set
        // while it is iterated.
        for (String achievementId : Set.copyOf(comp.knownAchievementIds())) {
            ZigAchievementStore.INSTANCE.clearAchievement(resetSubject, achievementId);
        }
        for (Integer threshold : Set.copyOf(comp.knownMilestones())) {
            comp.setMilestoneStatus(threshold, AchievementStatus.LOCKED);
        }
        for (String pinned : Set.copyOf(comp.achievementPins().keySet())) {
            comp.clearAchievementPin(pinned);
        }
        ZigAchievementStore.INSTANCE.markDirty(resetSubject);
        // Claims are freed only after the state is cleared and marked dirty.
        for (String achievementId : serverFirstUnlocked) clearClaimHeldBy(achievementId, playerId);
    }

    /** Frees the server-first claim of {@code achievementId} only when {@code playerId} holds it. */
    public static void clearClaimHeldBy(@Nonnull String achievementId, @Nonnull UUID playerId) {
        ServerFirstClaimStore.Claim claim = ServerFirstClaimStore.getInstance().getClaim(achievementId);
        if (claim != null && claim.claimantUuid.equals(playerId)) ServerFirstClaimStore.getInstance().clearClaim(achievementId);
    }

    /** Revoke one achievement through the engine, freeing its server-first claim if the player holds it. */
    public void revoke(@Nonnull ZigProgressComponent comp, @Nonnull AchievementDefinition def, @Nonnull UUID playerId) {
        Subject revokeSubject = MmoAchievementSubject.of(comp).toSubject();
        engine().revoke(revokeSubject, def.getId());
        // The claim is freed only when this player holds it.
        if (def.isServerFirst()) clearClaimHeldBy(def.getId(), playerId);
    }

    // ==================== Queries ====================

    /** Sum of the achievement's criterion progress (0 for an unknown achievement or missing component). */
    public long getProgress(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull UUID playerId, @Nonnull String achievementId) {
        AchievementDefinition def = AchievementConfig.getInstance().getAchievement(achievementId);
        ZigProgressComponent comp = peek(store, ref);
        if (def == null || comp == null) return 0;
        Subject reader = MmoAchievementSubject.of(comp).toSubject();
        long sum = 0;
        for (AchievementCriterion c : def.getCriteria()) {
            // Each criterion is read by its progress key, so a criterion that shares a key is
            // counted once per criterion.
            sum += ZigAchievementStore.INSTANCE.criterionProgress(reader, achievementId, c.progressKey());
        }
        return sum;
    }

    /** One criterion's progress, looked up by its progress key. */
    public long getCriterionProgress(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                     @Nonnull UUID playerId, @Nonnull String achievementId, int criterionIndex) {
        ZigProgressComponent comp = peek(store, ref);
        if (comp == null) return 0;
        return ZigAchievementStore.INSTANCE.criterionProgress(
                MmoAchievementSubject.of(comp).toSubject(), achievementId,
                progressKeyOf(achievementId, criterionIndex));
    }

    /**
     * Resolve a criterion coordinate to its stored-map key: the key from
     * {@link #progressKeyOrNull}, else the index as a decimal string.
     */
    @Nonnull
    public static String progressKeyOf(@Nonnull String achievementId, int criterionIndex) {
        String key = progressKeyOrNull(achievementId, criterionIndex);
        // For an unconfigured achievement the index is used as the key, e.g. index 2 becomes "2".
        return key != null ? key : Integer.toString(criterionIndex);
    }

    /**
     * Resolve a criterion coordinate to its stored-map key, or {@code null} when the
     * achievement is not configured. An index outside the configured criteria yields
     * the index as a decimal string.
     */
    @Nullable
    public static String progressKeyOrNull(@Nonnull String achievementId, int criterionIndex) {
        AchievementDefinition def = AchievementConfig.getInstance().getAchievement(achievementId);
        if (def == null) return null;
        List<AchievementCriterion> criteria = def.getCriteria();
        // An out-of-range index, including a negative one, is returned as its decimal string, e.g.
        // -1 becomes "-1".
        if (criterionIndex < 0 || criterionIndex >= criteria.size()) {
            return Integer.toString(criterionIndex);
        }
        return criteria.get(criterionIndex).progressKey();
    }

    /** Whether the achievement is unlocked (false when the component is not loaded). */
    public boolean isUnlocked(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                              @Nonnull UUID playerId, @Nonnull String achievementId) {
        ZigProgressComponent comp = peek(store, ref);
        return comp != null && comp.achievementStatus(achievementId).isUnlocked();
    }

    /** The subject's accumulated point total, as computed by the shared engine. */
    public int getTotalPoints(@Nonnull ZigProgressComponent comp) {
        return engine().points(MmoAchievementSubject.of(comp).toSubject());
    }

    // ==================== Pins (delegate to the shared engine) ====================

    public boolean pin(@Nonnull ZigProgressComponent comp, @Nonnull String achievementId) {
        return engine().pin(MmoAchievementSubject.of(comp).toSubject(), achievementId);
    }

    public boolean unpin(@Nonnull ZigProgressComponent comp, @Nonnull String achievementId) {
        return engine().unpin(MmoAchievementSubject.of(comp).toSubject(), achievementId);
    }

    public List<String> getPinned(@Nonnull ZigProgressComponent comp) {
        return engine().pinned(MmoAchievementSubject.of(comp).toSubject());
    }

    // ==================== Local plumbing ====================

    /**
     * The live subject for a dispatch, or {@code null} when achievements are disabled
     * for the player or the progress component is not loaded.
     */
    @Nullable
    private static MmoAchievementSubject live(@Nonnull Store<EntityStore> store,
                                              @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        // The enabled check runs before the component lookup; a disabled player never reaches the
        // progress store.
        if (!SkillConfig.getInstance().isAchievementsEnabledFor(playerRef)) return null;
        PlayerDataRepository players = MMOSkillTreePlugin.getInstance().players();
        ZigProgressComponent comp = players.peekComponent(store, ref, ZigProgressComponent.TYPE);
        if (comp == null) return null;
        SkillComponent skills = players.peekComponent(store, ref, SkillComponent.TYPE);
        Player player = store.getComponent(ref, Player.getComponentType());
        return MmoAchievementSubject.live(comp, store, ref, player, skills);
    }

    /** The progress component, if loaded. */
    @Nullable
    private static ZigProgressComponent peek(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        return MMOSkillTreePlugin.getInstance().players().peekComponent(
                store, ref, ZigProgressComponent.TYPE);
    }

    /** Runs a body with milestone toasts, discarding any result. */
    private static void run(@Nonnull MmoAchievementSubject mmo, @Nonnull Consumer<Subject> body) {
        withMilestoneToasts(mmo, subject -> {
            body.accept(subject);
            return null;
        });
    }

    /**
     * Run a body (a dispatch, an unlock or a claim), then send a local notification and
     * a log line for each configured point milestone that newly appeared during it.
     */
    static <T> T withMilestoneToasts(@Nonnull MmoAchievementSubject mmo, @Nonnull Function<Subject, T> body) {
        // The milestone set is copied before the body runs, since the body may add thresholds to
        // the live set.
        Set<Integer> before = new HashSet<>(mmo.achievements().knownMilestones());
        T result = MmoAchievementCall.with(mmo, body);
        PlayerRef playerRef = mmo.playerRef();
        // Without a player reference no toast or log is produced, but the body's result is still
        // returned.
        if (playerRef == null) return result;
        for (Integer threshold : mmo.achievements().knownMilestones()) {
            if (before.contains(threshold)) continue;
            PointMilestoneReward milestone = AchievementConfig.getInstance().getPointMilestone(threshold);
            // Thresholds with no configured milestone are skipped silently.
            if (milestone == null) continue;
            try {
                // The toast reflects the milestone's actual state: it may already be CLAIMED.
                String key = mmo.achievements().milestoneStatus(threshold).isClaimed()
                        ? "achievement.point_milestone_claimed"
                        : "achievement.point_milestone_unlocked";
                Message text = Msg.tr(key,
                        milestone.resolveTitleMsg(),
                        milestone.getThreshold())
                        .color(new Color(0x78, 0xDC, 0xFF));
                NotificationUtil.sendNotification(
                        playerRef.getPacketHandler(), text);
            } catch (Throwable t) {
                // best-effort — a notification failure must not unwind completed work
            }
            // The log line is written even when sending the notification failed.
            SafeLog.info("Milestone reached: " + milestone.getThreshold()
                    + " pts for " + playerRef.getUsername());
        }
        return result;
    }

    /**
     * Mark every criterion complete, then unlock through the engine; returns whether
     * the unlock happened.
     */
    private static boolean markEarned(@Nonnull Subject subject, @Nonnull AchievementDefinition def) {
        markCriteriaComplete(subject, def);
        return engine().unlock(subject, def.runtime());
    }

    /** Set every criterion of {@code def} to its required amount. */
    private static void markCriteriaComplete(@Nonnull Subject subject, @Nonnull AchievementDefinition def) {
        Achievement runtime = def.runtime();
        // Criteria come from the runtime definition, keyed by criterion id, and each is set to its
        // required amount rather than incremented.
        for (ObjectiveDef criterion : runtime.criteria()) {
            engine().store().setCriterionProgress(
                    subject, def.getId(), criterion.id(), criterion.amount());
        }
    }

}
