package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.eltavan.common.command.CommandRunner;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses plain {@code give <player> <item>[:<qty>]} commands (with optional leading
 * {@code /}) into an item stack. Parsing is delegated to {@link CommandRunner#readGive}.
 */
public class GiveCommandParser {
    /**
     * Returns the ItemStack that a plain 'give' command would grant, or null if not a give command.
     * Defers to {@link CommandRunner#readGive}.
     *
     * Examples:
     *  - "give <player> sample_sword"
     *  - "give <player> sample_sword:3"
     *  - "/give <player> wood_sword"
     */
    @Nullable
    public static ItemStack parseGiveCommand(@Nullable String command) {
        // A null command is passed straight through, so null handling rests with readGive;
        // whatever it rejects yields null here rather than an empty stack.
        CommandRunner.Give give = CommandRunner.readGive(command);
        return give == null ? null : new ItemStack(give.itemId(), give.quantity());
    }

    public static boolean isGiveCommand(@Nonnull String command) {
        return CommandRunner.readGive(command) != null;
    }

    /**
     * True when the command uses positional quantity ({@code give <player> <item> <qty>})
     * rather than the {@code item:qty} form — an integer in the fourth token.
     */
    public static boolean usesPositionalQuantity(@Nonnull String command) {
        // Mirrors the accepted prefix form: surrounding whitespace and one leading slash are
        // dropped before the keyword check.
        String processed = command.trim();
        if (processed.startsWith("/")) processed = processed.substring(1);
        // The keyword match ignores case but needs a following space, so "giveaway x y 3" and a
        // bare "give" are both rejected.
        if (!processed.toLowerCase(Locale.ROOT).startsWith("give ")) return false;
        String[] parts = processed.split("\\s+");
        // Tokens are player, item and quantity after "give", so fewer than four means no
        // positional quantity; "give bob wood_sword 3" splits into exactly four.
        if (parts.length < 4) return false;
        // Only a parseable int counts, so "3.5", "x3" or a value beyond int range all report the
        // item:qty form instead.
        try { Integer.parseInt(parts[3]); return true; } catch (NumberFormatException e) { return false; }
    }
}
