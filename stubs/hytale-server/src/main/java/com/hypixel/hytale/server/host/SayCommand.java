// Stand-in for the game server's API (com.hypixel.hytale): the server's built-in /say command.
package com.hypixel.hytale.server.host;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** {@code /say <text>}: broadcasts the rest of the line to every connected player. */
final class SayCommand extends AbstractCommand {

    SayCommand() {
        super("say", "Broadcast a message to every player");
    }

    @Override
    public CompletableFuture<Void> acceptCall(@Nonnull CommandSender sender, @Nonnull List<String> words) {
        Message text = Message.raw("[Server] " + String.join(" ", words));
        System.out.println("[say] " + String.join(" ", words));
        for (PlayerRef player : Universe.get().getPlayers()) {
            player.sendMessage(text);
        }
        return CompletableFuture.completedFuture(null);
    }

    @Override
    protected CompletableFuture<Void> executeCommand(@Nonnull CommandContext ctx) {
        return CompletableFuture.completedFuture(null);
    }
}
