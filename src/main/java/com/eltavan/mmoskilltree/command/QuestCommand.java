/*
 * Handles an admin command that reads one subcommand plus a single pipe-separated argument string,
 * checks who sent it, then dispatches to a handler. reload and list run at once on the calling
 * thread; give, reset, resetdialogues, complete and status are handed to world.execute because
 * they look up players and entity stores in that world. The helpers catalogued and questSubject
 * send their own error message and return null, so handlers simply return on null. Completing a
 * quest for a player not found in the world queues replay commands in PendingRewards instead of
 * touching live state. Every return hands back an already completed future, so deferred work
 * finishes after it.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncWorldCommand;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.dialogue.state.DialogueMemories;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardHandler;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.objectives.admin.QuestAdminOps;
import com.eltavan.common.objectives.runtime.ProgressionDefaults;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveProgressState;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.progress.runtime.ProgressionTexts;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.quest.QuestLifecycle;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.subject.PlayerRefSubjectHandle;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.asset.AssetMergeHandlers;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.content.reward.PendingRewards;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.ObjectiveTextRenderer;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.util.TargetPlayer;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code /mmoquestadmin} — the quest admin command. Arguments after the subcommand are passed as one
 * pipe-separated {@link DefaultArg}; resets go through {@link QuestAdminOps}.
 *
 * <p><b>Permission:</b> console, or players passing {@link PermissionUtil#hasAdminPermission}.
 */
public class QuestCommand extends AbstractAsyncWorldCommand {

    /**
     * Matched case-insensitively through toLowerCase(Locale.ROOT); any value outside the listed
     * names ends in the usage message.
     */
    private final RequiredArg<String> subcommandArg =
            withRequiredArg("subcommand", "reload|list|give|reset|resetdialogues|complete|status", ArgTypes.STRING);

    /**
     * All remaining arguments arrive as this one string, empty by default, and executeAsync splits
     * it on the pipe: "Steve|intro" gives ["Steve", "intro"]. String.split drops trailing empty
     * parts, so "Steve|" gives just ["Steve"].
     */
    private final DefaultArg<String> argsString =
            withDefaultArg("args", "Pipe-separated arguments", ArgTypes.STRING, "", "");

    public QuestCommand() {
        super("mmoquestadmin", "Manage quests (admin). An alias over /zigprogress quest.");
    }

    @Override
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx, @Nonnull World world) {
        // Only console and player senders are accepted; any other sender gets the only_players
        // message.
        boolean isConsole = ctx.sender() instanceof ConsoleSender;
        PlayerRef senderRef = ctx.sender() instanceof PlayerRef pr ? pr : null;

        if (!isConsole && senderRef == null) {
            ctx.sendMessage(Msg.tr("cmd.only_players"));
            return CompletableFuture.completedFuture(null);
        }
        // The console skips the permission check; senderRef cannot be null here because the check
        // above already returned for that case.
        if (!isConsole && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Msg.tr("cmd.quest.no_permission").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String subcommand = subcommandArg.get(ctx);
        if (subcommand == null || subcommand.isEmpty()) {
            sendUsage(ctx, isConsole);
            return CompletableFuture.completedFuture(null);
        }

        String argsValue = argsString.get(ctx);
        // An empty argument becomes a zero-length array, so each handler's length check reports
        // its usage line.
        String[] args = (argsValue == null || argsValue.isEmpty()) ? new String[0] : argsValue.split("\\|");

        // reload and list use only the config and catalogue, with no player lookup, so they answer
        // directly; every other name falls through to the world task.
        switch (subcommand.toLowerCase(Locale.ROOT)) {
            case "reload":
                handleReload(ctx);
                return CompletableFuture.completedFuture(null);
            case "list":
                handleList(ctx, args);
                return CompletableFuture.completedFuture(null);
            default:
                break;
        }

        // The lambda lowercases the subcommand again and runs later on the world's executor; its
        // default branch catches unknown subcommands.
        world.execute(() -> {
            switch (subcommand.toLowerCase(Locale.ROOT)) {
                case "give" -> handleGive(ctx, world, args);
                case "reset" -> handleReset(ctx, world, args);
                case "resetdialogues" -> handleResetDialogues(ctx, world, args, isConsole);
                case "complete" -> handleComplete(ctx, world, args);
                case "status" -> handleStatus(ctx, world, args);
                default -> sendUsage(ctx, isConsole);
            }
        });
        return CompletableFuture.completedFuture(null);
    }

    private void sendUsage(CommandContext ctx, boolean isConsole) {
        ctx.sendMessage(Msg.tr("cmd.quest.usage").color(isConsole ? Color.WHITE : Color.YELLOW));
    }

    private void handleReload(CommandContext ctx) {
        AssetMergeHandlers.reapplyQuestPackLayers();
        ProgressionDefaults.republishAssetContent();
        // The count is read only after both reload steps have run.
        int count = QuestConfig.getInstance().getQuestCount();
        ctx.sendMessage(Msg.tr("cmd.quest.reload_success", count).color(Color.GREEN));
    }

    private void handleList(CommandContext ctx, String[] args) {
        // The optional first argument filters by category, compared ignoring case with
        // QuestConfig.categoryOf; any further arguments are ignored. A filter that matches nothing
        // prints only the header.
        String category = args.length > 0 ? args[0] : null;
        QuestConfig config = QuestConfig.getInstance();
        Map<String, Quest> allQuests = config.getAllQuests();

        if (allQuests.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.quest.no_quests").color(Color.GRAY));
            return;
        }

        ctx.sendMessage(Msg.tr("cmd.quest.list_header").color(Color.YELLOW));
        for (Quest quest : allQuests.values()) {
            String questCategory = QuestConfig.categoryOf(quest);
            if (category != null && !questCategory.equalsIgnoreCase(category)) continue;

            boolean available = quest.available();
            String status = available ? "" : " [DISABLED]";
            // Suffixes add up: a quest that is both unavailable and hidden ends in " [DISABLED]
            // [HIDDEN]".
            if (quest.visibility().hidden()) status += " [HIDDEN]";
            Message line = Msg.join(
                    Msg.raw("[" + questCategory + "] " + quest.id() + " - "),
                    ProgressionTexts.titleOrUntitled(quest.id()),
                    Msg.raw(" (" + quest.objectives().size() + " objectives)" + status));
            ctx.sendMessage(line.color(available ? Color.WHITE : Color.GRAY));
        }
    }

    private void handleGive(CommandContext ctx, World world, String[] args) {
        // Needs player name then quest id; the quest is resolved before any player lookup, so an
        // unknown id stops early.
        if (args.length < 2) {
            ctx.sendMessage(Msg.tr("cmd.quest.give_usage").color(Color.YELLOW));
            return;
        }
        String targetName = args[0];
        Quest quest = catalogued(ctx, args[1]);
        if (quest == null) return;

        // "*" targets every player in this command's world, not the whole server.
        if ("*".equals(targetName)) {
            // Every player in this world; counts only those who accepted.
            int count = 0;
            for (PlayerRef worldPlayerRef : world.getPlayerRefs()) {
                Ref<EntityStore> entityRef = worldPlayerRef.getReference();
                // Players whose entity reference is missing or no longer valid are skipped.
                if (entityRef == null || !entityRef.isValid()) continue;
                Subject subject = ProgressionRuntime.subjects().questSubject(entityRef.getStore(), entityRef);
                if (subject != null && give(subject, quest)) count++;
            }
            ctx.sendMessage(Msg.tr("cmd.quest.give_success", quest.id(), count).color(Color.GREEN));
            return;
        }

        TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetName);
        if (found == null) {
            ctx.sendMessage(Msg.tr("cmd.quest.player_not_found", targetName).color(Color.RED));
            return;
        }
        Subject subject = questSubject(ctx, found, targetName);
        if (subject == null) return;
        // The result of give is not used here; the success message follows whether or not the
        // quest was accepted.
        give(subject, quest);
        ctx.sendMessage(Msg.tr("cmd.quest.give_success_player", quest.id(), targetName).color(Color.GREEN));
    }

    /** Accepts {@code quest} for {@code subject} inside the quest scope and, if accepted, checks completion
     *  right away. Returns whether the quest was accepted. */
    private static boolean give(@Nonnull Subject subject, @Nonnull Quest quest) {
        QuestEngine engine = ProgressionRuntime.quests();
        // around returns an object; Boolean.TRUE.equals turns a null or non-Boolean result into
        // false.
        return Boolean.TRUE.equals(ProgressionRuntime.questScope().around(subject, s -> {
            boolean accepted = engine.accept(s, quest);
            if (accepted) {
                // Completion is checked only after a successful accept, inside the same scope
                // call.
                engine.checkCompletion(s, quest);
            }
            return accepted;
        }));
    }

    private void handleReset(CommandContext ctx, World world, String[] args) {
        if (args.length < 2) {
            ctx.sendMessage(Msg.tr("cmd.quest.reset_usage").color(Color.YELLOW));
            return;
        }
        String targetName = args[0];
        String questId = args[1];

        TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetName);
        if (found == null) {
            ctx.sendMessage(Msg.tr("cmd.quest.player_not_found", targetName).color(Color.RED));
            return;
        }
        Subject subject = questSubject(ctx, found, targetName);
        if (subject == null) return;
        QuestEngine engine = ProgressionRuntime.quests();

        // "all", in any case, skips the quest-id check and resets every quest through
        // QuestAdminOps.resetAll, which also gets the entity store and both references.
        if ("all".equalsIgnoreCase(questId)) {
            QuestAdminOps.resetAll(subject, found.entityRef.getStore(), found.entityRef, found.playerRef);
            ctx.sendMessage(Msg.tr("cmd.quest.reset_all", targetName).color(Color.GREEN));
            return;
        }
        // An id passes if it is catalogued or the store already knows it for this subject, so
        // progress on a quest no longer in the catalogue can still be reset.
        if (engine.quest(questId) == null && !engine.store().knownQuestIds(subject).contains(questId)) {
            ctx.sendMessage(Msg.tr("cmd.quest.quest_not_found", questId).color(Color.RED));
            return;
        }
        QuestAdminOps.resetOne(subject, questId, found.playerRef);
        ctx.sendMessage(Msg.tr("cmd.quest.reset_success", questId, targetName).color(Color.GREEN));
    }

    /** Forgets all dialogue memories of the player; {@code isConsole} only picks the usage-line colour. */
    private void handleResetDialogues(CommandContext ctx, World world, String[] args, boolean isConsole) {
        if (args.length < 1) {
            ctx.sendMessage(Msg.tr("cmd.quest.resetdialogues_usage").color(isConsole ? Color.WHITE : Color.YELLOW));
            return;
        }
        String targetName = args[0];
        TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetName);
        if (found == null) {
            ctx.sendMessage(Msg.tr("cmd.quest.player_not_found", targetName).color(Color.RED));
            return;
        }
        // Needs no quest subject; it works on the entity store and reference directly.
        DialogueMemories.forgetAll(found.entityRef.getStore(), found.entityRef);
        ctx.sendMessage(Msg.tr("cmd.quest.reset_dialogues", targetName).color(Color.GREEN));
    }

    private void handleComplete(CommandContext ctx, World world, String[] args) {
        if (args.length < 2) {
            ctx.sendMessage(Msg.tr("cmd.quest.complete_usage").color(Color.YELLOW));
            return;
        }
        String targetName = args[0];
        Quest quest = catalogued(ctx, args[1]);
        if (quest == null) return;

        TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetName);
        // For a player found in the world, the success message is sent whether the quest was
        // force-completed or its rewards were granted directly.
        if (found != null) {
            Subject subject = ProgressionRuntime.subjects().questSubject(found.entityRef.getStore(), found.entityRef);
            if (subject != null) {
                QuestEngine engine = ProgressionRuntime.quests();
                // forceComplete runs inside the quest scope, the same wrapping that give uses with
                // around.
                ProgressionRuntime.questScope().run(subject, s -> engine.forceComplete(s, quest));
            } else {
                // No progression store on this entity — grant rewards independent of tracking.
                RewardGrants.grantAll(quest.rewards(),
                        PlayerRefSubjectHandle.subjectFor(found.playerRef, targetName),
                        quest.id(), RewardKinds.shared(), found.playerRef != null,
                        PendingRewards.retryQueue(found.playerRef), SafeLog::warn);
            }
            ctx.sendMessage(Msg.tr("cmd.quest.complete_success", quest.id(), targetName).color(Color.GREEN));
            return;
        }

        // Offline: queue catch-up grants. A never-seen player can't be replayed.
        UUID target = PendingRewards.uuidOf(null, targetName);
        if (target == null) {
            ctx.sendMessage(Msg.tr("cmd.quest.complete_never_seen", targetName).color(Color.RED));
            return;
        }
        int queued = 0;
        // Each reward becomes at most one queued command; rewards with no handler or a failing
        // handler are skipped and not counted, so queued can be lower than the reward count.
        for (RewardSpec reward : quest.rewards()) {
            String command = replayCommand(reward, target, targetName, quest.id());
            if (command == null) continue;
            PendingRewards.queue(target, command);
            queued++;
        }
        ctx.sendMessage(Msg.tr("cmd.quest.complete_offline", targetName, queued).color(Color.YELLOW));
    }

    /** The retry command for one reward, from its kind's {@link RewardHandler#retryCommand}.
     *  Best-effort: a throwing replay drops just this line. */
    @Nullable
    private static String replayCommand(@Nonnull RewardSpec spec, @Nonnull UUID id,
                                        @Nonnull String username, @Nonnull String sourceId) {
        // The handler is chosen by the reward's kind from the shared registry; an unknown kind
        // yields null.
        RewardHandler handler =
                RewardKinds.shared().handler(RewardSpecs.kindOf(spec));
        if (handler == null) return null;
        try {
            // The subject is built from the UUID and name only, with null as its third argument,
            // since no live player is involved.
            return handler.retryCommand(spec, new Subject(id, username, null), sourceId);
        } catch (Throwable t) {
            return null;
        }
    }

    private void handleStatus(CommandContext ctx, World world, String[] args) {
        if (args.length < 1) {
            ctx.sendMessage(Msg.tr("cmd.quest.status_usage").color(Color.YELLOW));
            return;
        }
        String targetName = args[0];
        // The optional second argument is an exact, case-sensitive quest id filter.
        String questIdFilter = args.length > 1 ? args[1] : null;

        TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetName);
        if (found == null) {
            ctx.sendMessage(Msg.tr("cmd.quest.player_not_found", targetName).color(Color.RED));
            return;
        }
        // Calls the runtime directly rather than questSubject so that the no_quest_data line is
        // grey here instead of red.
        Subject subject = ProgressionRuntime.subjects().questSubject(found.entityRef.getStore(), found.entityRef);
        if (subject == null) {
            ctx.sendMessage(Msg.tr("cmd.quest.no_quest_data", targetName).color(Color.GRAY));
            return;
        }

        ctx.sendMessage(Msg.tr("cmd.quest.status_header", targetName).color(Color.YELLOW));
        QuestEngine engine = ProgressionRuntime.quests();
        boolean any = false;

        // The TreeSet copy lists quest ids in alphabetical order.
        for (String qId : new TreeSet<>(engine.store().knownQuestIds(subject))) {
            if (questIdFilter != null && !qId.equals(questIdFilter)) continue;

            // state is the stored status; eff below is the engine's computed status, and the two
            // can differ.
            QuestStatus state = engine.store().status(subject, qId);
            Quest quest = engine.quest(qId);
            Message displayName = quest != null ? titleOf(quest) : Msg.raw(qId);
            String tag = "";
            Color lineColor = Color.WHITE;
            // An id the store knows but the catalogue lacks is tagged [ORPHAN] in red; a
            // catalogued but unavailable quest is tagged [DISABLED] in grey.
            if (quest == null) {
                tag = " [ORPHAN]";
                lineColor = Color.RED;
            } else if (!quest.available()) {
                tag = " [DISABLED]";
                lineColor = Color.GRAY;
            }

            String stateText = state.name();
            if (quest != null) {
                QuestStatus eff = engine.status(subject, quest);
                // When the two differ the line reads "STORED -> EFFECTIVE", and a cooldown adds
                // its formatted remaining time in brackets.
                if (eff != state) stateText += " -> " + eff.name();
                if (eff == QuestStatus.ON_COOLDOWN) {
                    stateText += " (" + QuestLifecycle.formatCooldown(
                            QuestLifecycle.offerableInMs(quest, subject, engine.store(), engine.now())) + ")";
                }
            }
            ctx.sendMessage(Msg.join(Msg.raw(qId + " ("), displayName, Msg.raw("): " + stateText + tag))
                    .color(lineColor));

            // Objective lines come from the Quest definition, so they appear only for catalogued
            // quests whose stored status is ACTIVE or COMPLETED_UNCLAIMED.
            if (state == QuestStatus.ACTIVE || state == QuestStatus.COMPLETED_UNCLAIMED) {
                if (quest != null) {
                    Map<String, ObjectiveProgressState> progress = engine.progressOf(subject, qId);
                    for (ObjectiveDef obj : quest.objectives()) {
                        ObjectiveProgressState p = progress.get(obj.id());
                        // A missing progress entry counts as 0 and not done; an objective with
                        // amount 5 and current 2 passes 2 and 5 to withCountMsg under an unchecked
                        // box.
                        int current = p != null ? p.current() : 0;
                        boolean done = p != null && p.isCompleted();
                        String check = done ? "[X]" : "[ ]";
                        // Falls back to the raw objective id when no objective text is registered.
                        Message line = ProgressionTexts.objective(qId, obj.id());
                        ctx.sendMessage(Msg.join(
                                Msg.raw("  " + check + " "),
                                ObjectiveTextRenderer.withCountMsg(
                                        line != null ? line : Msg.raw(obj.id()), current, obj.amountAsInt()))
                                .color(done ? Color.GREEN : Color.GRAY));
                    }
                }
            }
            // Set for every id that passes the filter, orphans included.
            any = true;
        }

        // Shown when the subject knows no quests or the filter matched none.
        if (!any) {
            ctx.sendMessage(Msg.tr("cmd.quest.status_none").color(Color.GRAY));
        }
    }

    /** The catalogued quest, else a red {@code quest_not_found} + {@code null}. */
    @Nullable
    private static Quest catalogued(@Nonnull CommandContext ctx, @Nonnull String questId) {
        Quest quest = ProgressionRuntime.quests().quest(questId);
        if (quest == null) {
            ctx.sendMessage(Msg.tr("cmd.quest.quest_not_found", questId).color(Color.RED));
        }
        return quest;
    }

    /** The player's quest {@link Subject}, else a red {@code no_quest_data} + {@code null}. */
    @Nullable
    private static Subject questSubject(@Nonnull CommandContext ctx, @Nonnull TargetPlayer found,
                                        @Nonnull String targetName) {
        // Used by give and reset, which treat a missing subject as an error in red.
        Store<EntityStore> store = found.entityRef.getStore();
        Subject subject = ProgressionRuntime.subjects().questSubject(store, found.entityRef);
        if (subject == null) {
            ctx.sendMessage(Msg.tr("cmd.quest.no_quest_data", targetName).color(Color.RED));
        }
        return subject;
    }

    /** A quest's display title — the registered progression title when present, else the quest's own
     *  text title with the id as fallback. */
    @Nonnull
    private static Message titleOf(@Nonnull Quest quest) {
        Message named = ProgressionTexts.title(quest.id());
        return named != null ? named : quest.text().titleOr(quest.id());
    }
}
