/*
 * Derives a 16-character upper-case hex fingerprint for this server from a machine secret.
 * computeFingerprint reads the secret from mods/mmoskilltree/.machine-secret, or writes a new
 * random UUID there, then hashes it with SHA-256 and caches the result. If the file cannot be
 * accessed, a value built from system properties is used instead and is not saved. invalidateCache
 * makes the next call read the secret again.
 */
package com.eltavan.mmoskilltree.license;

import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.UUID;

import javax.annotation.Nonnull;

public class FingerprintService {

    private static final Path MACHINE_SECRET_PATH = Paths.get("mods", "mmoskilltree", ".machine-secret");
    private static final int FINGERPRINT_LENGTH = 16;

    private static FingerprintService instance;

    /**
     * Null until the first computeFingerprint call, and again after invalidateCache.
     */
    private String cachedFingerprint;

    private FingerprintService() {
        this.cachedFingerprint = null;
    }

    @Nonnull
    public static synchronized FingerprintService getInstance() {
        if (instance == null) {
            instance = new FingerprintService();
        }
        return instance;
    }

    @Nonnull
    public String computeFingerprint() {
        if (cachedFingerprint != null) {
            return cachedFingerprint;
        }
        String secret = getOrCreateMachineSecret();
        cachedFingerprint = hashToFingerprint(secret);
        return cachedFingerprint;
    }

    @Nonnull
    private String getOrCreateMachineSecret() {
        try {
            Path parent = MACHINE_SECRET_PATH.getParent();
            // Creates the folder first so the later write of a new secret has somewhere to go.
            if (parent != null && !Files.exists(parent)) {
                Files.createDirectories(parent);
            }

            if (Files.exists(MACHINE_SECRET_PATH)) {
                // Trimming keeps a trailing newline from changing the hash; a blank file falls
                // through and is overwritten with a new secret.
                String secret = Files.readString(MACHINE_SECRET_PATH, StandardCharsets.UTF_8).trim();
                if (!secret.isEmpty()) {
                    return secret;
                }
            }

            // Saving the random UUID keeps the fingerprint stable across restarts.
            String newSecret = UUID.randomUUID().toString();
            Files.writeString(MACHINE_SECRET_PATH, newSecret, StandardCharsets.UTF_8);
            SafeLog.info("Generated new machine secret for fingerprinting");
            return newSecret;

        } catch (IOException e) {
            // Any IOException from creating the folder, reading or writing gives the fallback, so
            // the fingerprint then depends on system properties until the file can be used.
            SafeLog.warn("Failed to access machine secret file, using fallback: " + e.getMessage());
            return generateFallbackSecret();
        }
    }

    @Nonnull
    private String generateFallbackSecret() {
        String systemInfo = System.getProperty("user.name", "") +
                            System.getProperty("user.home", "") +
                            System.getProperty("os.name", "") +
                            System.getProperty("os.arch", "");
        // Missing properties count as empty strings, so the same user, home, OS and architecture
        // give the same value on every run.
        return "fallback-" + systemInfo.hashCode();
    }

    @Nonnull
    private String hashToFingerprint(@Nonnull String secret) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(secret.getBytes(StandardCharsets.UTF_8));

            // Each byte adds two hex digits (0x0A gives "0A"), so the loop stops after 8 bytes,
            // once the length reaches 16; the substring keeps exactly 16.
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format(Locale.ROOT, "%02X", b));
                if (hex.length() >= FINGERPRINT_LENGTH) {
                    break;
                }
            }

            return hex.substring(0, FINGERPRINT_LENGTH);

        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice.
            throw new IllegalStateException("SHA-256 not available", e);
        }
    }

    public boolean matches(@Nonnull String fingerprint) {
        return computeFingerprint().equalsIgnoreCase(fingerprint);
    }

    /**
     * The next computeFingerprint call reads or creates the secret file again.
     */
    public void invalidateCache() {
        this.cachedFingerprint = null;
    }

    @Nonnull
    public static Path getMachineSecretPath() {
        return MACHINE_SECRET_PATH;
    }
}
