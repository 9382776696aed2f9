package com.eltavan.mmoskilltree.power;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Weighting presets for the scalar power-level composition. The mode selects which per-pillar
 * weights map is used. Unknown strings fall back to {@link #BALANCED}.
 */
public enum PowerMode {
    /** Weighting centred on the combat pillar. */
    COMBAT_ONLY,
    /** Balanced weighting across the pillars; the fallback mode. */
    BALANCED,
    /** Completion-oriented weighting. */
    COMPLETIONIST;

    @Nonnull
    public static PowerMode fromString(@Nullable String s) {
        // Null and blank strings take the fallback without trying a lookup.
        if (s == null || s.isBlank()) return BALANCED;
        try {
            // Matching is case-insensitive, so "completionist" resolves; any unknown name falls
            // back to BALANCED.
            return valueOf(s.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ex) {
            return BALANCED;
        }
    }
}
