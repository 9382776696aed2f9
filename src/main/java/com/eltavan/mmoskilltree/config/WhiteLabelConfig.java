/*
 * Keeps the server's white-label branding settings in memory and mirrors them to a JSON file, but
 * only while the WHITE_LABEL entitlement is active. A single lazily created instance is shared,
 * and setConfigPath must run before load for the custom path to take effect. load decides both the
 * data and the canSave flag. Each setter changes the in-memory data and then calls save, which
 * writes only when canSave is set.
 */
package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WhiteLabelConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DEFAULT_PATH = Paths.get("mods", "mmoskilltree", "white-label.json");

    private static WhiteLabelConfig instance;
    private Path configPath = DEFAULT_PATH;
    /**
     * Never null: every branch of load assigns a ConfigData, so the getters can dereference it
     * directly.
     */
    private ConfigData data = new ConfigData();
    /**
     * True only when data came from the file or the file is absent, so save() cannot overwrite
     * settings that were never read.
     */
    private boolean canSave = false;

    private WhiteLabelConfig() {}

    @Nonnull
    public static synchronized WhiteLabelConfig getInstance() {
        if (instance == null) {
            instance = new WhiteLabelConfig();
        }
        return instance;
    }

    public void setConfigPath(@Nonnull Path path) {
        this.configPath = path;
    }

    public void load() {
        // Without the entitlement the defaults are used and canSave is cleared, so later setters
        // change memory only and leave any existing file untouched.
        if (!EntitlementGate.isWhiteLabelEnabled()) {
            SafeLog.info("WhiteLabelConfig: WHITE_LABEL entitlement not active, skipping");
            canSave = false;
            data = new ConfigData();
            return;
        }

        // With no file on disk there is nothing to lose, so saving is allowed and the defaults are
        // written out at once.
        if (!Files.exists(configPath)) {
            SafeLog.info("WhiteLabelConfig: No config file found, creating default at " + configPath);
            canSave = true;
            data = new ConfigData();
            save();
            return;
        }
        try (Reader reader = Files.newBufferedReader(configPath)) {
            ConfigData loadedData = GSON.fromJson(reader, ConfigData.class);
            // Gson returns null for an empty file; the defaults replace it so the getters never
            // see a null data object.
            if (loadedData != null) {
                data = loadedData;
            } else {
                data = new ConfigData();
            }
            canSave = true;
            SafeLog.info("WhiteLabelConfig loaded: serverName=" + data.serverName);
        } catch (Exception e) {
            // A read or parse failure clears canSave, so a later save cannot overwrite the
            // unreadable file with defaults.
            SafeLog.warn("WhiteLabelConfig: Failed to load: " + e.getMessage());
            canSave = false;
            data = new ConfigData();
        }
    }

    public void save() {
        if (!canSave) {
            SafeLog.warn("WhiteLabelConfig: Not saving, config file was not loaded");
            return;
        }
        try {
            // Creates any missing parent folders before the write.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            SafeLog.warn("WhiteLabelConfig: Failed to save: " + e.getMessage());
        }
    }

    public void reload() {
        load();
    }

    public boolean isEnabled() {
        // Needs both the entitlement and the config flag; for example, entitled with enabled=false
        // in the file returns false.
        return EntitlementGate.isWhiteLabelEnabled() && data.enabled;
    }

    @Nullable
    public String getServerName() {
        return data.serverName;
    }

    public boolean hasServerName() {
        return data.serverName != null && !data.serverName.isEmpty();
    }

    public boolean shouldHideCredits() {
        return data.hidePluginCredits;
    }

    @Nullable
    public String getAccentColor() {
        return data.accentColor;
    }

    /**
     * The configured accent tint strength ({@code accentTintStrength}, default 0.6),
     * clamped to [0,1]; out-of-range config degrades to the nearest valid value.
     */
    public double getAccentTintStrength() {
        // Clamping happens on read, not on write: 1.4 returns 1.0 and -0.2 returns 0.0, while the
        // stored value keeps whatever setAccentTintStrength was given.
        double s = data.accentTintStrength;
        if (s < 0.0) return 0.0;
        return Math.min(s, 1.0);
    }

    /** Raw branding position: {@code "left"} or {@code "right"} (default {@code "right"}). */
    @Nonnull
    public String getBrandingPosition() {
        // Covers an explicit null in the JSON, which overrides the field initializer.
        return data.brandingPosition != null ? data.brandingPosition : "right";
    }

    /** True when the branding position is configured as {@code "left"}. */
    public boolean isBrandingLeft() {
        // The match ignores case, so "LEFT" also counts as left; any other value, such as
        // "center", counts as right.
        return "left".equalsIgnoreCase(getBrandingPosition());
    }

    @Nullable
    public String getServerDescription() {
        return data.serverDescription;
    }

    public boolean hasServerDescription() {
        return data.serverDescription != null && !data.serverDescription.isEmpty();
    }

    public void setEnabled(boolean enabled) {
        this.data.enabled = enabled;
        save();
    }

    public void setServerName(@Nullable String serverName) {
        // An empty string is stored as null, so hasServerName and the saved JSON agree that no
        // name is set; null stays null.
        this.data.serverName = (serverName != null && serverName.isEmpty()) ? null : serverName;
        save();
    }

    public void setServerDescription(@Nullable String serverDescription) {
        this.data.serverDescription = (serverDescription != null && serverDescription.isEmpty()) ? null : serverDescription;
        save();
    }

    public void setBrandingPosition(@Nonnull String position) {
        // The position is stored exactly as given; isBrandingLeft decides how it is read.
        this.data.brandingPosition = position;
        save();
    }

    public void setHidePluginCredits(boolean hide) {
        this.data.hidePluginCredits = hide;
        save();
    }

    public void setAccentColor(@Nullable String color) {
        this.data.accentColor = (color != null && color.isEmpty()) ? null : color;
        save();
    }

    public void setAccentTintStrength(double strength) {
        this.data.accentTintStrength = strength;
        save();
    }

    // An absent JSON key keeps the Java field initializer, so the default applies.
    private static class ConfigData {
        boolean enabled = true;
        String serverName = null;
        boolean hidePluginCredits = false;
        String accentColor = null;
        double accentTintStrength = 0.6;
        String brandingPosition = "right";
        String serverDescription = null;
    }
}
