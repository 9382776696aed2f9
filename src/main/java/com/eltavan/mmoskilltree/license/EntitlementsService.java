/*
 * Loads the server's entitlements from mods/mmoskilltree/entitlements.json and checks them in a
 * fixed order: file present, JSON parses, required fields set, fingerprint matches this server,
 * Ed25519 signature matches the canonical payload. The first check that fails returns a failed
 * result with its own status, so later steps only ever see data that passed every earlier check. A
 * process-wide singleton keeps the first result, and load keeps returning it until reload clears
 * it. A verified file becomes per-type expiry and period maps.
 */
package com.eltavan.mmoskilltree.license;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntitlementsService {

    private static final Gson GSON = new GsonBuilder().create();
    private static final Path ENTITLEMENTS_PATH = Paths.get("mods", "mmoskilltree", "entitlements.json");

    private static EntitlementsService instance;

    private final LicenseVerifier verifier;
    /**
     * Volatile so a result stored by one thread is seen by others; null means nothing has been
     * loaded yet, or reload has just cleared it.
     */
    private volatile EntitlementResult cachedResult;

    private EntitlementsService() {
        this.verifier = new LicenseVerifier();
        this.cachedResult = null;
    }

    @Nonnull
    public static synchronized EntitlementsService getInstance() {
        if (instance == null) {
            instance = new EntitlementsService();
        }
        return instance;
    }

    @Nonnull
    public EntitlementResult load() {
        if (cachedResult != null) {
            return cachedResult;
        }
        cachedResult = doLoad();
        return cachedResult;
    }

    @Nonnull
    public EntitlementResult reload() {
        // Clearing the cache first makes load fall through to doLoad, so the file is read and
        // verified again.
        cachedResult = null;
        return load();
    }

    /**
     * Never triggers a load, so it returns null until load or reload has run.
     */
    @Nullable
    public EntitlementResult getCachedResult() {
        return cachedResult;
    }

    @Nonnull
    private EntitlementResult doLoad() {
        if (!Files.exists(ENTITLEMENTS_PATH)) {
            SafeLog.info("Entitlements file not found at: " + ENTITLEMENTS_PATH);
            return EntitlementResult.missingFile();
        }

        EntitlementsFile data;
        // The reader is closed by try-with-resources; syntax errors and other read errors get
        // different log messages but both report INVALID_JSON.
        try (Reader reader = Files.newBufferedReader(ENTITLEMENTS_PATH)) {
            data = GSON.fromJson(reader, EntitlementsFile.class);
        } catch (JsonSyntaxException e) {
            SafeLog.warn("Failed to parse entitlements file: " + e.getMessage());
            return EntitlementResult.failed(EntitlementStatus.INVALID_JSON, e.getMessage());
        } catch (Exception e) {
            SafeLog.warn("Failed to read entitlements file: " + e.getMessage());
            return EntitlementResult.failed(EntitlementStatus.INVALID_JSON, e.getMessage());
        }

        // Gson yields null when the file holds no JSON value, for example an empty file, so that
        // case is reported as MISSING_FIELDS.
        if (data == null || !data.hasRequiredFields()) {
            SafeLog.warn("Entitlements file missing required fields");
            return EntitlementResult.failed(
                EntitlementStatus.MISSING_FIELDS,
                "Missing serverId, fingerprint, entitlements, or signature"
            );
        }

        String currentFingerprint = FingerprintService.getInstance().computeFingerprint();
        // The compare ignores case because FingerprintService produces upper-case hex and a
        // hand-edited file may use lower case; on mismatch the expected value goes into the
        // failure message.
        if (!currentFingerprint.equalsIgnoreCase(data.fingerprint)) {
            SafeLog.warn("Entitlements file not valid for this server (fingerprint mismatch)");
            return EntitlementResult.failed(
                EntitlementStatus.FINGERPRINT_MISMATCH,
                "Expected fingerprint: " + currentFingerprint
            );
        }

        String payload = data.buildCanonicalPayload();
        LicenseVerifier.VerifyResult verifyResult = verifier.verifyWithDetail(payload, data.signature);
        if (!verifyResult.isValid()) {
            SafeLog.warn("Entitlements signature verification failed: " + verifyResult.getErrorDetail());
            // LicenseVerifier.verifyWithDetail puts the "Crypto error" prefix on exceptions other
            // than bad Base64, so this separates provider or key trouble from a signature that is
            // malformed or does not match.
            if (verifyResult.getErrorDetail() != null && verifyResult.getErrorDetail().startsWith("Crypto error")) {
                return EntitlementResult.failed(EntitlementStatus.CRYPTO_ERROR, verifyResult.getErrorDetail());
            }
            return EntitlementResult.failed(EntitlementStatus.BAD_SIGNATURE, verifyResult.getErrorDetail());
        }

        Map<EntitlementType, LocalDate> expiries = new EnumMap<>(EntitlementType.class);
        Map<EntitlementType, EntitlementPeriod> periods = new EnumMap<>(EntitlementType.class);

        // Entries whose type or expiry date comes back null are dropped; because both maps are
        // keyed by type, a later entry of the same type overwrites an earlier one.
        for (EntitlementEntry entry : data.getEntitlementsSafe()) {
            EntitlementType type = entry.getTypeEnum();
            LocalDate expires = entry.getExpiresDate();

            if (type != null && expires != null) {
                expiries.put(type, expires);
                periods.put(type, entry.getPeriodEnum());
            }
        }

        // The count is the number of distinct types kept, which can be lower than the number of
        // entries in the file.
        SafeLog.info("Entitlements verified for server: " + data.serverId + " (" + expiries.size() + " entitlements)");
        return EntitlementResult.ok(data.serverId, expiries, periods);
    }
}
