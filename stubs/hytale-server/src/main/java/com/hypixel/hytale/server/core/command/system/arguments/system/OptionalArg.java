// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/** A named argument ({@code --name=value}); {@link #get} is null when it was not typed. */
public class OptionalArg<T> extends Argument<T> {

    public OptionalArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        super(name, description, type);
    }

    @Override
    public boolean isPositional() {
        return false;
    }

    @Nonnull
    @Override
    public String usage() {
        return "[--" + getName() + "=<" + getType().getName() + ">]";
    }
}
