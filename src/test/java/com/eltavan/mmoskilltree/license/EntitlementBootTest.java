/*
 * Checks that a forged entitlements file is refused when the server boots and that premium
 * features stay locked. One session is played with two seeded files, the machine secret and the
 * forged entitlements file. The test then reads the boot log and the output of a few commands and
 * clicks. Both tests share that one session, so its command list must hold every step they read
 * back.
 */
package com.eltavan.mmoskilltree.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.eltavan.mmoskilltree.ServerSession;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A forged entitlements.json (this server's fingerprint, every premium type, a signature
 * nobody signed) is refused at boot and the server stays on the free tier. The no-file case is
 * covered by PagesTest (premium admin pages locked).
 */
class EntitlementBootTest {

    /**
     * Shared by both tests. It is filled once in play() before any test runs.
     */
    private static ServerSession s;

    @BeforeAll
    static void play() throws Exception {
        // This text is written to .machine-secret, and the fingerprint below is computed from it.
        String secret = "entitlement-boot-test";
        // The 32-byte SHA-256 digest becomes 64 upper-case hex characters, and substring(0, 16)
        // keeps the first 16 of them, which is the first 8 bytes. The file therefore carries this
        // server's fingerprint, so the signature check is what refuses it.
        String fingerprint = HexFormat.of().withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)))
                .substring(0, 16);
        // This is a 64-byte value encoded as Base64, so it decodes cleanly and reaches the
        // signature check instead of failing at parsing.
        String forgedSignature = Base64.getEncoder().encodeToString(new byte[64]);
        // Each of the three premium types is listed as LIFETIME with a far-off expiry. The only
        // check the file can fail is the signature.
        String entitlements = "{\"serverId\": \"FORGED-1\", \"fingerprint\": \"" + fingerprint
                + "\", \"entitlements\": ["
                + "{\"type\": \"PERMISSION_BOOSTS\", \"period\": \"LIFETIME\", \"expires\": \"2099-12-31\"},"
                + "{\"type\": \"WHITE_LABEL\", \"period\": \"LIFETIME\", \"expires\": \"2099-12-31\"},"
                + "{\"type\": \"CONFIG_PRESETS\", \"period\": \"LIFETIME\", \"expires\": \"2099-12-31\"}],"
                + " \"signature\": \"" + forgedSignature + "\"}";
        // The map keys are server-relative paths, written before boot. The commands run in order,
        // and the white-label click follows /mmoadmin so that the admin page's button exists.
        s = ServerSession.play("Steve",
                Map.of("mods/mmoskilltree/.machine-secret", secret, "mods/mmoskilltree/entitlements.json", entitlements),
                "/mmofingerprint", "/mmotheme list", "/mmoadmin", "click #EditWhiteLabelBtn");
    }

    @Test
    void forgedEntitlementsFailTheSignatureCheckAtBoot() {
        // An exit code of 0 means a refused entitlements file does not stop the server.
        assertEquals(0, s.exitCode());
        assertTrue(s.boot().contains("Entitlements: Entitlements signature is invalid"), "boot");
        // The success line must be absent, so the file's entitlements are not applied alongside
        // the error.
        assertFalse(s.boot().contains("Entitlements verified for server"), "boot");
        // /mmofingerprint repeats the same refusal reason after boot.
        assertTrue(s.after("/mmofingerprint").contains("Entitlements signature is invalid"), s.after("/mmofingerprint"));
    }

    @Test
    void premiumFeaturesStayLockedWithForgedEntitlements() {
        // The theme list marks premium themes as Locked.
        assertTrue(s.after("/mmotheme list").contains("Locked"), s.after("/mmotheme list"));
        String whiteLabel = s.after("click #EditWhiteLabelBtn");
        // The click reaches the editWhiteLabel handler, but no WhiteLabelConfigPage opens. This is
        // the same locked result PagesTest expects with no file at all.
        assertTrue(whiteLabel.contains("editWhiteLabel") && !whiteLabel.contains("WhiteLabelConfigPage"), whiteLabel);
    }
}
