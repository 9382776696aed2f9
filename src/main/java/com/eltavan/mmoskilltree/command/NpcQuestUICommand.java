/*
 * Opens an NPC's quest UI for a named online player on behalf of an admin or a non-player sender.
 * executeAsync refuses a player sender without admin permission, then reads both required
 * arguments and rejects empty values with a usage line. It looks the target up by name through
 * PlayerLookupUtil and hands the target's entity store, ref and player to NpcQuestPages. The
 * sender hears back on success, on failure to open, or when no online player matches.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.objectives.questlist.NpcQuestPages;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * {@code /mmoquestui <playername> <npc_id>} - opens the NPC quest UI flow for a player.
 *
 * <p>Players need admin permission; the console is allowed. The page is opened through
 * {@link com.eltavan.common.objectives.questlist.NpcQuestPages}.
 */
public class NpcQuestUICommand extends AbstractAsyncCommand {

    private final RequiredArg<String> playerNameArg;
    private final RequiredArg<String> npcIdArg;

    public NpcQuestUICommand() {
        super("mmoquestui", "Open NPC quest UI for a player");
        this.playerNameArg = withRequiredArg("playername", "Target player name", ArgTypes.STRING);
        // The npc_id text goes unchanged to NpcQuestPages.open as the view id.
        this.npcIdArg = withRequiredArg("npc_id", "NPC view ID", ArgTypes.STRING);
    }

    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;
        // Only a PlayerRef sender is permission-checked, so the console or any other non-player
        // sender skips this check.
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String playerName = playerNameArg.get(ctx);
        String npcId = npcIdArg.get(ctx);
        // Both values must be non-null and non-empty; otherwise only the usage line is sent and no
        // lookup happens.
        if (playerName == null || playerName.isEmpty() || npcId == null || npcId.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmoquestui <playername> <npc_id>").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        PlayerLookupUtil.runForOnlineTarget(playerName, found -> {
            // The store is taken from the target's own entity ref, not the sender's, so the page
            // opens in the target's world.
            Store<EntityStore> store = found.entityRef.getStore();
            boolean opened = NpcQuestPages.open(npcId, store, found.entityRef, found.player);
            // A false result from NpcQuestPages.open means the page did not open, and the sender
            // is pointed to the server log.
            if (opened) {
                ctx.sendMessage(Message.raw("Opened NPC quest UI (npc=" + npcId + ") for " + playerName + ".")
                        .color(Color.GREEN));
            } else {
                ctx.sendMessage(Message.raw("Could not open the NPC quest UI for " + playerName + " - see the server log.")
                        .color(Color.RED));
            }
        }, () -> ctx.sendMessage(Message.raw("Player not found: " + playerName).color(Color.RED)));

        // The future is already complete here, and the callbacks above send their replies through
        // ctx on their own.
        return CompletableFuture.completedFuture(null);
    }
}
