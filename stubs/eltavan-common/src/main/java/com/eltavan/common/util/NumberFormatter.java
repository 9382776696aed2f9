// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.util;

import java.util.Locale;

import javax.annotation.Nonnull;

/** Number text for the UI: grouped thousands and compact K/M/B forms. */
public final class NumberFormatter {

    private NumberFormatter() {}

    /** {@code 1234567} → {@code "1,234,567"}. */
    @Nonnull
    public static String grouped(long amount) {
        return String.format(Locale.ROOT, "%,d", amount);
    }

    /**
     * Values whose magnitude reaches {@code kThreshold} are shortened to one decimal with a K/M/B suffix
     * ({@code 12345} → {@code "12.3K"}); smaller values are grouped.
     */
    @Nonnull
    public static String compact(long value, long kThreshold) {
        long abs = Math.abs(value);
        if (abs < Math.max(1L, kThreshold) || abs < 1000L) return grouped(value);
        String[] suffixes = {"K", "M", "B", "T"};
        double scaled = value;
        int i = -1;
        while (Math.abs(scaled) >= 1000.0 && i < suffixes.length - 1) {
            scaled /= 1000.0;
            i++;
        }
        String text = String.format(Locale.ROOT, "%.1f", scaled);
        if (text.endsWith(".0")) text = text.substring(0, text.length() - 2);
        return text + suffixes[i];
    }
}
