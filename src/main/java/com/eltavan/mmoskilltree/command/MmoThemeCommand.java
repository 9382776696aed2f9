package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncWorldCommand;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.eltavan.common.ui.theme.ThemeRecord;
import com.eltavan.mmoskilltree.config.UIThemeConfig;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.pages.admin.ThemePickerPage;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * {@code /mmotheme [themeId|list|reset]} - choose the server-wide menu theme (admin).
 *
 * <ul>
 *   <li>{@code /mmotheme} (no args, as a player) - opens the {@link ThemePickerPage}; the console
 *       gets the theme list instead.</li>
 *   <li>{@code /mmotheme <themeId>} - select a registered theme by id.</li>
 *   <li>{@code /mmotheme list} - list the registered themes with names (premium ones tagged) and
 *       mark the active one.</li>
 *   <li>{@code /mmotheme reset} - fall back to the {@code default} theme.</li>
 * </ul>
 *
 * <p>Players need admin permission; the console is always allowed.
 */
public class MmoThemeCommand extends AbstractAsyncWorldCommand {

    private final RequiredArg<String> actionArg;

    public MmoThemeCommand() {
        super("mmotheme", "Set the server-wide menu theme (admin).");
        addAliases("menutheme");
        setPermissionGroups("hytale:WorldEditor");

        this.actionArg = withRequiredArg("action", "list|reset|<themeId>", ArgTypes.STRING);
        // With no argument typed, this variant runs the command with the action unset, so the
        // picker opens (or the console gets the list).
        this.addUsageVariant(new AbstractAsyncWorldCommand("mmotheme", "Open the menu theme picker (admin).") {
            @Override
            protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx, @Nonnull World world) {
                return MmoThemeCommand.this.executeAsync(ctx, world);
            }
        });
    }

    @Override
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx, @Nonnull World world) {
        // The console passes without a permission check; any other non-player sender is turned
        // away below.
        boolean isConsole = ctx.sender() instanceof ConsoleSender;
        PlayerRef senderRef = ctx.sender() instanceof PlayerRef pr ? pr : null;

        if (!isConsole && senderRef == null) {
            ctx.sendMessage(Msg.tr("cmd.only_players"));
            return CompletableFuture.completedFuture(null);
        }

        // senderRef is non-null here, since the check above returned for every sender that is
        // neither console nor player.
        if (!isConsole && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Msg.tr("cmd.quest.no_permission").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // The argument is unset when the no-argument usage variant runs this command.
        String action = actionArg.get(ctx);
        if (action == null || action.isEmpty()) {
            // No argument: open the theme picker for a player; the console just gets the list.
            if (senderRef != null) {
                // The picker needs the sender's live entity, so it is looked up by username; if
                // the player is not found online the fallback message is sent instead.
                PlayerLookupUtil.runForOnlineTarget(senderRef.getUsername(),
                        found -> ThemePickerPage.openFor(found.player, found.entityRef,
                                found.entityRef.getStore()),
                        () -> ctx.sendMessage(Msg.tr("cmd.only_players").color(Color.RED)));
            } else {
                sendList(ctx);
            }
            return CompletableFuture.completedFuture(null);
        }

        // Keywords match in any case, but a theme id is passed on as typed, so a theme named
        // "list" or "reset" can never be selected here.
        switch (action.toLowerCase(Locale.ROOT)) {
            case "list" -> sendList(ctx);
            case "reset" -> {
                // Reset writes "default" directly without checking that such a theme is
                // registered.
                UIThemeConfig.getInstance().setActiveTheme("default");
                ctx.sendMessage(Msg.tr("cmd.theme.reset").color(Color.GREEN));
            }
            default -> selectTheme(ctx, action);
        }
        return CompletableFuture.completedFuture(null);
    }

    private void selectTheme(@Nonnull CommandContext ctx, @Nonnull String id) {
        UIThemeConfig config = UIThemeConfig.getInstance();
        // An unknown id gets an error plus the full list so the admin can pick a valid one.
        ThemeRecord record = config.getThemeRecord(id);
        if (record == null) {
            ctx.sendMessage(Msg.tr("cmd.theme.unknown", id).color(Color.RED));
            sendList(ctx);
            return;
        }
        // The record's own id is stored rather than the typed text, so the saved value is the
        // registered form even if the lookup accepted another spelling.
        config.setActiveTheme(record.id);
        ctx.sendMessage(Msg.tr("cmd.theme.set", themeName(record)).color(Color.GREEN));
        // The theme is still made active; the warning only tells the admin it will not show until
        // the entitlement is present.
        if (record.premium && !EntitlementGate.isCustomMenuUiEnabled()) {
            // A premium theme without the custom menu UI entitlement: tell the admin it is not enabled.
            ctx.sendMessage(Msg.tr("ui.menu_theme.not_enabled").color(Color.ORANGE));
        }
    }

    private void sendList(@Nonnull CommandContext ctx) {
        UIThemeConfig config = UIThemeConfig.getInstance();
        ctx.sendMessage(Msg.tr("cmd.theme.list_header").color(Color.YELLOW));
        String activeId = config.getActiveThemeId();
        // Ids without a record are skipped rather than listed with an empty name.
        for (String id : config.getThemeIds()) {
            ThemeRecord record = config.getThemeRecord(id);
            if (record == null) continue;
            // The active theme gets a "* " prefix and green text; the others get two spaces so
            // names stay aligned.
            String marker = id.equals(activeId) ? "* " : "  ";
            String tagKey = record.premium ? "ui.menu_theme.locked_tag" : null;
            Message line = tagKey != null
                    ? Msg.join(Msg.raw(marker + id + " - "), themeName(record), Msg.raw(" "), Msg.tr(tagKey))
                    : Msg.join(Msg.raw(marker + id + " - "), themeName(record));
            ctx.sendMessage(line.color(id.equals(activeId) ? Color.GREEN : Color.GRAY));
        }
    }

    /** Localized display name for a theme row, from the theme's display name key. */
    @Nonnull
    private static Message themeName(@Nonnull ThemeRecord record) {
        return Msg.tr(record.displayNameKey);
    }

}
