// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** How an objective's target (or qualifier) is compared to what happened. */
public enum MatchMode {
    EXACT,
    CONTAINS,
    PREFIX;

    /** The mode named (case-insensitive), or null when the name is blank or unknown. */
    @Nullable
    public static MatchMode fromString(@Nullable String name) {
        if (name == null || name.isBlank()) return null;
        try {
            return valueOf(name.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Nonnull
    public static MatchMode fromString(@Nullable String name, @Nonnull MatchMode fallback) {
        MatchMode m = fromString(name);
        return m == null ? fallback : m;
    }

    /** Case-insensitive comparison of an observed value against an authored pattern. */
    public boolean matches(@Nonnull String pattern, @Nonnull String value) {
        String p = pattern.toLowerCase(Locale.ROOT);
        String v = value.toLowerCase(Locale.ROOT);
        return switch (this) {
            case EXACT -> v.equals(p);
            case CONTAINS -> v.contains(p);
            case PREFIX -> v.startsWith(p);
        };
    }
}
