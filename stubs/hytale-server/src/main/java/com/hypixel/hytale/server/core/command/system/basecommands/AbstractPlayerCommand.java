// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * A command only a player in a world may type. Its body runs on the world's thread with the
 * player's entity store, entity ref, PlayerRef and world.
 */
public abstract class AbstractPlayerCommand extends AbstractCommand {

    protected AbstractPlayerCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    protected abstract void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                                    @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef,
                                    @Nonnull World world);

    @Nonnull
    @Override
    protected CompletableFuture<Void> executeCommand(@Nonnull CommandContext ctx) {
        if (!(ctx.sender() instanceof PlayerRef playerRef)) {
            ctx.sendMessage(Message.raw("This command can only be used by a player."));
            return CompletableFuture.completedFuture(null);
        }
        Ref<EntityStore> ref = playerRef.getReference();
        World world = AbstractAsyncWorldCommand.worldOf(playerRef);
        if (ref == null || world == null) {
            ctx.sendMessage(Message.raw("You must be in a world to use this command."));
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> done = new CompletableFuture<>();
        world.execute(() -> {
            try {
                execute(ctx, ref.getStore(), ref, playerRef, world);
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        return done;
    }
}
