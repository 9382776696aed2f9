// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/** An argument a command declares: its name, help text and type. */
public abstract class Argument<T> {

    private final String name;
    private final String description;
    private final ArgumentType<T> type;

    protected Argument(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type) {
        this.name = name;
        this.description = description;
        this.type = type;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public String getDescription() {
        return description;
    }

    @Nonnull
    public ArgumentType<T> getType() {
        return type;
    }

    /** Positional arguments are typed in order; the others as {@code --name=value}. */
    public abstract boolean isPositional();

    /** How the argument shows in a usage line. */
    @Nonnull
    public abstract String usage();

    /** The parsed value in {@code ctx}; see the subclasses for a missing one. */
    public T get(@Nonnull CommandContext ctx) {
        return ctx.get(this);
    }
}
