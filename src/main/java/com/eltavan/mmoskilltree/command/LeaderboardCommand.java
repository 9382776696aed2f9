/*
 * Registers a player-only command that opens the server's Records leaderboard page for the caller.
 * It can also be invoked by two aliases. Execution first resolves the Player from the PlayerRef
 * and then checks the per-command permission. It then asks MmoDestinations to open the Records
 * destination, and sends a translated notice when that call returns false.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.instance.leaderboard.RecordsDestinations;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.MmoDestinations;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;

public class LeaderboardCommand extends AbstractPlayerCommand {

    public LeaderboardCommand() {
        super("mmoleaderboard", "Open the server's Records, where skill levels rank.");
        addAliases("mmolb", "mmorankings");
        // Group membership is only the registration-level gate; execute still runs its own
        // per-command permission check on every call.
        setPermissionGroups("hytale:Adventurer");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // A null result means the ref did not resolve to a Player entity, so there is nothing to
        // open a page on and the sender only gets the players-only message.
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) { ctx.sendMessage(Msg.tr("cmd.only_players")); return; }
        // On a false result the method returns without sending a message of its own.
        if (!PermissionUtil.requireCommandPermission(ctx, player, "mmoleaderboard")) return;

        // Open the Records destination directly; tell the player when it could not be opened.
        if (!MmoDestinations.open(RecordsDestinations.RECORDS, player, ref, store)) {
            ctx.sendMessage(Msg.tr("cmd.leaderboard.nothing_yet"));
        }
    }
}
