// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;

import java.util.Map;

import javax.annotation.Nonnull;

/** One run of a command: who typed it and the parsed argument values. */
public class CommandContext {

    private final CommandSender sender;
    private final Map<Argument<?>, Object> values;

    public CommandContext(@Nonnull CommandSender sender, @Nonnull Map<Argument<?>, Object> values) {
        this.sender = sender;
        this.values = values;
    }

    @Nonnull
    public CommandSender sender() {
        return sender;
    }

    public void sendMessage(@Nonnull Message message) {
        sender.sendMessage(message);
    }

    /** The parsed value; when not typed, a {@link DefaultArg}'s default, else null. */
    @SuppressWarnings("unchecked")
    public <T> T get(@Nonnull Argument<T> arg) {
        if (values.containsKey(arg)) return (T) values.get(arg);
        return arg instanceof DefaultArg<T> d ? d.getDefaultValue() : null;
    }
}
