// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A command run against a world: the player's own, or for the console the world named "default" (else the first by name). */
public abstract class AbstractAsyncWorldCommand extends AbstractCommand {

    protected AbstractAsyncWorldCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    @Nonnull
    protected abstract CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx, @Nonnull World world);

    @Nonnull
    @Override
    protected CompletableFuture<Void> executeCommand(@Nonnull CommandContext ctx) {
        World world = worldOf(ctx.sender());
        if (world == null) {
            ctx.sendMessage(Message.raw("No world to run this command in."));
            return CompletableFuture.completedFuture(null);
        }
        return executeAsync(ctx, world);
    }

    /** The world the player is in, or null. */
    @Nullable
    static World worldOf(@Nonnull PlayerRef playerRef) {
        UUID worldUuid = playerRef.getWorldUuid();
        return worldUuid == null ? null : Universe.get().getWorld(worldUuid);
    }

    /** The sender's world, or the default world for a sender that is not in one. */
    @Nullable
    static World worldOf(@Nonnull CommandSender sender) {
        if (sender instanceof PlayerRef playerRef) return worldOf(playerRef);
        World fallback = null;
        for (World w : Universe.get().getWorlds().values()) {
            if ("default".equalsIgnoreCase(w.getName())) return w;
            if (fallback == null || w.getName().compareToIgnoreCase(fallback.getName()) < 0) fallback = w;
        }
        return fallback;
    }
}
