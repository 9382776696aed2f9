package com.eltavan.mmoskilltree.license;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * POJO representing the signed entitlements file.
 *
 * Expected schema:
 * <pre>
 * {
 *   "serverId": "DF1C-...",
 *   "fingerprint": "abcdef...",
 *   "entitlements": [
 *     { "type": "PERMISSION_BOOSTS", "period": "LIFETIME", "expires": "2027-12-10" }
 *   ],
 *   "signature": "base64..."
 * }
 * </pre>
 *
 * Signature covers: serverId|fingerprint|entitlements...
 * - Entitlements list excludes: period
 * - Canonical string: {serverId}|{fingerprint}|{TYPE}:{EXPIRES}|...
 */
public class EntitlementsFile {

    /**
     * Server ID (unique per server)
     */
    @Nullable
    public String serverId;

    /**
     * Fingerprint of the server this file is valid for
     */
    @Nullable
    public String fingerprint;

    /**
     * List of granted entitlements
     */
    @Nullable
    public List<EntitlementEntry> entitlements;

    /**
     * Signature covering the canonical payload
     */
    @Nullable
    public String signature;

    /**
     * Check if the file has all required fields.
     */
    public boolean hasRequiredFields() {
        // Empty strings count as missing. An empty entitlements list is accepted; only null is
        // rejected.
        return serverId != null && !serverId.isEmpty()
                && fingerprint != null && !fingerprint.isEmpty()
                && signature != null && !signature.isEmpty()
                && entitlements != null;
    }

    /**
     * Get the entitlements list, or empty list if null.
     */
    @Nonnull
    public List<EntitlementEntry> getEntitlementsSafe() {
        // Returns the held list itself when present, not a copy.
        return entitlements != null ? entitlements : Collections.emptyList();
    }

    /**
     * Build the canonical payload string for signature verification.
     * Format: {serverId}|{fingerprint}|{TYPE}:{EXPIRES}|...
     * <p>
     * The period is NOT included in the signature.
     * Entitlement components are sorted alphabetically for deterministic ordering.
     */
    @Nonnull
    public String buildCanonicalPayload() {
        StringBuilder sb = new StringBuilder();
        // Null fields become empty text so a payload can still be built, but such a file already
        // fails hasRequiredFields.
        sb.append(serverId != null ? serverId : "");
        sb.append("|");
        sb.append(fingerprint != null ? fingerprint : "");

        // Collect formatted entitlement strings for sorting
        List<String> components = new ArrayList<>();
        // Entries with an unknown type or null expiry are skipped, so they add nothing to the
        // signed payload.
        for (EntitlementEntry entry : getEntitlementsSafe()) {
            String component = entry.toPayloadComponent();
            if (component != null) {
                components.add(component);
            }
        }

        // Sort alphabetically for deterministic ordering (must match the signer)
        Collections.sort(components);

        // Each component gets a leading separator. For example, serverId S, fingerprint F and
        // entries B:x and A:y give "S|F|A:y|B:x", sorted in case-sensitive String order.
        for (String component : components) {
            sb.append("|").append(component);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return "EntitlementsFile{" +
                "serverId=" + serverId +
                ", fingerprint=" + fingerprint +
                ", entitlements=" + (entitlements != null ? entitlements.size() : 0) + " entries" +
                "}";
    }
}
