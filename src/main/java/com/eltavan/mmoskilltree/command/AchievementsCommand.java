/*
 * Handles /mmoachievements, also reachable as /mmoach and /achievements, by opening the shared
 * objective book on its achievements entry for the calling player. Like the other page commands,
 * it resolves the Player, checks the per-command permission keyed by the primary name, and only
 * then hands the store, entity ref and player to ObjectiveBookPages.open.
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
import com.eltavan.common.objectives.book.ObjectiveBookPages;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import javax.annotation.Nonnull;

/**
 * Opens the achievements page — the generic {@code ObjectiveBookPages.open("achievements", …)}
 * book.
 */
public class AchievementsCommand extends AbstractPlayerCommand {

    public AchievementsCommand() {
        super("mmoachievements", "Open the achievements page.");
        // Aliases run this same command, and the permission check below always passes the primary
        // name, so one permission covers all three spellings.
        addAliases("mmoach", "achievements");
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
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }

        if (!PermissionUtil.requireCommandPermission(ctx, player, "mmoachievements")) {
            return;
        }

        // The first argument names which book to open; the store and ref identify the entity the
        // page is shown for.
        ObjectiveBookPages.open("achievements", store, ref, player);
    }
}
