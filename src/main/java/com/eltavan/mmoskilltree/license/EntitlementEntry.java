package com.eltavan.mmoskilltree.license;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A single entitlement entry in the signed entitlements file.
 *
 * Schema:
 * <pre>
 * {
 *   "entitlements": [{
 *     "type": "PERMISSION_BOOSTS",
 *     "period": "LIFETIME",
 *     "expires": "2027-12-10"
 *   }]
 * }
 * </pre>
 */
public class EntitlementEntry {

    /**
     * Entitlement type string (e.g., "PERMISSION_BOOSTS")
     */
    @Nullable
    public String type;

    /**
     * Period: MONTHLY, YEARLY, or LIFETIME
     */
    @Nullable
    public String period;

    /**
     * Expiry date in ISO format (YYYY-MM-DD)
     */
    @Nullable
    public String expires;

    /**
     * Get the EntitlementType enum value, or null if unknown.
     */
    @Nullable
    public EntitlementType getTypeEnum() {
        // Null for a missing or unrecognised type, which also makes the entry invalid.
        return EntitlementType.fromString(type);
    }

    /**
     * Get the EntitlementPeriod enum value, or UNKNOWN if unknown.
     */
    @Nonnull
    public EntitlementPeriod getPeriodEnum() {
        return EntitlementPeriod.fromString(period);
    }

    /**
     * Get the expiry date, or null if not set or invalid.
     */
    @Nullable
    public LocalDate getExpiresDate() {
        // Null and empty both mean no expiry date.
        if (expires == null || expires.isEmpty()) {
            return null;
        }
        try {
            // Only the ISO local-date form parses; anything else yields null rather than an
            // exception.
            return LocalDate.parse(expires);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /**
     * Check if this entry has valid required fields.
     */
    public boolean isValid() {
        // An expiry date is required for every period, LIFETIME included.
        return getTypeEnum() != null && getExpiresDate() != null;
    }

    /**
     * Check if this entitlement is expired (current date after expiry date).
     * LIFETIME entitlements never expire.
     */
    public boolean isExpired() {
        EntitlementPeriod periodEnum = getPeriodEnum();
        // LIFETIME returns before the date is read, so a missing or bad date never expires it,
        // though isValid still fails.
        if (periodEnum.isLifetime()) {
            return false;
        }
        LocalDate expiryDate = getExpiresDate();
        // The expiry day itself still counts as active; an unreadable date counts as expired.
        return expiryDate == null || expiryDate.isBefore(LocalDate.now());
    }

    /**
     * Check if this entitlement is active (well-formed AND not expired).
     */
    public boolean isActive() {
        return isValid() && !isExpired();
    }

    /**
     * Build the canonical payload component for signature verification.
     * Format: TYPE:EXPIRES (period is excluded from signature)
     */
    @Nullable
    public String toPayloadComponent() {
        // Uses the raw expires text, not the parsed date, so the signed text must match the file
        // exactly. Changing the period does not change the payload.
        EntitlementType typeEnum = getTypeEnum();
        if (typeEnum == null || expires == null) {
            return null;
        }
        // Format: TYPE:EXPIRES (period excluded)
        return typeEnum.toPayloadString() + ":" + expires;
    }

    @Override
    public String toString() {
        return "EntitlementEntry{type=" + type + ", period=" + period + ", expires=" + expires + "}";
    }
}
