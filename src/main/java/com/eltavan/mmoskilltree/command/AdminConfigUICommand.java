/*
 * Handles /mmoadmin, aliased as /mmoconfig-ui and /mmosettings, by opening the admin configuration
 * page. Unlike the other page commands, it sets no permission groups and makes no per-command
 * permission check. Access depends only on hasAdminPermission, and a denied sender gets a red
 * localized message from the cmd.no_permission key.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.admin.AdminConfigPage;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;

import javax.annotation.Nonnull;

/**
 * Opens the admin settings page.
 */
public class AdminConfigUICommand extends AbstractPlayerCommand {

    public AdminConfigUICommand() {
        super("mmoadmin", "Open the admin configuration UI.");
        addAliases("mmoconfig-ui", "mmosettings");
    }

    @Override
    protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }

        // This is the only gate before the admin page opens, so any player who passes it can reach
        // the configuration UI.
        if (!PermissionUtil.hasAdminPermission(player)) {
            MMOSkillTreeAPI.getSkillComponent(store, ref);
            ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            return;
        }

        // The page is given the PlayerRef, while the ref and store tell the page manager which
        // entity shows it.
        player.getPageManager().openCustomPage(ref, store, new AdminConfigPage(playerRef));
    }
}
