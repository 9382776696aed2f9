/*
 * Handles the /mmoabilities command, which opens the ability bind page for the calling player. The
 * player is resolved from the PlayerRef first and the per-command permission is checked next. Only
 * then is the custom page opened through the player's page manager, with the same store and entity
 * ref the command was given.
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
import com.eltavan.mmoskilltree.pages.skill.AbilityBindPage;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;

/**
 * Opens the MMO ability bind page.
 */
public class AbilityBindPageCommand extends AbstractPlayerCommand {

    public AbilityBindPageCommand() {
        super("mmoabilities", "Open the abilities bind page.");
        // Makes the command available to the Adventurer permission group by default; execute still
        // runs its own per-command permission check on top of this.
        setPermissionGroups("hytale:Adventurer");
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
        // A null result means the sender has no resolvable Player entity, so there is no page
        // manager to open a page on.
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }

        // requireCommandPermission receives the context and returns false on denial; no message is
        // sent here, so the method just stops.
        if (!PermissionUtil.requireCommandPermission(ctx, player, "mmoabilities")) {
            return;
        }

        player.getPageManager().openCustomPage(ref, store, new AbilityBindPage(playerRef));
    }
}
