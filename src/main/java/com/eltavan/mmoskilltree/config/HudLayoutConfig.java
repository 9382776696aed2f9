/*
 * Persists HUD layout overrides in three maps keyed by a caller-chosen string: positions, enabled
 * flags and durations in milliseconds. load replaces the in-memory data from the file, and a
 * missing or unreadable file leaves empty maps. Every setter stores its value and rewrites the
 * whole file at once. Every getter takes the caller's default and returns it when no override is
 * stored. PositionData converts between HudPosition and a string-based shape that tolerates hand
 * edits.
 */
package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * HUD Layout configuration - {@code mods/mmoskilltree/hud-layout.json} by default. Stores overrides for per-HUD
 * positions, per-feature enabled flags and display durations; callers supply the defaults.
 */
public final class HudLayoutConfig {

    /**
     * Pretty printing keeps the saved file readable for hand edits.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path DEFAULT_PATH = Paths.get("mods", "mmoskilltree", "hud-layout.json");

    /**
     * getInstance is synchronized, so concurrent first calls share one instance.
     */
    private static HudLayoutConfig instance;

    /**
     * A relative path, resolved against the working directory. setConfigPath has to run before
     * load or save for a different file to be used.
     */
    private Path configPath = DEFAULT_PATH;
    /**
     * Starts with empty maps, so the getters work even if load is never called.
     */
    private ConfigData data = new ConfigData();

    private HudLayoutConfig() {
    }

    @Nonnull
    public static synchronized HudLayoutConfig getInstance() {
        if (instance == null) {
            instance = new HudLayoutConfig();
        }
        return instance;
    }

    public void setConfigPath(@Nonnull Path path) {
        this.configPath = path;
    }

    public void load() {
        // A missing file resets to empty data and writes nothing. The file first appears when a
        // setter calls save.
        if (!Files.exists(configPath)) {
            data = new ConfigData();
            return;
        }
        try (Reader reader = Files.newBufferedReader(configPath)) {
            ConfigData loaded = GSON.fromJson(reader, ConfigData.class);
            // Gson returns null for an empty file, which is treated like a missing one.
            data = loaded != null ? loaded : new ConfigData();
            // Any of the three maps may arrive null from the file. Each is replaced so that later
            // get and put calls never hit null.
            if (data.positions == null) {
                data.positions = new LinkedHashMap<>();
            }
            if (data.enabled == null) {
                data.enabled = new LinkedHashMap<>();
            }
            if (data.durationMs == null) {
                data.durationMs = new LinkedHashMap<>();
            }
            SafeLog.info("HudLayoutConfig loaded: " + data.positions.size() + " HUD position override(s), "
                    + data.enabled.size() + " HUD enable override(s), " + data.durationMs.size()
                    + " HUD duration override(s)");
        } catch (Exception e) {
            // On failure all overrides are dropped for this run. The next setter's save then
            // overwrites the file with that reduced state.
            SafeLog.warn("HudLayoutConfig: failed to load, using defaults: " + e.getMessage());
            data = new ConfigData();
        }
    }

    public void save() {
        try {
            // Creates the parent folders first, so the first save on a fresh install succeeds.
            // Failures are only logged.
            Files.createDirectories(configPath.getParent());
            try (Writer writer = Files.newBufferedWriter(configPath)) {
                // Always serialises all three maps, so each setter rewrites every override.
                GSON.toJson(data, writer);
            }
        } catch (Exception e) {
            SafeLog.warn("HudLayoutConfig: failed to save: " + e.getMessage());
        }
    }

    // =========================================================================
    // Queries - positions
    // =========================================================================

    /** Persisted position override, or {@code fallback} when no override is stored for this HUD. */
    @Nonnull
    public HudPosition getPosition(@Nonnull String key, @Nonnull HudPosition fallback) {
        PositionData p = data.positions.get(key);
        // A stored override is merged with the fallback, so fields missing or invalid in the file
        // take the caller's values.
        return p == null ? fallback : p.toHudPosition(fallback);
    }

    public boolean hasPosition(@Nonnull String key) {
        return data.positions.containsKey(key);
    }

    public void setPosition(@Nonnull String key, @Nonnull HudPosition position) {
        // Stores all four fields. From then on, reads of this key use the saved values in place of
        // the fallback.
        data.positions.put(key, PositionData.from(position));
        save();
    }

    // =========================================================================
    // Queries - enabled / duration
    // =========================================================================

    public boolean isEnabled(@Nonnull String key, boolean fallback) {
        Boolean b = data.enabled.get(key);
        return b == null ? fallback : b;
    }

    public void setEnabled(@Nonnull String key, boolean value) {
        data.enabled.put(key, value);
        save();
    }

    /** Persisted duration override in ms, or {@code fallback} when absent. */
    public long getDurationMs(@Nonnull String key, long fallback) {
        Long v = data.durationMs.get(key);
        // The stored Long is unboxed and otherwise returned as is, so a negative or zero duration
        // from the file reaches the caller.
        return v == null ? fallback : v;
    }

    public void setDurationMs(@Nonnull String key, long value) {
        data.durationMs.put(key, value);
        save();
    }

    // =========================================================================
    // Wire shape
    // =========================================================================

    private static final class ConfigData {
        Map<String, PositionData> positions = new LinkedHashMap<>();
        Map<String, Boolean> enabled = new LinkedHashMap<>();
        Map<String, Long> durationMs = new LinkedHashMap<>();
    }

    private static final class PositionData {
        /**
         * All fields are nullable. A hand-written entry may give only some of them, and
         * toHudPosition fills the rest from the fallback.
         */
        String anchorEdge;
        String horizontalEdge;
        Integer offsetX;
        Integer offsetY;

        @Nonnull
        static PositionData from(@Nonnull HudPosition pos) {
            PositionData d = new PositionData();
            d.anchorEdge = pos.getAnchorEdge().name();
            d.horizontalEdge = pos.getHorizontalEdge().name();
            d.offsetX = pos.getOffsetX();
            d.offsetY = pos.getOffsetY();
            return d;
        }

        /**
         * Unrecognized edge names fall back to the registered default - a hand-edited typo must not break the HUD.
         */
        @Nonnull
        HudPosition toHudPosition(@Nonnull HudPosition fallback) {
            HudPosition.AnchorEdge edge = fallback.getAnchorEdge();
            if (anchorEdge != null && !anchorEdge.isEmpty()) {
                try {
                    // Trimmed and upper-cased before the lookup, so a lowercase or padded name
                    // still matches its constant.
                    edge = HudPosition.AnchorEdge.valueOf(anchorEdge.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    // The edge is unchanged here, so the log names the fallback edge that will be
                    // used.
                    SafeLog.warn("HudLayoutConfig: unknown anchorEdge='" + anchorEdge + "', falling back to " + edge);
                }
            }
            HudPosition.HorizontalEdge hEdge = fallback.getHorizontalEdge();
            if (horizontalEdge != null && !horizontalEdge.isEmpty()) {
                try {
                    hEdge = HudPosition.HorizontalEdge.valueOf(horizontalEdge.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    SafeLog.warn("HudLayoutConfig: unknown horizontalEdge='" + horizontalEdge + "', falling back to "
                            + hEdge);
                }
            }
            // Each offset falls back on its own. For example, a file with only offsetX keeps the
            // fallback's Y.
            int x = offsetX != null ? offsetX : fallback.getOffsetX();
            int y = offsetY != null ? offsetY : fallback.getOffsetY();
            return new HudPosition(edge, hEdge, x, y);
        }
    }
}
