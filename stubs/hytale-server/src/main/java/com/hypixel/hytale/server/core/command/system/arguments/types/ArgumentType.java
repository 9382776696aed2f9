// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system.arguments.types;

import java.util.function.Function;

import javax.annotation.Nonnull;

/**
 * How a typed word becomes an argument value. The parser throws
 * {@link IllegalArgumentException} with a message for the sender when the word does not fit.
 */
public class ArgumentType<T> {

    private final String name;
    private final Function<String, T> parser;

    public ArgumentType(@Nonnull String name, @Nonnull Function<String, T> parser) {
        this.name = name;
        this.parser = parser;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public T parse(@Nonnull String word) {
        return parser.apply(word);
    }
}
