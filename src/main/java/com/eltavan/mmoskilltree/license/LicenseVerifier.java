/*
 * Checks Ed25519 signatures over UTF-8 payloads against a public key given as Base64 X.509 key
 * bytes, by default the bundled one. The key is parsed once in the constructor, and a bad key
 * throws IllegalStateException there instead of at verify time. verify only answers yes or no;
 * verifyWithDetail also returns a message whose prefix tells which kind of failure happened.
 */
package com.eltavan.mmoskilltree.license;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.annotation.Nonnull;

public class LicenseVerifier {

    /**
     * Bundled Ed25519 public key as Base64.
     */
    private static final String PUBLIC_KEY_BASE64 = "MCowBQYDK2VwAyEAXot0YcWUKadnSudqVfhd+ByO+gjH1hFhPvppSnvJQDY=";

    /**
     * Shared by every call, while each call builds its own Signature, so calls keep no state
     * between them.
     */
    private final PublicKey publicKey;

    public LicenseVerifier() {
        this(PUBLIC_KEY_BASE64);
    }

    public LicenseVerifier(@Nonnull String publicKeyBase64) {
        try {
            byte[] keyBytes = Base64.getDecoder().decode(publicKeyBase64);
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("Ed25519");
            this.publicKey = keyFactory.generatePublic(keySpec);
        } catch (Exception e) {
            throw new IllegalStateException("Failed to load Ed25519 public key: " + e.getMessage(), e);
        }
    }

    /**
     * Any exception, including invalid Base64, gives false, so a caller cannot tell a mismatch
     * from an error.
     */
    public boolean verify(@Nonnull String payload, @Nonnull String signatureBase64) {
        try {
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(publicKey);
            sig.update(payloadBytes);
            return sig.verify(signatureBytes);

        } catch (Exception e) {
            return false;
        }
    }

    @Nonnull
    public VerifyResult verifyWithDetail(@Nonnull String payload, @Nonnull String signatureBase64) {
        try {
            byte[] signatureBytes = Base64.getDecoder().decode(signatureBase64);
            byte[] payloadBytes = payload.getBytes(StandardCharsets.UTF_8);

            Signature sig = Signature.getInstance("Ed25519");
            sig.initVerify(publicKey);
            sig.update(payloadBytes);

            if (sig.verify(signatureBytes)) {
                return VerifyResult.success();
            } else {
                return VerifyResult.failure("Signature does not match payload");
            }
        } catch (IllegalArgumentException e) {
            // The Base64 decoder throws IllegalArgumentException on bad input; this catch comes
            // before the general one so that case gets its own message.
            return VerifyResult.failure("Invalid Base64 signature: " + e.getMessage());
        } catch (Exception e) {
            // EntitlementsService looks for this prefix to report CRYPTO_ERROR instead of
            // BAD_SIGNATURE.
            return VerifyResult.failure("Crypto error: " + e.getMessage());
        }
    }

    /**
     * errorDetail is null only for a success.
     */
    public static class VerifyResult {
        private final boolean valid;
        private final String errorDetail;

        private VerifyResult(boolean valid, String errorDetail) {
            this.valid = valid;
            this.errorDetail = errorDetail;
        }

        public static VerifyResult success() {
            return new VerifyResult(true, null);
        }

        public static VerifyResult failure(String errorDetail) {
            return new VerifyResult(false, errorDetail);
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorDetail() {
            return errorDetail;
        }
    }
}
