package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.mmoskilltree.asset.type.PowerLevelAsset;
import com.eltavan.mmoskilltree.power.PowerLevelService;
import com.eltavan.mmoskilltree.power.PowerLevelSettings;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Owner config singleton for the player gear-score ("power level") system.
 *
 * <p><b>Layers:</b> bundled default
 * {@code /Server/MMOSkillTree/PowerLevel/Default.json}, then the pack asset,
 * then the owner JSON, all merged into one {@link PowerLevelAsset}.
 * {@link #resolveEffective()} merges them and pushes the result to
 * {@link PowerLevelService}.</p>
 */
public class PowerLevelConfig extends AbstractOverrideConfig {

    /**
     * Lazily created without synchronization, so the first getInstance call is assumed to come
     * from a single thread.
     */
    private static PowerLevelConfig instance;

    /**
     * Written into the owner file on every save; it is stripped again when the file is read.
     */
    public static final int SCHEMA_VERSION = 2;

    private static final String BUNDLED_DEFAULT = "/Server/MMOSkillTree/PowerLevel/Default.json";

    /** Owner-only override JSON object minus {@code schemaVersion}; null when no overrides. */
    @Nullable private JsonObject userOverride;
    /**
     * Set only through mergePackLayer; null means no pack layer.
     */
    @Nullable private PowerLevelAsset packAsset;
    @Nullable private JsonObject bundledDefaultJson;
    /**
     * Guards a one-time read of the bundled default, so a missing or bad resource is not retried
     * on later calls.
     */
    private boolean bundledLoaded;
    /**
     * Volatile so that readers of effectiveAsset see the most recent resolve without taking the
     * lock.
     */
    @Nullable private volatile PowerLevelAsset effectiveAsset;

    private PowerLevelConfig() {
        // Clears the owner layer; the bundled default is read lazily on the first merge.
        loadDefaults();
    }

    public static PowerLevelConfig getInstance() {
        if (instance == null) {
            instance = new PowerLevelConfig();
        }
        return instance;
    }

    @Override protected String configName() { return "PowerLevel"; }

    @Override protected int schemaVersion() { return SCHEMA_VERSION; }

    /**
     * No reference copy is written for this config.
     */
    @Override protected boolean supportsReferenceFile() { return false; }

    @Override
    protected void loadDefaults() {
        userOverride = null;
    }

    @Override
    protected void clearAll() {
        userOverride = null;
    }

    @Override
    protected void readOverrides(@Nonnull Reader reader) throws Exception {
        JsonElement root = JsonParser.parseReader(reader);
        // A non-object root leaves the previous owner layer in place instead of clearing it.
        if (root == null || !root.isJsonObject()) return;
        JsonObject o = root.getAsJsonObject();
        JsonObject body = new JsonObject();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            // Matched case-insensitively, so a key such as "SchemaVersion" is also dropped and
            // never reaches the decoder.
            if (e.getKey().equalsIgnoreCase("schemaVersion")) continue;
            body.add(e.getKey(), e.getValue());
        }
        // A file holding only schemaVersion counts as no overrides, which gives an override count
        // of 0.
        userOverride = body.size() > 0 ? body : null;
    }

    @Override
    protected int getOverrideCount() {
        return userOverride != null ? userOverride.size() : 0;
    }

    @Override
    protected void writeConfigData(@Nonnull Writer writer) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        if (userOverride != null) {
            for (Map.Entry<String, JsonElement> e : userOverride.entrySet()) {
                root.add(e.getKey(), e.getValue());
            }
        }
        // Only schemaVersion plus the owner keys are written; the bundled and pack layers never
        // reach the owner file.
        GSON.toJson(root, writer);
    }

    // ==================== Pack Layer ====================

    /** Set the pack-layer asset and re-resolve the effective settings. */
    public void mergePackLayer(@Nullable PowerLevelAsset layer) {
        this.packAsset = layer;
        // Re-resolves at once, so the service never keeps settings that reflect the previous pack
        // layer.
        applyPackLayer();
        // Holds only whether a pack layer was supplied, for the log line.
        final boolean hasPackLayer = (layer != null);
        try {
            SafeLog.info("[AssetPacks] PowerLevel layer applied (pack=" + hasPackLayer
                    + ", owner=" + (userOverride != null) + ")");
        } catch (Throwable ignored) {
            // Logging failures are ignored.
        }
    }

    @Override
    protected synchronized void applyPackLayer() {
        // Synchronized so that concurrent owner edits and pack merges push their settings one at a
        // time.
        PowerLevelSettings effective = resolveEffective();
        PowerLevelService.getInstance().setSettings(effective);
    }

    /**
     * The last resolved effective asset: bundled default overlaid by the pack
     * layer overlaid by the owner layer; null when none of them exists.
     */
    @Nullable
    public PowerLevelAsset effectiveAsset() {
        return effectiveAsset;
    }

    /** The effective settings from all layers, or the neutral fallback when no layer exists. */
    @Nonnull
    private PowerLevelSettings resolveEffective() {
        // Also caches the merged asset for effectiveAsset(), including the case where it is null.
        PowerLevelAsset merged = mergedAsset(true);
        effectiveAsset = merged;
        // No layer at all means no resolvable score config: use the neutral fallback
        // rather than whatever the last pushed settings were.
        return merged == null ? PowerLevelSettings.neutralFallback() : merged.toSettings();
    }

    /**
     * The baseline (bundled default + pack layer) with the owner layer
     * excluded.
     */
    @Nonnull
    public PowerLevelSettings baselineSettings() {
        // Excludes the owner layer and does not update the cached effective asset.
        PowerLevelAsset merged = mergedAsset(false);
        return merged == null ? PowerLevelSettings.neutralFallback() : merged.toSettings();
    }

    /**
     * Overlay bundled default + pack (+ owner when {@code includeOwner}) into
     * one asset. Null when no layer exists.
     */
    @Nullable
    private PowerLevelAsset mergedAsset(boolean includeOwner) {
        // The bundled default is decoded again on every call, so overlaying onto it never alters
        // the cached JSON.
        PowerLevelAsset effective = decodeAsset(bundledDefaultJson());
        PowerLevelAsset owner = includeOwner
                ? decodeAsset(userOverride != null && userOverride.size() > 0 ? userOverride : null)
                : null;
        // An asset is returned only when at least one layer decoded; a malformed layer counts as
        // absent.
        if (effective == null && packAsset == null && owner == null) return null;
        // With no bundled default, the pack and owner layers are overlaid onto an empty asset.
        if (effective == null) effective = new PowerLevelAsset();
        // Order sets precedence: the owner overlays the pack, which overlays the bundled default.
        // Null layers are passed straight to overlay.
        effective.overlay(packAsset);
        effective.overlay(owner);
        return effective;
    }

    // ==================== Owner-layer mutation ====================

    /**
     * True when the owner layer already carries a value at the nested key
     * path. False when no owner layer exists.
     */
    public boolean isOwnerSet(@Nonnull String... path) {
        if (userOverride == null || path.length == 0) return false;
        JsonObject node = userOverride;
        // Walks only the intermediate keys. A non-object on the way ends the walk with null, which
        // gives false.
        for (int i = 0; i < path.length - 1; i++) {
            JsonElement child = node != null ? node.get(path[i]) : null;
            node = (child != null && child.isJsonObject()) ? child.getAsJsonObject() : null;
        }
        return node != null && node.has(path[path.length - 1]);
    }

    /**
     * Write one leaf at a nested key path into the owner layer. Intermediate
     * objects are created as needed; persists and re-applies the pushed
     * settings.
     */
    public synchronized void setOwnerLeaf(@Nonnull JsonPrimitive value, @Nonnull String... path) {
        if (path.length == 0) return;
        if (userOverride == null) userOverride = new JsonObject();
        JsonObject node = userOverride;
        for (int i = 0; i < path.length - 1; i++) {
            // Any existing non-object value at an intermediate key is replaced by a new object, so
            // that value is lost.
            JsonElement child = node.get(path[i]);
            if (child != null && child.isJsonObject()) {
                node = child.getAsJsonObject();
            } else {
                JsonObject next = new JsonObject();
                node.add(path[i], next);
                node = next;
            }
        }
        node.add(path[path.length - 1], value);
        // The file is saved before the settings are pushed, so the file on disk already matches
        // the pushed settings.
        save();
        applyPackLayer();
    }

    /**
     * Delete one leaf at a nested key path from the owner layer and prune
     * now-empty intermediates; persists and re-applies the pushed settings.
     * Returns true if a leaf was removed.
     */
    public synchronized boolean clearOwnerLeaf(@Nonnull String... path) {
        if (userOverride == null || path.length == 0) return false;
        if (!removeLeaf(userOverride, path, 0)) return false;
        // An owner layer that ends up empty becomes null, matching how readOverrides treats an
        // empty file.
        if (userOverride.size() == 0) userOverride = null;
        save();
        applyPackLayer();
        return true;
    }

    /**
     * Recursively remove the leaf at {@code path} and prune parents that end
     * up empty. Returns whether a leaf was removed.
     */
    private static boolean removeLeaf(@Nonnull JsonObject node, @Nonnull String[] path, int i) {
        if (i == path.length - 1) {
            // Gson's remove returns null when the key is absent, so removing a missing leaf
            // reports false.
            return node.remove(path[i]) != null;
        }
        JsonElement child = node.get(path[i]);
        if (child == null || !child.isJsonObject()) return false;
        JsonObject childObj = child.getAsJsonObject();
        boolean removed = removeLeaf(childObj, path, i + 1);
        // Pruning runs bottom-up, so removing {a:{b:{c:1}}} at a,b,c leaves an empty root.
        if (removed && childObj.size() == 0) node.remove(path[i]);
        return removed;
    }

    // ==================== Internal ====================

    /** Null when absent/malformed (caller treats as a no-op layer). */
    @Nullable
    private static PowerLevelAsset decodeAsset(@Nullable JsonObject body) {
        if (body == null) return null;
        try {
            // Goes through a JSON string so that the asset codec, not Gson, does the decoding and
            // validation.
            return PowerLevelAsset.CODEC.decodeJson(RawJsonReader.fromJsonString(body.toString()), new ExtraInfo());
        } catch (Exception e) {
            try {
                SafeLog.warn("Skipping malformed power-level config: " + e.getMessage());
            } catch (Throwable ignored) {
                // Logging failures are ignored.
            }
            return null;
        }
    }

    @Nullable
    private JsonObject bundledDefaultJson() {
        if (!bundledLoaded) {
            bundledLoaded = true;
            // A missing resource gives null here, and the layer is then treated as absent without
            // any warning.
            try (InputStream in = PowerLevelConfig.class.getResourceAsStream(BUNDLED_DEFAULT)) {
                if (in != null) {
                    try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        JsonElement root = JsonParser.parseReader(r);
                        if (root != null && root.isJsonObject()) {
                            bundledDefaultJson = root.getAsJsonObject();
                        }
                    }
                }
            } catch (Exception e) {
                SafeLog.warn("Could not read bundled PowerLevel Default.json: " + e.getMessage());
            }
        }
        return bundledDefaultJson;
    }
}
