// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The registered commands by name and alias; runs typed lines for a sender. */
public class CommandManager {

    private static final CommandManager INSTANCE = new CommandManager();

    private final Map<String, AbstractCommand> commands = new ConcurrentHashMap<>();

    @Nonnull
    public static CommandManager get() {
        return INSTANCE;
    }

    /** Registers {@code command} under its name and aliases; a later one wins a clash. */
    public void register(@Nonnull AbstractCommand command) {
        commands.put(command.getName(), command);
        for (String alias : command.getAliases()) commands.put(alias, command);
    }

    @Nullable
    public AbstractCommand getCommand(@Nonnull String nameOrAlias) {
        return commands.get(nameOrAlias.toLowerCase(java.util.Locale.ROOT));
    }

    /**
     * Runs one typed line (a leading slash is allowed) for {@code sender}. An unknown command or
     * a failing one is reported to the sender.
     */
    @Nonnull
    public CompletableFuture<Void> handleCommand(@Nonnull CommandSender sender, @Nonnull String line) {
        String input = line.strip();
        if (input.startsWith("/")) input = input.substring(1);
        List<String> words = tokenize(input);
        if (words.isEmpty()) return CompletableFuture.completedFuture(null);
        AbstractCommand command = getCommand(words.get(0));
        if (command == null) {
            sender.sendMessage(Message.raw("Unknown command: /" + words.get(0)).color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        CompletableFuture<Void> result;
        try {
            result = command.acceptCall(sender, words.subList(1, words.size()));
        } catch (Throwable t) {
            result = CompletableFuture.failedFuture(t);
        }
        return result.exceptionally(t -> {
            sender.sendMessage(Message.raw("An error occurred while running /" + words.get(0) + ": " + t)
                    .color(Color.RED));
            return null;
        });
    }

    /** Runs the lines one after another, each after the previous one finished. */
    @Nonnull
    public CompletableFuture<Void> handleCommands(@Nonnull CommandSender sender, @Nonnull Deque<String> lines) {
        CompletableFuture<Void> chain = CompletableFuture.completedFuture(null);
        for (String line : lines) {
            chain = chain.thenCompose(v -> handleCommand(sender, line));
        }
        return chain;
    }

    /** Splits on whitespace; double quotes keep spaces inside a word and are dropped. */
    @Nonnull
    static List<String> tokenize(@Nonnull String input) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        boolean any = false;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                any = true;
            } else if (Character.isWhitespace(c) && !quoted) {
                if (any) out.add(cur.toString());
                cur.setLength(0);
                any = false;
            } else {
                cur.append(c);
                any = true;
            }
        }
        if (any) out.add(cur.toString());
        return out;
    }
}
