package com.eltavan.mmoskilltree.boost;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Parses an admin {@code /boost give} command line into its intent.
 *
 * <p>The line carries its arguments as one packed segment:
 * {@code /mmoboost give --args=<first>|<skill>|<multiplier>|<minutes>[|global[|effect]]}; the first
 * field is not read. The multiplier separator is an underscore so a decimal never collides with the
 * field delimiter ({@code 1_5} is 1.5x); {@code minutes} is a plain count.
 */
public final class BoostGiveLine {

    public record BoostGive(@Nonnull String skill, double multiplier, int durationMinutes, boolean global,
                            @Nullable String effect) {}

    private BoostGiveLine() {}

    /**
     * The boost this line requests, or {@code null} when it is not a {@code /mmoboost give}
     * carrying a skill, a multiplier and a duration ({@code [global]} optional).
     */
    @Nullable
    public static BoostGive parse(@Nullable String command) {
        if (command == null) {
            return null;
        }
        String c = command.trim();
        if (c.startsWith("/")) {
            c = c.substring(1);
        }
        // The packed arguments must be one whitespace-free token; a space inside them splits it
        // and leaves fields unread.
        String[] parts = c.split("\\s+");
        if (parts.length < 3) {
            return null;
        }
        // The bare /boost alias is accepted too.
        if (!"mmoboost".equalsIgnoreCase(parts[0]) && !"boost".equalsIgnoreCase(parts[0])) {
            return null;
        }
        if (!"give".equalsIgnoreCase(parts[1])) {
            return null;
        }
        String blob = parts[2];
        if (blob.startsWith("--args=")) {
            blob = blob.substring("--args=".length());
        }
        // args[0] is skipped; the skill, multiplier and minutes are positions 1 to 3.
        String[] args = blob.split("\\|");
        if (args.length < 4) {
            return null;
        }
        try {
            // "1_5" becomes "1.5"; plain decimals such as "1.5" parse too.
            double multiplier = Double.parseDouble(args[2].replace('_', '.'));
            int durationMinutes = Integer.parseInt(args[3]);
            // Zero or negative values reject the whole line rather than being clamped.
            if (multiplier <= 0 || durationMinutes <= 0) {
                return null;
            }
            // Any word other than "global" in position 4 counts as a personal boost, and the
            // effect field is still read.
            boolean global = args.length > 4 && "global".equalsIgnoreCase(args[4]);
            return new BoostGive(args[1], multiplier, durationMinutes, global, effect(args));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * The authored {@code effect} overlay, or {@code null} when the field is absent or blank (the
     * renderer then falls back to the default boost tile). Positional 5, after {@code global}.
     */
    @Nullable
    public static String effect(@Nonnull String[] args) {
        return args.length > 5 ? ActiveBoost.blankToNull(args[5]) : null;
    }

}
