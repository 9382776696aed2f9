/*
 * Operator command that opens a contract board page for a named online player, optionally a
 * specific board. executeAsync checks admin permission for player senders and requires a non-empty
 * player name. It normalises the optional board id and then uses PlayerLookupUtil to find the
 * target. On a match, CommercePages.openBoard receives the target's store, entity ref and Player,
 * and the sender is told whether the page opened. Otherwise the sender gets a not-found message.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.commerce.page.CommercePages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** Operator: /mmobountyui <playername> [--board=<id>] -- open a board of contracts for an online
 *  player. Without a board id, the page service picks the default board. */
public class MmoBountyUICommand extends AbstractAsyncCommand {

    /**
     * Passed as typed to PlayerLookupUtil; no case change is applied to the name.
     */
    private final RequiredArg<String> playerNameArg = withRequiredArg("playername", "Target player name", ArgTypes.STRING);
    /**
     * Lower-cased before use, and an empty value is treated the same as omitting the option.
     */
    private final OptionalArg<String> boardArg = withOptionalArg("board",
            "Board id (default: whichever one this server declares first)", ArgTypes.STRING);

    public MmoBountyUICommand() {
        super("mmobountyui", "Open a board of contracts for a player");
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        String playerName = playerNameArg.get(ctx);
        // An empty name is rejected here with usage rather than being sent to the lookup.
        if (playerName == null || playerName.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmobountyui <playername> [--board=<id>]").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }
        String boardRaw = boardArg.get(ctx);
        // For example, --board=Main becomes "main", while --board= or no option becomes null.
        String boardId = boardRaw == null || boardRaw.isEmpty()
                ? null : boardRaw.toLowerCase(Locale.ROOT);
        PlayerLookupUtil.runForOnlineTarget(playerName,
                found -> {
                    Player player = found.player;
                    // A board that cannot be opened for this player reports as locked.
                    boolean opened = CommercePages.openBoard(boardId, found.entityRef.getStore(), found.entityRef, player);
                    if (opened) {
                        // The board suffix appears only when an id was given, e.g. "Opened the
                        // board (board=main) for <name>."
                        ctx.sendMessage(Message.raw("Opened the board"
                                        + (boardId == null ? "" : " (board=" + boardId + ")")
                                        + " for " + playerName + ".").color(Color.GREEN));
                    } else {
                        ctx.sendMessage(Msg.tr("ui.bounty.ui_locked").color(Color.YELLOW));
                    }
                },
                () -> ctx.sendMessage(Message.raw("Player not found: " + playerName).color(Color.RED)));
        // Returned without waiting on the lookup; the sender learns the outcome only from the
        // callback messages.
        return CompletableFuture.completedFuture(null);
    }
}
