package com.eltavan.mmoskilltree.license;

import javax.annotation.Nonnull;

/**
 * Central runtime gate for entitlement-protected features.
 *
 * Usage:
 * <pre>
 * if (EntitlementGate.isPermissionBoostsEnabled()) {
 *     // use permission boosts
 * }
 * </pre>
 *
 * The gate:
 * - Reads the cached verification result
 * - Fails closed: no result or a failed result = free tier
 * - Provides clear status messages for logging
 */
public final class EntitlementGate {

    private EntitlementGate() {
        // Utility class
    }

    /**
     * Load and verify entitlements.
     *
     * @return The verification result (OK means paid features can be enabled)
     */
    @Nonnull
    public static EntitlementResult initialize() {
        // The gate methods below read only the cached result this call leaves behind.
        return EntitlementsService.getInstance().load();
    }

    /**
     * Check if a specific entitlement type is active.
     * Returns false if the system has not been initialized.
     *
     * @param type The entitlement type to check
     * @return true if the entitlement is active (verified and not expired)
     */
    public static boolean hasActive(@Nonnull EntitlementType type) {
        // No cached result means false, and hasActive on the result is also false for any non-OK
        // status.
        EntitlementsService service = EntitlementsService.getInstance();
        EntitlementResult result = service.getCachedResult();
        return result != null && result.hasActive(type);
    }

    /**
     * Check if Permission Boosts feature is enabled.
     *
     * @return true if PERMISSION_BOOSTS entitlement is active
     */
    public static boolean isPermissionBoostsEnabled() {
        return hasActive(EntitlementType.PERMISSION_BOOSTS);
    }

    /**
     * Check if White Label mode is enabled.
     *
     * @return true if WHITE_LABEL entitlement is active
     */
    public static boolean isWhiteLabelEnabled() {
        return hasActive(EntitlementType.WHITE_LABEL);
    }

    /**
     * Check if Config Presets feature is enabled.
     *
     * @return true if CONFIG_PRESETS entitlement is active
     */
    public static boolean isConfigPresetsEnabled() {
        return hasActive(EntitlementType.CONFIG_PRESETS);
    }

    /**
     * Check if Custom Menu UI rendering is enabled.
     *
     * <p>Gated by the WHITE_LABEL entitlement.
     *
     * @return true if WHITE_LABEL entitlement is active
     */
    public static boolean isCustomMenuUiEnabled() {
        // Shares the WHITE_LABEL entitlement, so it switches on and off together with
        // isWhiteLabelEnabled.
        return hasActive(EntitlementType.WHITE_LABEL);
    }

    /**
     * Get the human-readable status message from the current verification result.
     *
     * @return Status message for logging
     */
    @Nonnull
    public static String statusMessage() {
        EntitlementsService service = EntitlementsService.getInstance();
        EntitlementResult result = service.getCachedResult();
        // Unlike getResult, this never triggers a load.
        if (result == null) {
            return "Entitlement system not initialized";
        }
        return result.getStatusMessage();
    }

    /**
     * Get the current verification result.
     * Loads it if not already done.
     *
     * @return The verification result
     */
    @Nonnull
    public static EntitlementResult getResult() {
        EntitlementsService service = EntitlementsService.getInstance();
        EntitlementResult result = service.getCachedResult();
        if (result == null) {
            // Loads on first use; later calls return the cached result until reload.
            return service.load();
        }
        return result;
    }

    /**
     * Force reload and re-verify entitlements.
     *
     * @return The new verification result
     */
    @Nonnull
    public static EntitlementResult reload() {
        return EntitlementsService.getInstance().reload();
    }
}
