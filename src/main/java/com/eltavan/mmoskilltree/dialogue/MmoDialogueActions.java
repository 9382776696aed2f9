package com.eltavan.mmoskilltree.dialogue;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.command.CommandRunner;
import com.eltavan.common.dialogue.DialogueEngine;
import com.eltavan.common.dialogue.DialogueExecContext;
import com.eltavan.common.dialogue.schema.DialogueSugar;
import com.eltavan.common.dialogue.schema.DialogueSugarLeaf;
import com.eltavan.common.dialogue.schema.DialogueNode;
import com.eltavan.common.dialogue.schema.NpcDialogue;
import com.eltavan.common.dialogue.style.DialogueOptionStyle;
import com.eltavan.common.dialogue.type.DialogueAction;
import com.eltavan.common.dialogue.type.DialogueActionExecutor;
import com.eltavan.common.dialogue.type.DialogueActionType;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.subject.PlayerRefSubjectHandle;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.content.reward.PendingRewards;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.quest.QuestService;
import com.eltavan.mmoskilltree.quest.QuestState;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The MMOSkillTree mod's dialogue-action vocabulary — verb dispatchers ({@code Reward}, {@code CompleteQuest},
 * {@code RunCommand}) plus their sugar forms. Sibling of {@link MmoDialogueQuests}.
 *
 * <p>{@link #completeQuest} resolves the live player's quest store through {@link MmoDialoguePayload} and runs the server
 * completion transform ({@link QuestService#complete}), reporting completion only when the quest state is actually
 * {@code COMPLETED} afterwards.
 */
public final class MmoDialogueActions {

    private MmoDialogueActions() {}

    /** Register the mod's action dispatchers + their sugar forms. */
    public static void register() {
        // All three verbs are registered under the same "MMOSkillTree" owner. The numbers passed
        // to the sugar forms (40 for Reward, 25 for Complete, 45 for Run) are given to
        // DialogueSugar and kept as they are.
        DialogueEngine.registerShared(
                "MMOSkillTree",
                DialogueActionType.of("Reward", RewardGrant.class, RewardGrant.CODEC,
                                (action, ctx, out) -> grantReward(action, ctx))
                        .withSugar(rewardSugar()));
        DialogueEngine.registerShared(
                "MMOSkillTree",
                DialogueActionType.of("CompleteQuest", CompleteQuest.class, CompleteQuest.CODEC,
                                (action, ctx, out) -> completeQuest(action.getQuest(), ctx, out))
                        .withStyle(DialogueOptionStyle.ACCEPT)
                        .withSugar(DialogueSugar.string("Complete", 25, questId -> {
                            CompleteQuest a = new CompleteQuest();
                            a.quest = questId;
                            return a;
                        })));
        DialogueEngine.registerShared(
                "MMOSkillTree",
                DialogueActionType.of("RunCommand", RunCommand.class, RunCommand.CODEC,
                                (action, ctx, out) -> runCommand(action, ctx))
                        .withStyle(DialogueOptionStyle.NEUTRAL)
                        .withSugar(DialogueSugar.string("Run", 45, command -> {
                            RunCommand a = new RunCommand();
                            a.command = command;
                            return a;
                        })));
    }

    // ---------------- Reward dispatcher ----------------

    private static void grantReward(@Nonnull RewardGrant action, @Nonnull DialogueExecContext ctx) {
        RewardSpec spec = action.getReward();
        if (spec == null) {
            return;
        }
        NpcDialogue dialogue = ctx.dialogue();
        // The once-key depends on dialogue id, node and option index, so reordering options or
        // renaming nodes changes the key and lets an already latched reward be granted again.
        String onceKey = onceKey(action, ctx);
        // The once-check comes before the player check, so a latched reward returns quietly even
        // when there is no player.
        if (action.isOnce() && ctx.flags().has(onceKey)) {
            return;
        }
        PlayerRef playerRef = ctx.playerRef();
        if (playerRef == null) {
            SafeLog.warn("A dialogue reward was asked for by something that is not a player; nothing was granted");
            return;
        }
        // Grant through the shared reward-kind table; undelivered parts go to the player's retry queue.
        String playerName = playerRef.getUsername();
        RewardGrants.GrantOutcome outcome = RewardGrants.grantAll(
                List.of(spec),
                PlayerRefSubjectHandle.subjectFor(playerRef, playerName),
                "dialogue:" + dialogue.getId(),
                RewardKinds.shared(),
                true,
                PendingRewards.retryQueue(playerRef),
                SafeLog::warn);
        // Latch the once-flag only when something was actually delivered.
        if (action.isOnce() && outcome.anyDelivered()) {
            ctx.flags().set(onceKey);
        }
    }

    // ---------------- CompleteQuest dispatcher ----------------

    /**
     * Run the server completion transform and report completion only when the quest state is {@code COMPLETED} afterwards.
     * An unknown id, an absent quest store or an already completed quest reports nothing.
     */
    private static void completeQuest(@Nullable String questId, @Nonnull DialogueExecContext ctx,
                                      @Nonnull DialogueActionExecutor.Mut out) {
        ZigProgressComponent comp = quests(ctx);
        // A missing quest store means no payload was captured for this open, so completion is
        // skipped rather than creating a store.
        if (questId == null || questId.isBlank() || comp == null) {
            return;
        }
        Quest quest = QuestConfig.getInstance().getQuest(questId);
        if (quest == null) {
            return;
        }
        // Already completed: nothing to do.
        if (QuestService.effectiveState(quest, comp) == QuestState.COMPLETED) {
            return;
        }
        QuestService.complete(ctx.store(), ctx.ref(), comp, quest);
        // complete() may leave the quest short of COMPLETED, so reportCompleted is called only
        // when the stored state confirms it.
        if (QuestService.getQuestState(comp, quest.id()) == QuestState.COMPLETED) {
            out.reportCompleted(quest.id());
        }
    }

    // ---------------- RunCommand dispatcher ----------------

    private static void runCommand(@Nonnull RunCommand action, @Nonnull DialogueExecContext ctx) {
        String command = action.getCommand();
        if (command == null || command.isBlank()) {
            return;
        }
        String onceKey = onceKey(action, ctx);
        if (action.isOnce() && ctx.flags().has(onceKey)) {
            return;
        }
        PlayerRef playerRef = ctx.playerRef();
        if (playerRef == null) {
            SafeLog.warn("A dialogue command was asked for by something that is not a player; the command was not run");
            return;
        }
        // The shared runner substitutes {player} with the talker's name.
        CommandRunner.run(command, Map.of("player", playerRef.getUsername()), SafeLog::warn);
        // Unlike grantReward, the flag is set whether or not the command worked, because
        // CommandRunner reports no outcome here.
        if (action.isOnce()) {
            ctx.flags().set(onceKey);
        }
    }

    /**
     * The once-flag key of a once-action: the option's key ({@link DialogueActionExecutor#rewardOnceKey}) for its first
     * once-action, that key plus the action's position for a later one, so a reward and a command on one option keep
     * separate flags while the keys already stored stay the same.
     */
    @Nonnull
    private static String onceKey(@Nonnull DialogueAction action, @Nonnull DialogueExecContext ctx) {
        String key = DialogueActionExecutor.rewardOnceKey(ctx.dialogue().getId(), ctx.nodeId(), ctx.optionIndex());
        DialogueNode node = ctx.nodeId() == null ? null : ctx.dialogue().getNode(ctx.nodeId());
        if (node == null || ctx.optionIndex() < 0 || ctx.optionIndex() >= node.getOptions().size()) return key;
        List<DialogueAction> actions = node.getOptions().get(ctx.optionIndex()).getActions();
        for (DialogueAction a : actions) {
            if (a == action) return key;
            if (a instanceof RewardGrant r ? r.isOnce() : a instanceof RunCommand c && c.isOnce()) {
                return key + ":" + actions.indexOf(action);
            }
        }
        return key;
    }

    /**
     * The live quest store the dialogue context captured, or {@code null} when the open didn't capture one.
     */
    @Nullable
    private static ZigProgressComponent quests(@Nonnull DialogueExecContext ctx) {
        MmoDialoguePayload payload = ctx.payload(MmoDialoguePayload.class);
        return payload != null ? payload.quests() : null;
    }

    // ---------------- Reward sugar ----------------

    /**
     * Sugar form for {@code Reward}: the value is decoded by {@link RewardSpecs#CODEC}, and the optional {@code RewardOnce}
     * flag (default true) becomes the action's once-setting.
     */
    @Nonnull
    private static DialogueSugarLeaf<RewardSpecs.Draft> rewardSugar() {
        return DialogueSugar.of("Reward", 40, RewardSpecs.CODEC, Map.of("RewardOnce", Codec.BOOLEAN),
                (draft, vals) -> {
                    RewardGrant a = new RewardGrant();
                    // In sugar form the once-flag defaults to true when RewardOnce is absent.
                    a.once = vals.flag("RewardOnce", true);
                    a.reward = draft;
                    return a;
                });
    }

    // ---------------- Actions ----------------

    /**
     * Grants a reward bundle through the shared {@link RewardSpec} grant path. The {@code Reward} key is decoded by
     * {@link RewardSpecs#CODEC}. {@code Once} (default true) latches via the dialogue flag store keyed by
     * (dialogue, node, option).
     *
     * <p>The {@link RewardSpec} is parsed lazily on first access. A block that fails to parse yields {@code null} and the
     * grant does nothing.
     */
    public static final class RewardGrant extends DialogueAction {
        public static final BuilderCodec<RewardGrant> CODEC =
                BuilderCodec.builder(RewardGrant.class, RewardGrant::new)
                        .append(new KeyedCodec<>("Once", Codec.BOOLEAN, false),
                                (BiConsumer<RewardGrant, Boolean>) (a, v) -> a.once = v, a -> a.once).add()
                        // The raw draft is stored here; it is turned into a RewardSpec only at grant time.
                        .append(new KeyedCodec<>("Reward", RewardSpecs.CODEC, false),
                                (BiConsumer<RewardGrant, RewardSpecs.Draft>) (a, v) -> a.reward = v, a -> a.reward).add()
                        .build();

        protected boolean once = true;
        @Nullable
        protected RewardSpecs.Draft reward;

        /** Lazily-decoded bundle — null when the {@code Reward} block is absent or failed to parse. */
        @Nullable
        private transient RewardSpec parsed;
        private transient boolean parseAttempted;

        public boolean isOnce() {
            return once;
        }

        /**
         * The decoded bundle, parsed on first access; null when there is none or the parse failed.
         */
        @Nullable
        public RewardSpec getReward() {
            // The parse is tried only once, even when it fails; a later call returns the cached
            // null instead of parsing again. This memo is not synchronized.
            if (!parseAttempted) {
                parseAttempted = true;
                if (reward != null) {
                    // toSpec(false) may return null; per the class comment, a null result is how a
                    // parse failure shows up.
                    parsed = reward.toSpec(false);
                }
            }
            return parsed;
        }

        /** Whether a reward block authored a non-null value (ignores a parse failure). */
        public boolean hasReward() {
            // This can be true while getReward() returns null, when a draft exists but failed to
            // parse.
            return reward != null;
        }
    }

    /**
     * Complete a quest through {@link QuestService#complete}; reports it completed only when the quest state is
     * {@code COMPLETED} afterwards. No once-flag (the state is the truth). Verb + bare-id quest sugar.
     */
    public static final class CompleteQuest extends DialogueAction {
        public static final BuilderCodec<CompleteQuest> CODEC =
                BuilderCodec.builder(CompleteQuest.class, CompleteQuest::new)
                        .append(new KeyedCodec<>("Quest", Codec.STRING, false),
                                (BiConsumer<CompleteQuest, String>) (a, v) -> a.quest = v, a -> a.quest).add()
                        .build();

        @Nullable
        protected String quest;

        @Nullable
        public String getQuest() {
            return quest;
        }
    }

    /**
     * Run a server command, once when the option carries {@code Once}, with {@code {player}} substituted from the talker
     * ({@link CommandRunner}). Verb + bare-command sugar.
     */
    public static final class RunCommand extends DialogueAction {
        public static final BuilderCodec<RunCommand> CODEC =
                BuilderCodec.builder(RunCommand.class, RunCommand::new)
                        .append(new KeyedCodec<>("Command", Codec.STRING, false),
                                (BiConsumer<RunCommand, String>) (a, v) -> a.command = v, a -> a.command).add()
                        .append(new KeyedCodec<>("Once", Codec.BOOLEAN, false),
                                (BiConsumer<RunCommand, Boolean>) (a, v) -> a.once = v, a -> a.once).add()
                        .build();

        @Nullable
        protected String command;
        protected boolean once = false;

        @Nullable
        public String getCommand() {
            return command;
        }

        public boolean isOnce() {
            return once;
        }
    }
}
