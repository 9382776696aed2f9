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
 * Shared load/save/reload scaffold for the plugin's override-layered JSON config singletons.
 *
 * <p>All of them follow the same pattern: defaults are loaded first, the persisted
 * {@code override} file is (re)read on top of them, and a human-readable pack-default
 * reference file is rewritten beside it so server owners can discover the tunable knobs.
 * Each concrete config supplies only its data model and JSON (de)serialization; this class
 * owns the surrounding lifecycle so that the version/log/error-handling glue lives in
 * exactly one place.
 *
 * <h3>What stays per-config</h3>
 * <ul>
 *   <li>The data/override POJO and its JSON mapping ({@link #readOverrides(Reader)},
 *       {@link #writeConfigData(Writer)}).</li>
 *   <li>The override count for the load log ({@link #getOverrideCount()}).</li>
 *   <li>The reference-file writer ({@link #writeReferenceData(Writer)}) and filename.</li>
 *   <li>Quirks: schema-version gating is opt-out ({@link #supportsSchemaCheck()}), the
 *       reference file is opt-out ({@link #supportsReferenceFile()}), and a config may run extra
 *       work at the start of {@link #reloadDefaults()} ({@link #onReloadDefaults()}) before it is
 *       re-loaded and persisted.</li>
 * </ul>
 */
public abstract class AbstractOverrideConfig {

    /**
     * One shared pretty-printing instance for all configs, so saved files are indented.
     */
    protected static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    protected Path configPath;

    // --- Subclass hooks (data model + serialization) ---

    /** Human-readable name used in log lines, e.g. {@code "XPFormula"}. */
    protected abstract String configName();

    /** Current schema version used by the {@link ConfigVersionUtil} version gate. */
    protected abstract int schemaVersion();

    /** Reset every tunable to its built-in default (called before overrides are applied). */
    protected abstract void loadDefaults();

    /** Clear every mutable collection ahead of re-loading (replace, never merge-in-place). */
    protected abstract void clearAll();

    /** Parse the persisted override JSON and apply over the current (default) values. */
    protected abstract void readOverrides(Reader reader) throws Exception;

    /** Number of override entries applied this load (for the load log line). */
    protected abstract int getOverrideCount();

    /**
     * Write the persisted override file from the current tunables; only off-default values
     * need be written.
     */
    protected abstract void writeConfigData(Writer writer) throws IOException;

    /**
     * Whether this config participates in the schema version gate (default {@code true}).
     * Configs that were never versioned return {@code false} to skip the migration notice.
     */
    protected boolean supportsSchemaCheck() {
        return true;
    }

    /**
     * Whether this config writes a pack-default reference file beside the override file
     * (default {@code true}). Override-only surfaces opt out ({@link AbilityOverridesConfig}):
     * the file is a patch container whose value as a "defaults" twin is misleading.
     */
    protected boolean supportsReferenceFile() {
        return true;
    }

    /** Reference file name, e.g. {@code "defaults.json"}. */
    protected String referenceFileName() {
        return "defaults.json";
    }

    /** Write the pack-default reference file. Subclasses create and serialize their reference POJO. */
    protected void writeReferenceData(Writer writer) throws IOException {
        // Default no-op: a config that opts out of writeDefaultsReference() never calls this.
    }

    /** Extra reset work run at the start of {@link #reloadDefaults()} (e.g. clearing scope). */
    protected void onReloadDefaults() {
        // Default no-op.
    }

    /** Hook run at the end of every load. Default no-op. */
    protected void applyPackLayer() {
    }

    // --- Shared lifecycle ---

    /** Sets the override-file path. */
    public void setConfigPath(Path path) {
        this.configPath = path;
    }

    /**
     * Load the override file and re-read it over defaults. Runs the schema version gate first
     * for subclasses that opt in. A missing file falls back to defaults (no overrides).
     */
    public void load() {
        load(true);
    }

    /**
     * Load with the schema version gate optionally skipped.
     */
    public void load(boolean checkVersion) {
        // Clearing before defaults makes each load a full replace; subclasses relying on merge
        // would lose earlier state here.
        clearAll();
        loadDefaults();

        if (configPath == null) {
            SafeLog.warn(configName() + " config path not set, using defaults only");
            applyPackLayer();
            return;
        }

        File configFile = configPath.toFile();
        if (!configFile.exists()) {
            SafeLog.info(configName() + " config file not found, using defaults (no overrides)");
            // A missing file is created from the current defaults, so the next start finds a file
            // to read.
            writeDefaultsReference();
            save();
            applyPackLayer();
            return;
        }

        if (checkVersion && supportsSchemaCheck()) {
            String fileContent = ConfigVersionUtil.readFileContent(configPath);
            int storedVersion = ConfigVersionUtil.extractSchemaVersion(fileContent);
            // Only logs; no data is rewritten, and a stored version of 0 or one newer than the
            // current is passed silently.
            if (storedVersion > 0 && storedVersion < schemaVersion()) {
                SafeLog.info(configName() + " schema version " + storedVersion + " -> "
                        + schemaVersion() + ", migrating (overrides preserved)");
            }
        }

        // A parse failure is logged and the config keeps whatever readOverrides had applied before
        // failing, on top of defaults.
        try (Reader reader = new FileReader(configFile)) {
            readOverrides(reader);
            SafeLog.info(configName() + " config loaded: defaults + "
                    + getOverrideCount() + " override(s)");
        } catch (Exception e) {
            SafeLog.severe("Failed to load " + configName() + " config: " + e.getMessage());
        }

        writeDefaultsReference();
        // The pack layer runs on every path out of load, including missing path and missing file.
        applyPackLayer();
    }

    /** Persist the override file (off-default values only). */
    public void save() {
        if (configPath == null) {
            SafeLog.warn(configName() + " config path not set, cannot save");
            return;
        }
        try {
            // Creates parent folders first so the first save on a fresh server does not fail.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = new FileWriter(configPath.toFile())) {
                // The writer opens the file truncated, so a failure mid-write can leave a partial
                // file.
                writeConfigData(writer);
            }
        } catch (JsonIOException | java.io.IOException e) {
            SafeLog.severe("Failed to save " + configName() + " config: " + e.getMessage());
        }
    }

    /** Regenerate the pack-default reference file beside the override file, if supported. */
    protected void writeDefaultsReference() {
        if (configPath == null || !supportsReferenceFile()) {
            return;
        }
        // The reference file is written next to the override file, never over it.
        ReferenceFiles.write(ReferenceFiles.dirBeside(configPath), referenceFileName(), this::writeReferenceData);
    }

    /** Reset all tunable values to defaults, wipe overrides, and rewrite both files. */
    public void reloadDefaults() {
        clearAll();
        // The subclass hook runs after clearing but before defaults are restored, so it sees
        // emptied collections.
        onReloadDefaults();
        loadDefaults();
        // Saving defaults replaces the override file, discarding all stored overrides.
        save();
        writeDefaultsReference();
        SafeLog.info(configName() + " config reset to defaults (all overrides cleared)");
    }
}
