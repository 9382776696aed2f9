/*
 * Holds per-adapter overrides for the integration adapters in a singleton: an optional enabled
 * flag and an optional priority, keyed by class name in a concurrent map. load clears the map,
 * then refills it from the file. If the file is missing it writes an empty one, and if no path was
 * set it touches no file. Each change saves the whole map immediately. Queries return true or the
 * caller's default wherever an entry or a field is absent.
 */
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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * IntegrationsConfig - Per-adapter enable/priority overrides for cross-mod integrations, keyed by adapter class name.
 * <p>
 * Schema:
 *
 * <pre>{@code
 * {
 *   "schemaVersion": 1,
 *   "overrides": {
 *     "com.example.FirstAdapter": { "enabled": false },
 *     "com.example.SecondAdapter": { "priority": 200 }
 *   }
 * }
 * }</pre>
 * <p>
 * Absent classes or keys fall back to annotation defaults.
 */
public class IntegrationsConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static IntegrationsConfig instance;
    /**
     * Stays null until setConfigPath is called. load and save then only log and touch no file.
     */
    private Path configPath;

    public static final int SCHEMA_VERSION = 1;

    /**
     * A concurrent map, so queries can run while overrides are replaced. save and getAllOverrides
     * copy it before use.
     */
    private final ConcurrentHashMap<String, OverrideEntry> overrides = new ConcurrentHashMap<>();

    private IntegrationsConfig() {
    }

    public static IntegrationsConfig getInstance() {
        if (instance == null) {
            instance = new IntegrationsConfig();
        }
        return instance;
    }

    public void setConfigPath(Path path) {
        this.configPath = path;
    }

    public void load() {
        // Cleared before any file is read, so a missing path, a missing file or a failed parse all
        // leave zero overrides.
        overrides.clear();
        if (configPath == null) {
            SafeLog.warn("IntegrationsConfig path not set, using annotation defaults for all adapters");
            return;
        }
        File configFile = configPath.toFile();
        if (!configFile.exists()) {
            SafeLog.info("Integrations config not found, generating empty config");
            // Writes a file holding the schema version and an empty overrides object.
            save();
            return;
        }
        try (Reader reader = new FileReader(configFile)) {
            ConfigData data = GSON.fromJson(reader, ConfigData.class);
            if (data != null && data.overrides != null) {
                overrides.putAll(data.overrides);
            }
            SafeLog.info("IntegrationsConfig loaded: " + overrides.size() + " override(s)");
        } catch (Exception e) {
            SafeLog.severe("Failed to load IntegrationsConfig: " + e.getMessage());
        }
    }

    public void save() {
        if (configPath == null) {
            SafeLog.warn("IntegrationsConfig path not set, cannot save");
            return;
        }
        try {
            Files.createDirectories(configPath.getParent());
            ConfigData data = new ConfigData();
            data.schemaVersion = SCHEMA_VERSION;
            // Saves from a snapshot copy, so serialisation does not iterate the live map.
            data.overrides = new ConcurrentHashMap<>(overrides);
            try (Writer writer = new FileWriter(configPath.toFile())) {
                GSON.toJson(data, writer);
            }
        } catch (JsonIOException | IOException e) {
            SafeLog.severe("Failed to save IntegrationsConfig: " + e.getMessage());
        }
    }

    /**
     * Whether the named adapter is enabled. Adapters without an enabled override default to true.
     */
    public boolean isEnabled(@Nonnull String adapterClassName) {
        OverrideEntry entry = overrides.get(adapterClassName);
        // An entry that sets only a priority still counts as enabled.
        if (entry != null && entry.enabled != null) {
            return entry.enabled;
        }
        return true;
    }

    /**
     * Returns the effective priority for an adapter (override wins over the annotation default).
     */
    public int getPriorityOverride(@Nonnull String adapterClassName, int annotationDefault) {
        OverrideEntry entry = overrides.get(adapterClassName);
        // The priority is boxed, so an override of 0 is honoured and is distinct from no override.
        if (entry != null && entry.priority != null) {
            return entry.priority;
        }
        return annotationDefault;
    }

    public void setOverride(@Nonnull String adapterClassName, Boolean enabled, Integer priority) {
        // Null arguments leave the existing field as it is, so this call cannot clear a field. A
        // call with both null still creates an empty entry and saves it.
        OverrideEntry entry = overrides.computeIfAbsent(adapterClassName, k -> new OverrideEntry());
        if (enabled != null) {
            entry.enabled = enabled;
        }
        if (priority != null) {
            entry.priority = priority;
        }
        save();
    }

    public void removeOverride(@Nonnull String adapterClassName) {
        // Drops both fields for the adapter. The file is rewritten even when no entry existed.
        overrides.remove(adapterClassName);
        save();
    }

    public Map<String, OverrideEntry> getAllOverrides() {
        // The returned map cannot be modified, but its values are the live OverrideEntry objects.
        return Map.copyOf(overrides);
    }

    /**
     * Internal config file structure (Gson-serialized).
     */
    private static class ConfigData {
        /**
         * Written on save and not read back on load.
         */
        Integer schemaVersion;
        Map<String, OverrideEntry> overrides;
    }

    /**
     * Per-adapter override entry. Null fields = use annotation defaults.
     */
    public static class OverrideEntry {
        /**
         * Boxed so that a missing JSON key stays null and the caller's default applies.
         */
        public Boolean enabled;
        public Integer priority;
    }
}
