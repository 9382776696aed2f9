package com.eltavan.mmoskilltree.license;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Entitlement subscription period.
 */
public enum EntitlementPeriod {
    MONTHLY,
    YEARLY,
    LIFETIME,
    /**
     * Fallback for unknown/missing period values.
     */
    UNKNOWN;

    @Nonnull
    public static EntitlementPeriod fromString(@Nullable String value) {
        if (value == null || value.isEmpty()) {
            return UNKNOWN;
        }
        try {
            // Case-insensitive under Locale.ROOT, so matching does not depend on the server's
            // default locale.
            return valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return UNKNOWN;
        }
    }

    /**
     * Check if this is a lifetime period (never expires).
     */
    public boolean isLifetime() {
        return this == LIFETIME;
    }
}
