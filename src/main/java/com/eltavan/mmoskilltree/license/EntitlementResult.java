package com.eltavan.mmoskilltree.license;

import java.time.LocalDate;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Result of entitlements verification, including the list of entitlements.
 * <p>
 * LIFETIME entitlements stay active regardless of their expiry date; any other or missing
 * period is checked against the expiry date.
 */
public class EntitlementResult {

    private final EntitlementStatus status;
    @Nullable
    private final String serverId;
    @Nullable
    private final String errorDetail;
    private final Map<EntitlementType, LocalDate> entitlementExpiries;
    private final Map<EntitlementType, EntitlementPeriod> entitlementPeriods;

    private EntitlementResult(
            @Nonnull EntitlementStatus status,
            @Nullable String serverId,
            @Nonnull Map<EntitlementType, LocalDate> entitlementExpiries,
            @Nonnull Map<EntitlementType, EntitlementPeriod> entitlementPeriods,
            @Nullable String errorDetail
    ) {
        this.status = status;
        this.serverId = serverId;
        // Copying detaches the result from the caller's maps. new EnumMap(Map) throws when given
        // an empty map that is not an EnumMap, so callers must pass an EnumMap or a non-empty map.
        this.entitlementExpiries = Collections.unmodifiableMap(new EnumMap<>(entitlementExpiries));
        this.entitlementPeriods = Collections.unmodifiableMap(new EnumMap<>(entitlementPeriods));
        this.errorDetail = errorDetail;
    }

    public static EntitlementResult ok(
            @Nonnull String serverId,
            @Nonnull Map<EntitlementType, LocalDate> entitlementExpiries,
            @Nonnull Map<EntitlementType, EntitlementPeriod> entitlementPeriods) {
        return new EntitlementResult(EntitlementStatus.OK, serverId, entitlementExpiries, entitlementPeriods, null);
    }

    public static EntitlementResult failed(@Nonnull EntitlementStatus status, @Nullable String errorDetail) {
        // Failed results carry no server id and no entitlements, so has and hasActive are false
        // for every type.
        return new EntitlementResult(status, null,
                new EnumMap<>(EntitlementType.class),
                new EnumMap<>(EntitlementType.class), errorDetail);
    }

    public static EntitlementResult missingFile() {
        return failed(EntitlementStatus.MISSING_FILE, null);
    }

    @Nonnull
    public EntitlementStatus getStatus() {
        return status;
    }

    @Nullable
    public String getServerId() {
        return serverId;
    }

    @Nullable
    public String getErrorDetail() {
        return errorDetail;
    }

    public boolean isOk() {
        return status.isOk();
    }

    /**
     * Check if an entitlement is present (but may be expired).
     *
     * @param entitlement The entitlement to check
     * @return {@code true} if present, {@code false} otherwise
     */
    public boolean has(@Nonnull EntitlementType entitlement) {
        // Presence ignores both status and expiry; use hasActive for gating.
        return entitlementExpiries.containsKey(entitlement);
    }

    /**
     * Check if an entitlement is present AND not expired.
     *
     * @param entitlement The entitlement to check
     * @return {@code true} if present and not expired, {@code false} otherwise
     */
    public boolean hasActive(@Nonnull EntitlementType entitlement) {
        // Status is checked first, so a non-OK result never reports an active entitlement.
        if (!status.isOk()) {
            return false;
        }
        // A type with a period but no expiry entry still counts as absent.
        LocalDate expiry = entitlementExpiries.get(entitlement);
        if (expiry == null) {
            return false;
        }

        // LIFETIME entitlements never expire
        EntitlementPeriod period = entitlementPeriods.get(entitlement);
        // A missing period falls through to the date check, the same as MONTHLY or YEARLY.
        if (period != null && period.isLifetime()) {
            return true;
        }

        // Any other period: check if not expired
        return !expiry.isBefore(LocalDate.now());
    }

    @Nullable
    public LocalDate getExpires(@Nonnull EntitlementType entitlement) {
        return entitlementExpiries.get(entitlement);
    }

    /**
     * Get the period for an entitlement.
     *
     * @param entitlement The entitlement
     * @return The period, or UNKNOWN if not set
     */
    @Nonnull
    public EntitlementPeriod getPeriod(@Nonnull EntitlementType entitlement) {
        EntitlementPeriod period = entitlementPeriods.get(entitlement);
        return period != null ? period : EntitlementPeriod.UNKNOWN;
    }

    /**
     * Convenience: check if Permission Boosts feature is active.
     */
    public boolean isPermissionBoostsEnabled() {
        return hasActive(EntitlementType.PERMISSION_BOOSTS);
    }

    /**
     * Convenience: check if White Label feature is active.
     */
    public boolean isWhiteLabelEnabled() {
        return hasActive(EntitlementType.WHITE_LABEL);
    }

    /**
     * Get a human-readable message about what happened during verification.
     *
     * @return Status message for logging
     */
    @Nonnull
    public String getStatusMessage() {
        if (!status.isOk()) {
            // The detail is appended after a colon only when one was recorded.
            return status.getMessage() + (errorDetail != null ? ": " + errorDetail : "");
        }

        // Count and list active entitlements
        int activeCount = 0;
        // Types are walked twice, once to count and once to list, so the count can lead the
        // message.
        for (EntitlementType type : EntitlementType.values()) {
            if (hasActive(type)) {
                activeCount++;
            }
        }

        // Also reached when an OK result carries no entitlements at all.
        if (activeCount == 0) {
            return "No active entitlements (all expired)";
        }

        StringBuilder sb = new StringBuilder();
        sb.append(activeCount).append(" active entitlement(s): ");
        boolean first = true;
        // Types are listed in enum declaration order.
        for (EntitlementType type : EntitlementType.values()) {
            if (hasActive(type)) {
                if (!first)
                    sb.append(", ");
                // Include period and expiry for each
                sb.append(type.name());
                EntitlementPeriod period = entitlementPeriods.get(type);
                if (period != null && period.isLifetime()) {
                    sb.append(" (LIFETIME)");
                } else {
                    LocalDate expires = entitlementExpiries.get(type);
                    if (expires != null) {
                        sb.append(" (until ").append(expires).append(")");
                    }
                }
                first = false;
            }
        }
        return sb.toString();
    }

    @Override
    public String toString() {
        // Embeds the status message, so every call re-checks expiry against today's date.
        return "EntitlementResult{" +
                "status=" + status +
                ", serverId=" + serverId +
                ", activeEntitlements=" + getStatusMessage() +
                "}";
    }
}
