package com.eltavan.mmoskilltree.pages.render;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Number-formatting helpers for the render layer. {@link #grouped(long)} and
 * {@link #compact(long, long)} delegate to {@link com.eltavan.common.util.NumberFormatter}.
 */
public final class NumberFormatter {

    private NumberFormatter() {
    }

    /** @see com.eltavan.common.util.NumberFormatter#grouped(long) */
    @Nonnull
    public static String grouped(long amount) {
        return com.eltavan.common.util.NumberFormatter.grouped(amount);
    }

    /** @see com.eltavan.common.util.NumberFormatter#compact(long, long) */
    @Nonnull
    public static String compact(long value, long kThreshold) {
        return com.eltavan.common.util.NumberFormatter.compact(value, kThreshold);
    }

    /** Renders a decimal: whole values drop the decimal, else 2dp with one trailing zero stripped. */
    @Nonnull
    public static String decimal(double d) {
        // A whole value such as 3.0 prints as "3"; the int cast saturates outside the int range,
        // so very large wholes print as Integer.MAX_VALUE or MIN_VALUE.
        if (d == Math.floor(d)) {
            return Integer.toString((int) d);
        }
        // Locale.ROOT keeps the dot as decimal separator regardless of server locale; 2.5 formats
        // "2.50" and is trimmed to "2.5", while 2.25 stays "2.25".
        String s = String.format(java.util.Locale.ROOT, "%.2f", d);
        // Only one zero is stripped; a value that rounds to a whole, such as 2.999, gives "3.00"
        // and then "3.0".
        if (s.endsWith("0")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
