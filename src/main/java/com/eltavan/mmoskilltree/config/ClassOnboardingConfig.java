package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * ClassOnboardingConfig - whether the class hub opens by itself on a player's first ready.
 * <p>
 * Schema:
 *
 * <pre>{@code
 * {
 *   "schemaVersion": 1,
 *   "autoOpenOnFirstReady": true
 * }
 * }</pre>
 * <p>
 * An absent file is written with the default (open); an absent key means open.
 */
public class ClassOnboardingConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static ClassOnboardingConfig instance;
    private Path configPath;

    public static final int SCHEMA_VERSION = 1;

    /**
     * load() sets this back to true before reading, so a missing key or a failed read leaves the
     * hub opening.
     */
    private volatile boolean autoOpenOnFirstReady = true;

    private ClassOnboardingConfig() {
    }

    public static ClassOnboardingConfig getInstance() {
        if (instance == null) {
            instance = new ClassOnboardingConfig();
        }
        return instance;
    }

    public void setConfigPath(Path path) {
        this.configPath = path;
    }

    public void load() {
        // Reset first, so a reload after the key is removed returns to open instead of keeping the
        // last loaded value.
        autoOpenOnFirstReady = true;
        if (configPath == null) {
            SafeLog.warn("ClassOnboardingConfig path not set, using defaults");
            return;
        }
        File configFile = configPath.toFile();
        if (!configFile.exists()) {
            // A missing file is written with the default true set above.
            save();
            return;
        }
        try (Reader reader = new FileReader(configFile)) {
            ConfigData data = GSON.fromJson(reader, ConfigData.class);
            // Gson gives null for an empty file, and the key may be absent. Either way the default
            // stays. schemaVersion is read but not checked.
            if (data != null && data.autoOpenOnFirstReady != null) {
                autoOpenOnFirstReady = data.autoOpenOnFirstReady;
            }
        } catch (Exception e) {
            // A read or parse failure is only logged, and the value stays true.
            SafeLog.severe("Failed to load ClassOnboardingConfig: " + e.getMessage());
        }
    }

    public void save() {
        if (configPath == null) {
            return;
        }
        try {
            Files.createDirectories(configPath.getParent());
            ConfigData data = new ConfigData();
            data.schemaVersion = SCHEMA_VERSION;
            data.autoOpenOnFirstReady = autoOpenOnFirstReady;
            // The whole file is rewritten with just the two known keys, so any other keys added by
            // hand are lost.
            try (Writer writer = new FileWriter(configPath.toFile())) {
                GSON.toJson(data, writer);
            }
        } catch (JsonIOException | IOException e) {
            SafeLog.severe("Failed to save ClassOnboardingConfig: " + e.getMessage());
        }
    }

    /**
     * Whether a player with no class who has not yet seen the class welcome gets the class hub
     * opened on their first ready.
     */
    public boolean shouldAutoOpenOnFirstReady() {
        return autoOpenOnFirstReady;
    }

    /**
     * Internal config file structure (Gson-serialized).
     */
    private static class ConfigData {
        Integer schemaVersion;
        Boolean autoOpenOnFirstReady;
    }
}
