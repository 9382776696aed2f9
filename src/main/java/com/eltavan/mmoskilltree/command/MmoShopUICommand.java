/*
 * Admin command that looks up a named online player and opens a storefront page on that player's
 * entity through CommercePages. It uses the store id from --shop, or null when that option is left
 * out. Player senders need admin permission, while console senders do not. Replies for a success,
 * a refused open or a missing player are sent from the lookup callbacks, and the method itself
 * returns an already-completed future.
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
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * /mmoshopui: open a storefront page for a player through {@link CommercePages}.
 *
 * <ul>
 *   <li>{@code mmoshopui <player> [--shop=<id>]} opens the given storefront (or, without
 *       {@code --shop}, the default one) for {@code <player>}.</li>
 * </ul>
 */
public class MmoShopUICommand extends AbstractAsyncCommand {

    private final RequiredArg<String> playerNameArg;
    /**
     * Optional, so shopArg.get returns null when --shop is absent, and that null is passed
     * straight to openShop.
     */
    private final OptionalArg<String> shopArg;

    public MmoShopUICommand() {
        super("mmoshopui", "Open a storefront for a player");
        this.playerNameArg = withRequiredArg("playername", "Target player name", ArgTypes.STRING);
        this.shopArg = withOptionalArg("shop", "Storefront id (default: whichever one this server declares first)",
                ArgTypes.STRING);
    }

    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        // Null for non-player senders; the && below keeps that null from ever reaching the
        // permission check.
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String playerName = playerNameArg.get(ctx);
        if (playerName == null || playerName.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmoshopui <playername> [--shop=<id>]").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }
        // Held in a final local so that both lookup lambdas can capture it.
        final String shopId = shopArg.get(ctx);

        // Look up the online target and open the storefront page on their entity.
        PlayerLookupUtil.runForOnlineTarget(playerName, found -> {
            Player player = found.player;
            // The entity ref supplies both the store and the target entity. A false result is
            // answered with the locked-UI message rather than an error.
            boolean opened = CommercePages.openShop(shopId, found.entityRef.getStore(), found.entityRef,
                    player);
            if (opened) {
                ctx.sendMessage(Message.raw("Opened the storefront for " + playerName + ".")
                        .color(Color.GREEN));
            } else {
                ctx.sendMessage(Msg.tr("ui.shop.ui_locked").color(Color.YELLOW));
            }
        }, () -> ctx.sendMessage(Message.raw("Player not found: " + playerName).color(Color.RED)));
        return CompletableFuture.completedFuture(null);
    }
}
