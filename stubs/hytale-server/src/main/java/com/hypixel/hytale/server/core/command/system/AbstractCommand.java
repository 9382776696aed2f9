// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A slash command: name, aliases, help text, permission groups and declared arguments. Positional ({@link RequiredArg}) words are typed in declaration order; the named
 * ones as {@code --name=value} or {@code --name value}.
 */
public abstract class AbstractCommand {

    /** The group every player is in; a command that lists it is open to all players. */
    public static final String DEFAULT_GROUP = "hytale:Adventurer";

    private final String name;
    private final String description;
    private final List<String> aliases = new ArrayList<>();
    private final List<String> permissionGroups = new ArrayList<>();
    private final List<Argument<?>> arguments = new ArrayList<>();
    private final List<AbstractCommand> usageVariants = new ArrayList<>();

    protected AbstractCommand(@Nonnull String name, @Nonnull String description) {
        this.name = name.toLowerCase(Locale.ROOT);
        this.description = description;
    }

    @Nonnull
    public String getName() {
        return name;
    }

    @Nonnull
    public List<String> getAliases() {
        return aliases;
    }

    public void addAliases(@Nonnull String... names) {
        for (String a : names) aliases.add(a.toLowerCase(Locale.ROOT));
    }

    public void setPermissionGroups(@Nonnull String... groups) {
        permissionGroups.clear();
        permissionGroups.addAll(Arrays.asList(groups));
    }

    @Nonnull
    protected <T> RequiredArg<T> withRequiredArg(@Nonnull String name, @Nonnull String description,
                                                 @Nonnull ArgumentType<T> type) {
        return addArgument(new RequiredArg<>(name, description, type));
    }

    @Nonnull
    protected <T> OptionalArg<T> withOptionalArg(@Nonnull String name, @Nonnull String description,
                                                 @Nonnull ArgumentType<T> type) {
        return addArgument(new OptionalArg<>(name, description, type));
    }

    @Nonnull
    protected <T> DefaultArg<T> withDefaultArg(@Nonnull String name, @Nonnull String description,
                                               @Nonnull ArgumentType<T> type, T defaultValue,
                                               @Nonnull String defaultDescription) {
        return addArgument(new DefaultArg<>(name, description, type, defaultValue, defaultDescription));
    }

    /** Another form of this command, run instead when the typed words count its number of positional arguments. */
    protected void addUsageVariant(@Nonnull AbstractCommand variant) {
        usageVariants.add(variant);
    }

    private <A extends Argument<?>> A addArgument(A arg) {
        arguments.add(arg);
        return arg;
    }

    /** Whether {@code name} is this command's name or one of its aliases (any case). */
    public boolean matches(@Nonnull String typed) {
        String t = typed.toLowerCase(Locale.ROOT);
        return name.equals(t) || aliases.contains(t);
    }

    /**
     * Open when no group is set, when a group is the default one, or when the sender holds one
     * of the groups (or is an operator: {@code *} or {@code OP}).
     */
    public boolean hasPermission(@Nonnull CommandSender sender) {
        if (permissionGroups.isEmpty()) return true;
        for (String group : permissionGroups) {
            if (DEFAULT_GROUP.equals(group) || sender.hasPermission(group)) return true;
        }
        return sender.hasPermission("*") || sender.hasPermission("OP");
    }

    /** The usage line, e.g. {@code /mmoawardxp <player> <skill> <amount> [--amountMax=<integer>]}. */
    @Nonnull
    public String getUsageString() {
        StringBuilder sb = new StringBuilder("/").append(name);
        for (Argument<?> a : arguments) sb.append(' ').append(a.usage());
        return sb.toString();
    }

    /**
     * Runs this command for {@code sender} with the words typed after its name: checks
     * permission, parses the arguments (a bad or missing word gets the sender a usage error) and
     * executes.
     */
    @Nonnull
    public CompletableFuture<Void> acceptCall(@Nonnull CommandSender sender, @Nonnull List<String> words) {
        if (!hasPermission(sender)) {
            sender.sendMessage(Message.raw("You do not have permission to use /" + name + ".").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        long typed = words.stream().filter(w -> !w.startsWith("--") || w.length() == 2).count();
        for (AbstractCommand v : usageVariants) {
            if (v.arguments.stream().filter(Argument::isPositional).count() == typed) return v.acceptCall(sender, words);
        }
        Map<Argument<?>, Object> values = new HashMap<>();
        String error = parse(words, values);
        if (error != null) {
            sender.sendMessage(Message.raw(error).color(Color.RED));
            sender.sendMessage(Message.raw("Usage: " + getUsageString()).color(Color.GRAY));
            sender.sendMessage(Message.raw(description).color(Color.GRAY));
            return CompletableFuture.completedFuture(null);
        }
        return executeCommand(new CommandContext(sender, values));
    }

    /** Fills {@code values}; returns an error text, or null when the words fit the arguments. */
    @Nullable
    private String parse(List<String> words, Map<Argument<?>, Object> values) {
        List<String> positional = new ArrayList<>();
        for (int i = 0; i < words.size(); i++) {
            String w = words.get(i);
            if (!w.startsWith("--") || w.length() == 2) {
                positional.add(w);
                continue;
            }
            String key = w.substring(2);
            String value;
            int eq = key.indexOf('=');
            if (eq >= 0) {
                value = key.substring(eq + 1);
                key = key.substring(0, eq);
            } else if (i + 1 < words.size() && !words.get(i + 1).startsWith("--")) {
                value = words.get(++i);
            } else {
                return "Missing value for --" + key + ".";
            }
            Argument<?> arg = named(key);
            if (arg == null) return "Unknown option --" + key + ".";
            String err = put(arg, value, values);
            if (err != null) return err;
        }
        int p = 0;
        for (Argument<?> arg : arguments) {
            if (!arg.isPositional()) continue;
            if (p >= positional.size()) return "Missing argument <" + arg.getName() + "> (" + arg.getDescription() + ").";
            String err = put(arg, positional.get(p++), values);
            if (err != null) return err;
        }
        if (p < positional.size()) return "Too many arguments: " + String.join(" ", positional.subList(p, positional.size()));
        return null;
    }

    @Nullable
    private Argument<?> named(String key) {
        for (Argument<?> a : arguments) {
            if (!a.isPositional() && a.getName().equalsIgnoreCase(key)) return a;
        }
        return null;
    }

    @Nullable
    private static String put(Argument<?> arg, String word, Map<Argument<?>, Object> values) {
        try {
            values.put(arg, arg.getType().parse(word));
            return null;
        } catch (IllegalArgumentException e) {
            return "Invalid " + arg.getName() + ": " + e.getMessage() + ".";
        }
    }

    /** Runs the command body; the base command classes map this to their execute methods. */
    @Nonnull
    protected abstract CompletableFuture<Void> executeCommand(@Nonnull CommandContext ctx);
}
