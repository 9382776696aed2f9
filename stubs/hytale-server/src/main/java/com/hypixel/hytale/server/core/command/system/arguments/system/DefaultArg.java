// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/** A named argument ({@code --name=value}) that takes its default value when not typed. */
public class DefaultArg<T> extends OptionalArg<T> {

    private final T defaultValue;
    private final String defaultDescription;

    public DefaultArg(@Nonnull String name, @Nonnull String description, @Nonnull ArgumentType<T> type,
                      T defaultValue, @Nonnull String defaultDescription) {
        super(name, description, type);
        this.defaultValue = defaultValue;
        this.defaultDescription = defaultDescription;
    }

    public T getDefaultValue() {
        return defaultValue;
    }

    @Nonnull
    @Override
    public String usage() {
        String shown = defaultDescription.isEmpty() ? "\"\"" : defaultDescription;
        return "[--" + getName() + "=<" + getType().getName() + "> (default " + shown + ")]";
    }
}
