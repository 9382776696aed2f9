package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveProgressState;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.progress.runtime.ProgressionTexts;
import com.eltavan.common.quest.Quest;
import com.eltavan.common.quest.QuestEngine;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.config.QuestConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.ObjectiveTextRenderer;
import com.eltavan.mmoskilltree.quest.QuestService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code /quest <accept|claim|abandon|status> [questId]} - player-facing quest management. The four
 * actions delegate to the {@link QuestEngine}:
 *
 * <ul>
 *   <li><b>accept</b> - {@code canAccept} then {@code around(...accept)}; NPC-only quests are refused.</li>
 *   <li><b>claim</b> - claims a completed, unclaimed quest (or {@code all} of them) when it may be
 *       completed here and the rewards fit in the inventory.</li>
 *   <li><b>abandon</b> - {@code around(...abandon)}.</li>
 *   <li><b>status</b> - lists each quest's state and per-objective progress from
 *       {@link QuestEngine#progressOf}.</li>
 * </ul>
 *
 * <p>Claims from the command supply no site (null), so a quest that must be turned in at its site
 * is refused here.
 */
public class PlayerQuestCommand extends AbstractPlayerCommand {

    private final RequiredArg<String> subcommandArg;
    private final DefaultArg<String> questIdArg;

    public PlayerQuestCommand() {
        super("quest", "View and manage your quests.");
        setPermissionGroups("hytale:Adventurer");

        this.subcommandArg = withRequiredArg("subcommand", "accept|claim|abandon|status", ArgTypes.STRING);
        // The id defaults to an empty string, so handlers test for empty rather than only for
        // null.
        this.questIdArg = withDefaultArg("questId", "Quest ID or 'all'", ArgTypes.STRING, "", "");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // A command sender that does not resolve to a live Player gets the players-only message.
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Msg.tr("cmd.only_players"));
            return;
        }

        if (!PermissionUtil.requireCommandPermission(ctx, player, "quest")) {
            return;
        }

        String subcommand = subcommandArg.get(ctx);
        if (subcommand == null || subcommand.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.usage").color(Color.YELLOW));
            return;
        }
        String questIdValue = questIdArg.get(ctx);

        // A player without quest data gets the message in grey for status, since that is
        // informational, and in red for the actions, which have failed.
        Subject subject = ProgressionRuntime.subjects().questSubject(store, ref);
        if (subject == null) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.no_quest_data")
                    .color("status".equalsIgnoreCase(subcommand) ? Color.GRAY : Color.RED));
            return;
        }

        // The subcommand matches in any case, but the quest id is compared as typed.
        switch (subcommand.toLowerCase(Locale.ROOT)) {
            case "accept" -> handleAccept(ctx, subject, questIdValue);
            case "claim" -> handleClaim(ctx, subject, playerRef, player, questIdValue);
            case "abandon" -> handleAbandon(ctx, subject, questIdValue);
            case "status" -> handleStatus(ctx, subject, questIdValue);
            default -> ctx.sendMessage(Msg.tr("cmd.playerquest.usage").color(Color.YELLOW));
        }
    }

    private void handleAccept(CommandContext ctx, Subject subject, String questId) {
        if (questId == null || questId.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.accept_usage").color(Color.YELLOW));
            return;
        }
        // catalogued has already told the player the quest is missing, so a null here just
        // returns.
        Quest quest = catalogued(ctx, questId);
        if (quest == null) {
            return;
        }
        // A catalogued but unavailable quest is reported as not found, so the player cannot tell
        // it exists.
        if (!quest.available()) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.quest_not_found", questId).color(Color.RED));
            return;
        }
        QuestEngine engine = ProgressionRuntime.quests();
        // An NPC-only quest cannot be accepted through the command.
        if (npcRequiredToAccept(questId) || !engine.canAccept(subject, quest).allowed()) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.cannot_accept", questId).color(Color.RED));
            return;
        }
        // A null result from the scope counts as failure, the same as false.
        boolean accepted = Boolean.TRUE.equals(ProgressionRuntime.questScope().around(subject, s -> {
            boolean ok = engine.accept(s, quest);
            if (ok) {
                // Objectives may already be satisfied at accept time.
                engine.checkCompletion(s, quest);
            }
            return ok;
        }));
        if (!accepted) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.cannot_accept", questId).color(Color.RED));
            return;
        }
        ctx.sendMessage(Msg.tr("cmd.playerquest.accept_success", titleOf(quest)).color(Color.GREEN));
    }

    private void handleClaim(CommandContext ctx, Subject subject, @Nonnull PlayerRef playerRef, Player player, String questId) {
        QuestEngine engine = ProgressionRuntime.quests();
        // "all" is checked before the empty-id usage check and matches in any case.
        if ("all".equalsIgnoreCase(questId)) {
            int claimed = 0;
            int skipped = 0;
            // Snapshot the candidates first, since claiming changes quest states while looping.
            // Quests that cannot be completed here are skipped.
            for (Quest quest : List.copyOf(engine.activeAndUnclaimed(subject))) {
                if (engine.store().status(subject, quest.id()) != QuestStatus.COMPLETED_UNCLAIMED
                        || !engine.canCompleteAt(subject, quest, null)) {
                    continue;
                }
                // No room for this quest's rewards: leave it unclaimed and keep claiming the rest.
                if (!hasRoomFor(player, quest.id())) {
                    // A quest skipped for lack of room is counted so the full-inventory warning
                    // goes out once after the loop. For example, 2 claimed and 1 skipped sends the
                    // success count and then the warning.
                    skipped++;
                    continue;
                }
                // A claim that returns false is counted as neither claimed nor skipped.
                if (claim(engine, subject, playerRef, quest)) {
                    claimed++;
                }
            }
            if (claimed > 0) {
                ctx.sendMessage(Msg.tr("cmd.playerquest.claim_all_success", claimed).color(Color.GREEN));
            } else if (skipped == 0) {
                ctx.sendMessage(Msg.tr("cmd.playerquest.nothing_to_claim").color(Color.GRAY));
            }
            if (skipped > 0) {
                ctx.sendMessage(Msg.tr("ui.rewards.inventory_full").color(Color.RED));
            }
            return;
        }
        if (questId == null || questId.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.claim_usage").color(Color.YELLOW));
            return;
        }
        Quest quest = catalogued(ctx, questId);
        if (quest == null) {
            return;
        }
        // The status test comes before the site and space tests, so an unfinished quest gets
        // not_claimable rather than a later message.
        if (engine.store().status(subject, quest.id()) != QuestStatus.COMPLETED_UNCLAIMED) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.not_claimable", questId).color(Color.RED));
            return;
        }
        if (!engine.canCompleteAt(subject, quest, null)) {
            // A quest that must be turned in at its site is refused here.
            ctx.sendMessage(Msg.tr("ui.quest.claim_at_site").color(Color.YELLOW));
            return;
        }
        if (!hasRoomFor(player, quest.id())) {
            ctx.sendMessage(Msg.tr("ui.rewards.inventory_full").color(Color.RED));
            return;
        }
        // The result of claim is not checked; the success message is sent either way.
        claim(engine, subject, playerRef, quest);
        ctx.sendMessage(Msg.tr("cmd.playerquest.claim_success", titleOf(quest)).color(Color.GREEN));
    }

    /** Claims a single quest inside the quest scope and logs a successful claim. */
    private static boolean claim(@Nonnull QuestEngine engine, @Nonnull Subject subject,
                                 @Nonnull PlayerRef playerRef, @Nonnull Quest quest) {
        // The claim runs inside the quest scope for the subject; only a TRUE result counts as paid
        // and is logged.
        boolean paid = Boolean.TRUE.equals(ProgressionRuntime.questScope().around(subject, s -> engine.claim(s, quest)));
        if (paid) {
            SafeLog.info("Player " + playerRef.getUsername() + " claimed quest rewards: " + quest.id());
        }
        return paid;
    }

    private void handleAbandon(CommandContext ctx, Subject subject, String questId) {
        if (questId == null || questId.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.abandon_usage").color(Color.YELLOW));
            return;
        }
        Quest quest = catalogued(ctx, questId);
        if (quest == null) {
            return;
        }
        QuestEngine engine = ProgressionRuntime.quests();
        // A false result means the quest was not active or could not be abandoned.
        boolean dropped = Boolean.TRUE.equals(ProgressionRuntime.questScope().around(subject, s -> engine.abandon(s, quest.id())));
        if (!dropped) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.not_active", questId).color(Color.RED));
            return;
        }
        ctx.sendMessage(Msg.tr("cmd.playerquest.abandon_success", titleOf(quest)).color(Color.YELLOW));
    }

    private void handleStatus(CommandContext ctx, Subject subject, String questIdFilter) {
        ctx.sendMessage(Msg.tr("cmd.playerquest.status_header").color(Color.YELLOW));

        QuestEngine engine = ProgressionRuntime.quests();
        boolean any = false;
        // A TreeSet sorts the ids so the status list has a stable alphabetical order.
        for (String qId : new TreeSet<>(engine.store().knownQuestIds(subject))) {
            // A non-empty filter must match an id exactly and with the same case.
            if (questIdFilter != null && !questIdFilter.isEmpty() && !qId.equals(questIdFilter)) {
                continue;
            }
            QuestStatus state = engine.store().status(subject, qId);
            Quest quest = engine.quest(qId);
            Message displayName = quest != null ? titleOf(quest) : Msg.raw(qId);

            // Colour by state: active white, awaiting claim yellow, completed green.
            Color stateColor;
            String stateKey;
            switch (state) {
                case ACTIVE -> { stateColor = Color.WHITE; stateKey = "cmd.playerquest.status_active"; }
                case COMPLETED_UNCLAIMED -> { stateColor = Color.YELLOW; stateKey = "cmd.playerquest.status_unclaimed"; }
                case COMPLETED -> { stateColor = Color.GREEN; stateKey = "cmd.playerquest.status_completed"; }
                // Any other state is skipped without output and does not set the any flag.
                default -> { continue; }
            }

            ctx.sendMessage(Msg.join(displayName, Msg.raw(" (" + qId + "): "), Msg.tr(stateKey))
                    .color(stateColor));

            if (state == QuestStatus.ACTIVE || state == QuestStatus.COMPLETED_UNCLAIMED) {
                // A known id with no quest definition still shows its state line, but no
                // objectives can be listed.
                if (quest == null) {
                    any = true;
                    continue;
                }
                Map<String, ObjectiveProgressState> progress = engine.progressOf(subject, qId);
                for (ObjectiveDef obj : quest.objectives()) {
                    ObjectiveProgressState p = progress.get(obj.id());
                    // An objective with no progress entry shows as 0 and not done.
                    int current = p != null ? p.current() : 0;
                    boolean done = p != null && p.isCompleted();
                    String check = done ? "[X]" : "[ ]";
                    // Falls back to the raw objective id when there is no localized objective
                    // text.
                    Message line = ProgressionTexts.objective(qId, obj.id());
                    ctx.sendMessage(Msg.join(Msg.raw("  " + check + " "),
                            ObjectiveTextRenderer.withCountMsg(line != null ? line : Msg.raw(obj.id()), current,
                                    obj.amountAsInt()))
                            .color(done ? Color.GREEN : Color.GRAY));
                }
            }
            any = true;
        }

        if (!any) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.status_none").color(Color.GRAY));
        }
    }

    /**
     * Resolve a catalogued quest for the action, sending a "not found" message when it is missing.
     * Callers return immediately on null.
     */
    @Nullable
    private static Quest catalogued(@Nonnull CommandContext ctx, @Nonnull String questId) {
        Quest quest = ProgressionRuntime.quests().quest(questId);
        if (quest == null) {
            ctx.sendMessage(Msg.tr("cmd.playerquest.quest_not_found", questId).color(Color.RED));
        }
        return quest;
    }

    /** {@code true} when the quest is NPC-only, so the command must not accept it. */
    private static boolean npcRequiredToAccept(@Nonnull String questId) {
        return QuestConfig.getInstance().isNpcOnly(questId);
    }

    /**
     * Whether the player has inventory room for the quest's rewards. A quest without a config entry
     * always passes.
     */
    private static boolean hasRoomFor(@Nonnull Player player, @Nonnull String questId) {
        Quest quest = QuestConfig.getInstance().getQuest(questId);
        // Only quests found in QuestConfig are checked for space; an engine quest missing from the
        // config never blocks a claim.
        return quest == null || QuestService.hasInventorySpaceForRewards(player, quest);
    }

    /**
     * The quest's display title for the player-facing messages: the localized title when present,
     * otherwise the quest's own title or its id.
     */
    @Nonnull
    private static Message titleOf(@Nonnull Quest quest) {
        Message named = ProgressionTexts.title(quest.id());
        // Falls back to the quest's own title text, and to its id when that text has no title.
        return named != null ? named : quest.text().titleOr(quest.id());
    }
}
