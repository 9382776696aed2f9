/*
 * Holds one preset: its metadata plus the contents of several config files, each stored as a JSON
 * tree and keyed by the file's name stem. It is filled either by Gson, which uses the no-argument
 * constructor and so keeps the field defaults for any key the file lacks, or by the full
 * constructor. getConfigs and getConfigKeys hand back the stored map and its key view, so changes
 * made through them reach the preset.
 */
package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration preset data class.
 * Contains all config file contents keyed by their filename (without .json extension).
 */
public class ConfigPreset {

    // Schema version for the preset format itself
    public static final int CURRENT_VERSION = 1;

    // Preset metadata
    private int presetVersion = CURRENT_VERSION;
    private String name;
    private String description;
    private String author;
    private String pluginVersion;
    private String createdAt;

    /**
     * Keys are file stems, which hasConfig matches exactly. The default LinkedHashMap keeps the
     * order in which entries were added.
     */
    private Map<String, JsonElement> configs = new LinkedHashMap<>();

    public ConfigPreset() {
        // Required for Gson deserialization
    }

    public ConfigPreset(@Nonnull String name, @Nullable String description, @Nullable String author,
                       @Nonnull String pluginVersion, @Nonnull String createdAt,
                       @Nonnull Map<String, JsonElement> configs) {
        // Always stamped with the current format version here, whereas a Gson-read preset keeps
        // whatever version its file held.
        this.presetVersion = CURRENT_VERSION;
        this.name = name;
        this.description = description;
        this.author = author;
        this.pluginVersion = pluginVersion;
        this.createdAt = createdAt;
        // The caller's map is stored as is, not copied, so later changes to it show through this
        // preset.
        this.configs = configs;
    }

    public int getPresetVersion() {
        return presetVersion;
    }

    @Nonnull
    public String getName() {
        // A missing name, for example from a file without a "name" key, is reported as a fixed
        // label instead of null.
        return name != null ? name : "Unnamed Preset";
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Nullable
    public String getAuthor() {
        return author;
    }

    @Nullable
    public String getPluginVersion() {
        return pluginVersion;
    }

    @Nullable
    public String getCreatedAt() {
        return createdAt;
    }

    @Nonnull
    public Map<String, JsonElement> getConfigs() {
        return configs;
    }

    @Nonnull
    public Set<String> getConfigKeys() {
        return configs.keySet();
    }

    public int getConfigCount() {
        return configs.size();
    }

    public boolean hasConfig(@Nonnull String fileStem) {
        return configs.containsKey(fileStem);
    }
}
