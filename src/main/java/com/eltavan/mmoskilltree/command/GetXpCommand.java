/*
 * Handles /mmoxp and its aliases xp and skills by opening the player's landing page in the menu
 * shell, after checking that the sender resolves to a Player and holds the command permission.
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
import com.eltavan.mmoskilltree.pages.MenuShellFactory;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;

/**
 * Command to open the MMO Skill Tree main hub.
 * /mmoxp opens the hub page (equivalent to /skills).
 */
public class GetXpCommand extends AbstractPlayerCommand {

	public GetXpCommand() {
		super("mmoxp", "Check your experience for your skills.");
        this.addAliases("xp", "skills");
        // Limits the command to the Adventurer permission group, on top of the per-command check
        // in execute.
        this.setPermissionGroups("hytale:Adventurer");
	}

	@Override
	protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
			@Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
		// A null result ends the command with a message before any permission check or page is
		// touched.
		Player player = PermissionUtil.resolvePlayer(playerRef);
		if (player == null) {
			ctx.sendMessage(Message.raw("Only players can use this command."));
			return;
		}

        // A second gate keyed on "mmoxp"; when it returns false the command stops without opening
        // a page.
        if (!PermissionUtil.requireCommandPermission(ctx, player, "mmoxp")) {
            return;
        }

		// The page is chosen for each player by MenuShellFactory.getActiveLanding and opened on
		// the entity ref and store passed to execute.
		player.getPageManager().openCustomPage(ref, store,
				MenuShellFactory.getActiveLanding(playerRef));
	}
}
