/*
 * Chooses the player-data backend and holds its pool size, connection timeout, flush interval,
 * outage policy and schema auto-create flag, read from a JSON file into a single lazily created
 * instance. setConfigPath must run before load or save, or both return without touching the disk.
 * When the file is absent, load calls save so the current defaults are written out. Otherwise it
 * reads only the keys that are present and clamps the numbers to minimums. save writes every field
 * back, plus a schema version and an explanatory note, in the same lower-case spellings that the
 * parsers accept.
 */
package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.annotation.Nonnull;

/**
 * Player-data backend selector, loaded from {@code database.json}.
 * <p>
 * This file is NON-SENSITIVE: it selects {@code backend} and pool tuning only. Credentials are
 * never read from it.
 * <p>
 * A missing/unreadable file defaults to {@link Backend#ECS} (no DB).
 */
public final class DatabaseConfig {

    public static final int SCHEMA_VERSION = 1;

    /**
     * Matching ignores case and surrounding spaces, and "postgresql" and "mariadb" are accepted as
     * aliases. Null or any other text, such as "h2", selects ECS.
     */
    public enum Backend { ECS, POSTGRES, MYSQL;
        static Backend parse(String s) {
            if (s == null) return ECS;
            return switch (s.trim().toLowerCase(Locale.ROOT)) {
                case "postgres", "postgresql" -> POSTGRES;
                case "mysql", "mariadb" -> MYSQL;
                default -> ECS;
            };
        }
    }

    /**
     * Any value that starts with "fallback" once trimmed and lower-cased, such as "
     * Fallback_to_ecs", selects the fallback. Null, empty or any other text refuses logins.
     */
    public enum DbDownPolicy { REFUSE_LOGINS, FALLBACK_TO_ECS;
        static DbDownPolicy parse(String s) {
            return (s != null && s.trim().toLowerCase(Locale.ROOT).startsWith("fallback"))
                    ? FALLBACK_TO_ECS : REFUSE_LOGINS;
        }
    }

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    private static DatabaseConfig instance;

    private Path configPath;

    /**
     * These initial values remain whenever load finds no file or the file omits a key, and they
     * are what the first save writes.
     */
    private Backend backend = Backend.ECS;
    private int poolSize = 10;
    private int connectionTimeoutMs = 5000;
    private int flushIntervalMs = 30000;
    private DbDownPolicy dbDownPolicy = DbDownPolicy.REFUSE_LOGINS;
    private boolean schemaAutoCreate = true;

    private DatabaseConfig() {
    }

    public static DatabaseConfig getInstance() {
        if (instance == null) instance = new DatabaseConfig();
        return instance;
    }

    public void setConfigPath(@Nonnull Path path) {
        this.configPath = path;
    }

    @Nonnull
    public Backend getBackend() {
        return backend;
    }

    /**
     * True for POSTGRES and MYSQL.
     */
    public boolean isDbBackend() {
        return backend != Backend.ECS;
    }

    public int getPoolSize() {
        return poolSize;
    }

    public int getConnectionTimeoutMs() {
        return connectionTimeoutMs;
    }

    public int getFlushIntervalMs() {
        return flushIntervalMs;
    }

    @Nonnull
    public DbDownPolicy getDbDownPolicy() {
        return dbDownPolicy;
    }

    public boolean isSchemaAutoCreate() {
        return schemaAutoCreate;
    }

    /** Load from disk; writes a documented default file if absent. */
    public void load() {
        if (configPath == null) {
            SafeLog.warn("DatabaseConfig path not set, using defaults (ECS backend)");
            return;
        }
        if (!Files.exists(configPath)) {
            SafeLog.info("DatabaseConfig: no database.json, defaulting to ECS backend");
            // Write the defaults file so the available settings are discoverable.
            save();
            return;
        }
        // Fields are not reset before reading, so a key removed from the file between two loads
        // keeps the value from the earlier load.
        try (Reader reader = new FileReader(configPath.toFile())) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            if (root != null) {
                if (root.has("backend")) backend = Backend.parse(root.get("backend").getAsString());
                // The minimums are applied after parsing. For example, poolSize 0 becomes 1,
                // connectionTimeoutMs 100 becomes 250, and flushIntervalMs 500 becomes 1000.
                if (root.has("poolSize")) poolSize = Math.max(1, root.get("poolSize").getAsInt());
                if (root.has("connectionTimeoutMs"))
                    connectionTimeoutMs = Math.max(250, root.get("connectionTimeoutMs").getAsInt());
                if (root.has("flushIntervalMs"))
                    flushIntervalMs = Math.max(1000, root.get("flushIntervalMs").getAsInt());
                if (root.has("dbDownPolicy")) dbDownPolicy = DbDownPolicy.parse(root.get("dbDownPolicy").getAsString());
                if (root.has("schemaAutoCreate")) schemaAutoCreate = root.get("schemaAutoCreate").getAsBoolean();
            }
            SafeLog.info("DatabaseConfig loaded: backend=" + backend + ", poolSize=" + poolSize
                    + ", flushIntervalMs=" + flushIntervalMs + ", dbDownPolicy=" + dbDownPolicy);
        } catch (Exception e) {
            SafeLog.severe("Failed to load DatabaseConfig (using ECS backend): " + e.getMessage());
            // A malformed value, such as a text poolSize that makes getAsInt throw, ends up here.
            // Only the backend is forced back to ECS, and values already read from earlier keys
            // stay in effect.
            backend = Backend.ECS;
        }
    }

    /** Persist the current (non-secret) values. */
    public void save() {
        if (configPath == null) return;
        try {
            // Creating the parent directories first lets FileWriter open the file on a first run.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = new FileWriter(configPath.toFile())) {
                JsonObject root = new JsonObject();
                root.addProperty("_schemaVersion", SCHEMA_VERSION);
                root.addProperty("_comment",
                        "Player-data backend. backend: ecs (default, no DB) | postgres | mysql. "
                                + "CREDENTIALS ARE NOT STORED HERE: set MMOSKILLTREE_DB_URL, "
                                + "MMOSKILLTREE_DB_USER, MMOSKILLTREE_DB_PASSWORD env vars, or "
                                + "MMOSKILLTREE_DB_SECRET_FILE (a mode-600 properties file with "
                                + "url/user/password). The DB backend also needs HikariCP + the "
                                + "JDBC driver on the classpath. See player/db/CLAUDE.md.");
                // Lower-cased enum names read back through the parsers: "ecs", "postgres" and
                // "mysql" map to themselves, "fallback_to_ecs" starts with "fallback", and
                // "refuse_logins" falls through to REFUSE_LOGINS.
                root.addProperty("backend", backend.name().toLowerCase(Locale.ROOT));
                root.addProperty("poolSize", poolSize);
                root.addProperty("connectionTimeoutMs", connectionTimeoutMs);
                root.addProperty("flushIntervalMs", flushIntervalMs);
                root.addProperty("dbDownPolicy", dbDownPolicy.name().toLowerCase(Locale.ROOT));
                root.addProperty("schemaAutoCreate", schemaAutoCreate);
                GSON.toJson(root, writer);
            }
        } catch (IOException e) {
            SafeLog.severe("Failed to save DatabaseConfig: " + e.getMessage());
        }
    }
}
