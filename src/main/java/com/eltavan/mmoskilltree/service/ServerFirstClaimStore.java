package com.eltavan.mmoskilltree.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * In-memory store of cross-player server-first claims, persisted to a local
 * JSON file. A different storage can be plugged in via
 * {@link #setBackend(Backend)} without touching callers.
 * <p>
 * {@link #tryClaim} is a check-and-set under a lock.
 */
public class ServerFirstClaimStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static final String FILENAME = "server-first-claims.json";

    private static final ServerFirstClaimStore INSTANCE = new ServerFirstClaimStore();
    public static ServerFirstClaimStore getInstance() { return INSTANCE; }

    private Path storePath;

    /**
     * Keyed by achievement id, so there is at most one claimant per achievement. Writes go through
     * writeLock, while reads go straight to the map.
     */
    private final ConcurrentHashMap<String, Claim> claims = new ConcurrentHashMap<>();
    private final Object writeLock = new Object();

    /** Alternative storage — null means local JSON. */
    private volatile Backend backend;

    private ServerFirstClaimStore() {}

    public void setBackend(@Nullable Backend backend) { this.backend = backend; }

    public void setAchievementsDir(Path achievementsDir) {
        this.storePath = achievementsDir.resolve(FILENAME);
    }

    /**
     * Clears the map before reading, so a missing or unreadable file leaves no claims at all.
     * Stale entries never survive a reload.
     */
    public synchronized void load() {
        claims.clear();
        if (storePath == null || !Files.exists(storePath)) return;
        try (Reader r = new FileReader(storePath.toFile())) {
            JsonObject root = GSON.fromJson(r, JsonObject.class);
            if (root == null || !root.has("claims")) return;
            JsonArray arr = root.getAsJsonArray("claims");
            for (JsonElement el : arr) {
                JsonObject o = el.getAsJsonObject();
                // A missing achievementId or claimantUuid throws. That lands in the outer catch,
                // which stops the load and keeps only the entries read so far.
                String id = o.get("achievementId").getAsString();
                String uuidStr = o.get("claimantUuid").getAsString();
                // Optional fields default to an empty name and a time of 0.
                String username = o.has("claimantUsername") ? o.get("claimantUsername").getAsString() : "";
                long ts = o.has("unlockedAt") ? o.get("unlockedAt").getAsLong() : 0L;
                try {
                    // A bad UUID string skips only this entry. The rest still load.
                    claims.put(id, new Claim(id, UUID.fromString(uuidStr), username, ts));
                } catch (IllegalArgumentException ignored) {
                    // skip unparseable entry
                }
            }
            SafeLog.info("Loaded " + claims.size() + " server-first claims");
        } catch (Exception e) {
            SafeLog.warn("Failed to load server-first claims: " + e.getMessage());
        }
    }

    /**
     * Record {@code playerUuid} as the claimant of {@code achievementId}.
     * Succeeds if unclaimed (records the claim) OR already claimed by this same
     * player (idempotent re-unlock). Returns false only when another player
     * already holds it.
     */
    public boolean tryClaim(@Nonnull String achievementId, @Nonnull UUID playerUuid, @Nonnull String username) {
        Backend b = backend;
        // While a backend is set, the local map and file are bypassed completely.
        if (b != null) return b.tryClaim(achievementId, playerUuid, username);

        // The check and the put share one lock, so two players racing for the same id cannot both
        // get true.
        synchronized (writeLock) {
            Claim existing = claims.get(achievementId);
            if (existing != null) {
                // Returns true when the same player claims again. The original time and name are
                // kept, and nothing is saved.
                return existing.claimantUuid.equals(playerUuid);
            }
            claims.put(achievementId, new Claim(achievementId, playerUuid, username, System.currentTimeMillis()));
            // The whole file is rewritten on every new claim, while still holding the lock. This
            // keeps concurrent saves from interleaving.
            save();
            return true;
        }
    }

    /**
     * Release a server-first claim, so the next unlock attempt becomes a
     * genuine first claim. No-op if unclaimed.
     */
    public void clearClaim(@Nonnull String achievementId) {
        Backend b = backend;
        if (b != null) { b.clearClaim(achievementId); return; }

        synchronized (writeLock) {
            // Saves only when something was actually removed.
            if (claims.remove(achievementId) != null) save();
        }
    }

    @Nullable
    public Claim getClaim(@Nonnull String achievementId) {
        Backend b = backend;
        if (b != null) return b.getClaim(achievementId);
        return claims.get(achievementId);
    }

    /** Unmodifiable view of all claims. */
    public Map<String, Claim> getAllClaims() {
        Backend b = backend;
        if (b != null) return b.getAllClaims();
        // This is a read-only view over the live map, so it reflects later claims and is not a
        // snapshot.
        return Collections.unmodifiableMap(claims);
    }

    private void save() {
        // Before setAchievementsDir has been called, claims stay in memory only.
        if (storePath == null) return;
        try {
            Files.createDirectories(storePath.getParent());
        } catch (IOException ignored) {
            // write below reports any real failure
        }
        JsonObject root = new JsonObject();
        JsonArray arr = new JsonArray();
        for (Claim c : claims.values()) {
            JsonObject o = new JsonObject();
            o.addProperty("achievementId", c.achievementId);
            o.addProperty("claimantUuid", c.claimantUuid.toString());
            o.addProperty("claimantUsername", c.claimantUsername);
            o.addProperty("unlockedAt", c.unlockedAt);
            arr.add(o);
        }
        root.add("claims", arr);
        // Overwrites the file in place. A failure is only logged and the in-memory claim stays, so
        // memory and disk can then differ.
        try (Writer w = new FileWriter(storePath.toFile())) {
            GSON.toJson(root, w);
        } catch (IOException e) {
            SafeLog.warn("Failed to save server-first claims: " + e.getMessage());
        }
    }

    /** Immutable server-first claim record. */
    public static final class Claim {
        public final String achievementId;
        public final UUID claimantUuid;
        public final String claimantUsername;
        public final long unlockedAt;

        public Claim(String achievementId, UUID claimantUuid, String claimantUsername, long unlockedAt) {
            this.achievementId = achievementId;
            this.claimantUuid = claimantUuid;
            this.claimantUsername = claimantUsername;
            this.unlockedAt = unlockedAt;
        }
    }

    /**
     * Alternative claim storage. Registered via {@link #setBackend(Backend)};
     * all reads/writes route through it while set.
     */
    public interface Backend {
        boolean tryClaim(@Nonnull String achievementId, @Nonnull UUID playerUuid, @Nonnull String username);

        @Nullable
        Claim getClaim(@Nonnull String achievementId);

        @Nonnull
        Map<String, Claim> getAllClaims();

        /** Release a claim so the next unlock is a fresh first claim ({@link #clearClaim}). */
        void clearClaim(@Nonnull String achievementId);
    }
}
