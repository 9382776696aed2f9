package com.eltavan.mmoskilltree.license;

/**
 * Every constant except OK is a failure. The message is what getStatusMessage prints ahead of any
 * error detail.
 */
public enum EntitlementStatus {
    /**
     * Entitlements verified successfully.
     */
    OK("Entitlements verified"),

    /**
     * Entitlements file not found.
     */
    MISSING_FILE("Entitlements file not found"),

    /**
     * Entitlements file is invalid JSON.
     */
    INVALID_JSON("Entitlements file is invalid JSON"),

    /**
     * Missing required fields.
     */
    MISSING_FIELDS("Entitlements file missing required fields"),

    /**
     * Fingerprint mismatch.
     */
    FINGERPRINT_MISMATCH("Entitlements file not valid for this server"),

    /**
     * Signature verification failed.
     */
    BAD_SIGNATURE("Entitlements signature is invalid"),

    /**
     * Cryptographic error during verification.
     */
    CRYPTO_ERROR("Cryptographic verification error");

    private final String message;

    EntitlementStatus(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public boolean isOk() {
        return this == OK;
    }
}
