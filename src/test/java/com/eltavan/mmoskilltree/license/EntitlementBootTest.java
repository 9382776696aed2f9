package com.eltavan.mmoskilltree.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.server.host.StandInServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Job 86: a forged entitlements.json (this server's fingerprint, every premium type, a signature
 * nobody signed) is refused at boot and the server stays on the free tier. The no-file case is
 * covered by PagesTest (premium admin pages locked).
 */
class EntitlementBootTest {

    private static String out;
    private static int code;

    @BeforeAll
    static void play() throws Exception {
        for (String dir : new String[] {"mods", "universe"}) {
            Path p = Paths.get(dir);
            if (!Files.exists(p)) continue;
            try (Stream<Path> walk = Files.walk(p)) {
                for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) Files.delete(f);
            }
        }
        Path dir = Files.createDirectories(Paths.get("mods", "mmoskilltree"));
        String secret = "entitlement-boot-test";
        Files.writeString(dir.resolve(".machine-secret"), secret);
        String fingerprint = HexFormat.of().withUpperCase()
                .formatHex(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)))
                .substring(0, 16);
        String forgedSignature = Base64.getEncoder().encodeToString(new byte[64]);
        Files.writeString(dir.resolve("entitlements.json"), "{\"serverId\": \"FORGED-1\", \"fingerprint\": \"" + fingerprint
                + "\", \"entitlements\": ["
                + "{\"type\": \"PERMISSION_BOOSTS\", \"period\": \"LIFETIME\", \"expires\": \"2099-12-31\"},"
                + "{\"type\": \"WHITE_LABEL\", \"period\": \"LIFETIME\", \"expires\": \"2099-12-31\"},"
                + "{\"type\": \"CONFIG_PRESETS\", \"period\": \"LIFETIME\", \"expires\": \"2099-12-31\"}],"
                + " \"signature\": \"" + forgedSignature + "\"}");

        String input = String.join("\n", "/mmofingerprint", "/mmotheme list", "/mmoadmin", "click #EditWhiteLabelBtn",
                "stop") + "\n";
        InputStream oldIn = System.in;
        PrintStream oldOut = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try (PrintStream ps = new PrintStream(buf, true, StandardCharsets.UTF_8)) {
            System.setIn(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
            System.setOut(ps);
            code = StandInServer.run("Steve", false, null);
        } finally {
            System.setIn(oldIn);
            System.setOut(oldOut);
        }
        out = buf.toString(StandardCharsets.UTF_8);
        oldOut.print(out);
    }

    /** What was printed after an input line, up to the next one. */
    private static String after(String line) {
        int at = out.indexOf("> " + line + "\n");
        assertTrue(at >= 0, "line not played: " + line);
        int from = at + line.length() + 3;
        int next = out.indexOf("\n> ", from);
        return next < 0 ? out.substring(from) : out.substring(from, next + 1);
    }

    @Test
    void forgedEntitlementsFailTheSignatureCheckAtBoot() {
        assertEquals(0, code);
        assertTrue(out.contains("Entitlements: Entitlements signature is invalid"), "boot");
        assertFalse(out.contains("Entitlements verified for server"), "boot");
        assertTrue(after("/mmofingerprint").contains("Entitlements signature is invalid"), after("/mmofingerprint"));
    }

    @Test
    void premiumFeaturesStayLockedWithForgedEntitlements() {
        assertTrue(after("/mmotheme list").contains("Locked"), after("/mmotheme list"));
        String whiteLabel = after("click #EditWhiteLabelBtn");
        assertTrue(whiteLabel.contains("editWhiteLabel") && !whiteLabel.contains("WhiteLabelConfigPage"), whiteLabel);
    }
}
