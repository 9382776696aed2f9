/*
 * Opens the quest log book for the player who runs the command. The constructor registers the
 * command name, two aliases and a permission group. execute first turns the PlayerRef into a
 * Player and stops with a plain message if that fails, then applies a second, command-specific
 * permission check, and only then opens the "quests" book with the caller's entity store and
 * reference.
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
 * Opens the quest log — {@code /mmoquests} (aliases {@code /mmoquestlog}, {@code /mmoql}) — via
 * {@link ObjectiveBookPages#open}.
 *
 * <p><b>Permission:</b> the {@code hytale:Adventurer} group, then the {@code mmoquests} check of
 * {@link PermissionUtil#requireCommandPermission}.
 */
public class QuestPageCommand extends AbstractPlayerCommand {

    public QuestPageCommand() {
        super("mmoquests", "Open the quest log.");
        addAliases("mmoquestlog", "mmoql");
        setPermissionGroups("hytale:Adventurer");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                           @Nonnull World world) {
        // A Player instance is needed both for the permission check and for opening the book.
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }
        // A false result ends the command without any further message from this method.
        if (!PermissionUtil.requireCommandPermission(ctx, player, "mmoquests")) {
            return;
        }
        // "quests" selects which objective book opens; the entity store and reference locate the
        // caller.
        ObjectiveBookPages.open("quests", store, ref, player);
    }
}
