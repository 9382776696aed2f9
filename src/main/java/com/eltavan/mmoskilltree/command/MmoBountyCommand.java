/*
 * Admin and console diagnostics for bounty boards, driven by one required word. "reset" and
 * "reload" only print a fixed explanation and change no state. "validate" calls
 * CommerceAudit.runAndLog and points the sender to the server log. Anything else prints usage.
 * Player senders need admin permission, while non-player senders pass the gate unchecked.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.commerce.fold.CommerceAudit;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Bounty-board diagnostics for admins and the console: /mmobounty reset|validate.
 *
 * <p>{@code reset} / {@code reload} only explain that boards are assets; {@code validate} audits
 * every wallet, storefront and board and writes the findings to the server log.
 */
public class MmoBountyCommand extends AbstractAsyncCommand {

    /**
     * Matched case-insensitively in executeAsync against reset, reload and validate.
     */
    private final RequiredArg<String> subcommandArg = withRequiredArg("subcommand", "reset|validate",
            ArgTypes.STRING);

    public MmoBountyCommand() {
        super("mmobounty", "Admin/console bounty-board diagnostics. /mmobounty <reset|validate>");
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Msg.tr("ui.bounty.admin_only").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        String sub = subcommandArg.get(ctx);
        // A null value becomes "" because a switch on a null String throws NullPointerException;
        // "" then reaches the default usage branch.
        sub = sub == null ? "" : sub.toLowerCase(Locale.ROOT);

        // Arrow-form cases do not fall through, so "reset" and "reload" share one reply and never
        // reach the validate branch.
        switch (sub) {
            case "reset", "reload" -> {
                // Nothing to reset by hand: a board's contents follow from its id and the clock.
                ctx.sendMessage(Message.raw("Boards are assets: they reload with the asset stores, and a "
                        + "server owner retunes one through mods/ziggfreedcommon/boards.json. What a board "
                        + "SHOWS is a pure function of its id and the clock, so there is nothing to rotate by hand.")
                        .color(Color.YELLOW));
            }
            case "validate" -> {
                // Called synchronously, so the audit has finished before the reply is sent, and
                // the reply carries no findings of its own.
                CommerceAudit.runAndLog();
                ctx.sendMessage(Message.raw("Audited every wallet, storefront and board; the findings "
                        + "are in the server log.").color(Color.YELLOW));
            }
            default -> ctx.sendMessage(Message.raw("Usage: /mmobounty <reset|validate>").color(Color.YELLOW));
        }
        // Every branch ends here with an already completed future, since all work above runs
        // inline.
        return CompletableFuture.completedFuture(null);
    }
}
