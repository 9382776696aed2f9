/*
 * Checks that LicenseVerifier refuses a decodable but unsigned signature and one that is not
 * Base64.
 */
package com.eltavan.mmoskilltree.license;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Base64;

import org.junit.jupiter.api.Test;

class LicenseVerifierTest {

    @Test
    void unsignedOrMalformedPayloadIsRefused() {
        LicenseVerifier verifier = new LicenseVerifier();
        String forged = Base64.getEncoder().encodeToString(new byte[64]);
        assertFalse(verifier.verify("PERMISSION_BOOSTS:0", forged));
        // Input that is not Base64 gives false instead of throwing.
        assertFalse(verifier.verify("PERMISSION_BOOSTS:0", "not base64!"));
        // verifyWithDetail reports the same refusal through isValid().
        assertFalse(verifier.verifyWithDetail("WHITE_LABEL:0", forged).isValid());
    }
}
