package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.commerce.fold.AssetShopCatalog;
import com.eltavan.common.commerce.fold.CommerceAudit;
import com.eltavan.common.commerce.fold.ShopEntryOffer;
import com.eltavan.common.shop.asset.ShopConfig;
import com.eltavan.common.shop.asset.StorefrontAsset;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * /mmoshop: storefront diagnostics. A shop is an asset
 * ({@link StorefrontAsset}); the server owner retunes one through mods/ziggfreedcommon/shops.json
 * and it reloads with the asset stores, so there is nothing here to rebuild.
 *
 * <ul>
 *   <li>{@code list} (default) prints every storefront, its offers and their costs.</li>
 *   <li>{@code reset} / {@code reload} only explains that storefronts reload with the assets.</li>
 *   <li>{@code validate} runs the commerce audit (wallets, storefronts and boards) and logs what
 *       it finds.</li>
 * </ul>
 */
public class MmoShopCommand extends AbstractAsyncCommand {

    private final RequiredArg<String> subcommandArg;

    public MmoShopCommand() {
        super("mmoshop", "Admin/console storefront diagnostics. /mmoshop <list|reset|validate>");
        this.subcommandArg = withRequiredArg("subcommand", "list|reset|validate", ArgTypes.STRING);
    }

    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // The console has no PlayerRef, so senderRef stays null and the admin check applies only
        // to players.
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Msg.tr("ui.shop.admin_only").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String sub = subcommandArg.get(ctx);
        // A null subcommand becomes an empty string and falls to list. Matching is
        // case-insensitive.
        sub = sub == null ? "" : sub.toLowerCase(Locale.ROOT);
        switch (sub) {
            // reset and reload do nothing but explain. Storefront data is never touched here.
            case "reset", "reload" ->
                ctx.sendMessage(Message.raw("Storefronts are assets: they reload with the asset stores, and a server owner retunes one through mods/ziggfreedcommon/shops.json. Nothing to reset here.")
                    .color(Color.YELLOW));
            case "validate" -> {
                // The findings go to the server log, not to the sender.
                CommerceAudit.runAndLog();
                ctx.sendMessage(Message.raw("Audited every wallet, storefront and board; the findings are in the server log.")
                    .color(Color.YELLOW));
            }
            default -> {
                // Lists only the storefronts that ShopConfig returns from listed(). Each one is
                // then looked up in the catalog by its id.
                List<StorefrontAsset> shops = ShopConfig.getInstance().listed();
                ctx.sendMessage(Message.raw("Storefronts: " + shops.size()).color(Color.YELLOW));
                for (StorefrontAsset shop : shops) {
                    List<ShopEntryOffer> offers = AssetShopCatalog.getInstance().offersOf(shop.getId());
                    ctx.sendMessage(Message.raw("  " + shop.getId() + " - " + offers.size() + " offers")
                        .color(Color.GRAY));
                    for (ShopEntryOffer offer : offers) {
                        // One line per offer: its id followed by the rendered cost summary.
                        ctx.sendMessage(Msg.join(Msg.raw("    " + offer.offerId() + " - "),
                            CostRenderer.summaryMsg(offer.cost())));
                    }
                }
            }
        }
        return CompletableFuture.completedFuture(null);
    }
}
