/*
 * Opens the boost page for the player who runs /mmoboosts or /mmoxpboosts. The player-command base
 * supplies the store, entity reference and world. execute resolves the Player, checks the command
 * permission, and hands a new page to that player's page manager.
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
import com.eltavan.mmoskilltree.pages.skill.BoostPage;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;

/**
 * Player command that opens the {@link BoostPage}.
 * Usage: /mmoboosts (aliased /mmoxpboosts)
 */
public class BoostPageCommand extends AbstractPlayerCommand {

    public BoostPageCommand() {
        super("mmoboosts", "View your XP boosts.");
        addAliases("mmoxpboosts");
        // Grants the command to the Adventurer group. execute still runs its own permission check
        // afterward.
        setPermissionGroups("hytale:Adventurer");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx,
                           @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref,
                           @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // A null result ends the command with a message, because the page manager is reached
        // through the Player.
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }
        // A false result ends execute without opening anything.
        if (!PermissionUtil.requireCommandPermission(ctx, player, "mmoboosts")) {
            return;
        }

        // A fresh page is built on every run, bound to the caller's PlayerRef.
        BoostPage page = new BoostPage(playerRef);
        player.getPageManager().openCustomPage(ref, store, page);
    }
}
