// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.command.system.AbstractCommand;
import com.hypixel.hytale.server.core.command.system.CommandContext;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/** A command any sender may type; its body returns when its work is done. */
public abstract class AbstractAsyncCommand extends AbstractCommand {

    protected AbstractAsyncCommand(@Nonnull String name, @Nonnull String description) {
        super(name, description);
    }

    @Nonnull
    protected abstract CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx);

    @Nonnull
    @Override
    protected CompletableFuture<Void> executeCommand(@Nonnull CommandContext ctx) {
        return executeAsync(ctx);
    }
}
