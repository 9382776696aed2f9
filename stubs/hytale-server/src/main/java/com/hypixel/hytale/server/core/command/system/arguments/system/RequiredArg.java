// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/** A positional argument the sender must type. */
public class RequiredArg<T> extends Argument<T> {

    public RequiredArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        super(name, description, type);
    }

    @Override
    public boolean isPositional() {
        return true;
    }

    @Nonnull
    @Override
    public String usage() {
        return "<" + getName() + ">";
    }
}
