package com.eltavan.mmoskilltree.mastery;

import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * A mastery node's stat sacrifice: the stat id (upper-cased), its mode and a non-negative amount.
 */
public final class MasteryStatSacrifice {

    /**
     * How the sacrifice is applied: PERMANENT_MAX or PER_CAST.
     */
    public enum Mode {
        PERMANENT_MAX,
        PER_CAST;

        /** Parse the JSON mode word; unknown/absent falls back to PERMANENT_MAX. */
        @Nonnull
        public static Mode fromString(String s) {
            if (s == null) return PERMANENT_MAX;
            // Matching ignores case, so "per_cast" gives PER_CAST.
            switch (s.toUpperCase(java.util.Locale.ROOT)) {
                case "PER_CAST": return PER_CAST;
                case "PERMANENT_MAX":
                default: return PERMANENT_MAX;
            }
        }
    }

    @Nonnull
    public final String stat;
    @Nonnull
    public final Mode mode;
    public final int amount;

    public MasteryStatSacrifice(@Nonnull String stat, @Nonnull Mode mode, int amount) {
        // The stat is upper-cased with the root locale, so the result does not depend on the
        // default locale.
        this.stat = stat.toUpperCase(java.util.Locale.ROOT);
        this.mode = mode;
        // A negative amount is clamped to 0.
        this.amount = Math.max(0, amount);
    }
}
