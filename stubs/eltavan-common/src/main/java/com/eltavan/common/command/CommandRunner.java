// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.command;

import com.hypixel.hytale.server.core.command.system.CommandManager;
import com.hypixel.hytale.server.core.console.ConsoleSender;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs templated server commands: {@code <key>} placeholders are filled from a map, a leading slash is
 * dropped, and the command goes to the server's command manager as the console.
 */
public final class CommandRunner {

    /** Something that runs one already-substituted command; true when it was dispatched. */
    @FunctionalInterface
    public interface Dispatcher {
        boolean dispatch(@Nonnull String command);
    }

    /** Dispatches as the server console. */
    public static final Dispatcher CONSOLE = command -> run(command, null, null);

    /** A parsed {@code give <player> <item>[:qty] [qty]} command. */
    public record Give(@Nonnull String player, @Nonnull String itemId, int quantity) {}

    private CommandRunner() {}

    /** Replaces each {@code <key>} and {@code {key}} of the map in the command; unknown placeholders stay as written. */
    @Nonnull
    public static String substitute(@Nonnull String command, @Nullable Map<String, String> values) {
        if (values == null || values.isEmpty()) return command;
        String out = command;
        for (Map.Entry<String, String> e : values.entrySet()) {
            String value = e.getValue() == null ? "" : e.getValue();
            out = out.replace("<" + e.getKey() + ">", value).replace("{" + e.getKey() + "}", value);
        }
        return out;
    }

    /**
     * Substitutes and runs {@code command} as the console. Returns false (and reports through {@code warn})
     * for a blank command or when the command manager throws.
     */
    public static boolean run(@Nullable String command, @Nullable Map<String, String> values,
                              @Nullable Consumer<String> warn) {
        if (command == null) return false;
        String cmd = substitute(command, values).trim();
        if (cmd.startsWith("/")) cmd = cmd.substring(1).trim();
        if (cmd.isEmpty()) {
            if (warn != null) warn.accept("CommandRunner: blank command skipped");
            return false;
        }
        try {
            CommandManager.get().handleCommands(ConsoleSender.INSTANCE, new ArrayDeque<>(List.of(cmd)));
            return true;
        } catch (RuntimeException e) {
            if (warn != null) warn.accept("CommandRunner: command '" + cmd + "' failed: " + e.getMessage());
            return false;
        }
    }

    /**
     * Parses a give command: {@code [/]give <player> <item>[:qty] [qty | --quantity=N]}. Null for anything
     * else or a quantity below 1.
     */
    @Nullable
    public static Give readGive(@Nullable String command) {
        if (command == null) return null;
        String text = command.trim();
        if (text.startsWith("/")) text = text.substring(1);
        if (!text.toLowerCase(Locale.ROOT).startsWith("give ")) return null;
        String[] parts = text.split("\\s+");
        if (parts.length < 3) return null;
        String item = parts[2];
        int quantity = 1;
        int colon = item.lastIndexOf(':');
        try {
            if (colon > 0 && colon < item.length() - 1 && item.substring(colon + 1).chars().allMatch(Character::isDigit)) {
                quantity = Integer.parseInt(item.substring(colon + 1));
                item = item.substring(0, colon);
            }
            for (int i = 3; i < parts.length; i++) {
                String p = parts[i];
                if (p.startsWith("--quantity=")) quantity = Integer.parseInt(p.substring("--quantity=".length()));
                else if (i == 3 && p.chars().allMatch(Character::isDigit)) quantity = Integer.parseInt(p);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        if (item.isEmpty() || quantity < 1) return null;
        return new Give(parts[1], item, quantity);
    }
}
