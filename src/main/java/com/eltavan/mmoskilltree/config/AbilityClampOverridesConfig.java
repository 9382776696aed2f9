package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.mmoskilltree.ability.modifier.ParamClampTable;
import com.eltavan.mmoskilltree.asset.type.ParamClampAsset;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persisted owner overrides for the ability param clamp bounds - the clamp twin of
 * {@link AbilityOverridesConfig}:
 *
 * <pre>{"schemaVersion":1,"clamps":{"<ClampAssetId>":{"Min":0,"MaxTotalPercent":9.0}}}</pre>
 *
 * <p>Like the ability override config it stores a sparse PATCH map, not full assets:
 * each present axis is a patch leaf layered onto the baseline and folded into the
 * {@link ParamClampTable} via {@link ParamClampTable#foldOwner}. An edit saves and
 * re-folds synchronously.
 */
public class AbilityClampOverridesConfig extends AbstractOverrideConfig {

    private static AbilityClampOverridesConfig instance;

    public static final int SCHEMA_VERSION = 1;

    /** The four clampable axes, in display order. */
    public static final List<String> AXES = List.of("Min", "Max",
            "MinTotalPercent", "MaxTotalPercent");

    /**
     * Keys are lowercased clamp ids on every read and write path, so lookups must lowercase too;
     * insertion order is kept so the saved file lists clamps in the order they were first added.
     */
    private final Map<String, JsonObject> overrides = new LinkedHashMap<>();

    private AbilityClampOverridesConfig() {
        loadDefaults();
    }

    @Nonnull
    public static AbilityClampOverridesConfig getInstance() {
        if (instance == null) {
            instance = new AbilityClampOverridesConfig();
        }
        return instance;
    }

    @Override protected String configName() { return "AbilityClamps"; }
    @Override protected int schemaVersion() { return SCHEMA_VERSION; }
    @Override protected boolean supportsReferenceFile() { return false; }
    @Override protected void loadDefaults() { overrides.clear(); }
    @Override protected void clearAll() { overrides.clear(); }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        JsonElement root = JsonParser.parseReader(reader);
        // A non-object or empty root leaves the map empty, so the config behaves as if no
        // overrides exist.
        if (root == null || !root.isJsonObject()) return;
        JsonObject o = root.getAsJsonObject();

        if (o.has("clamps") && o.get("clamps").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("clamps").entrySet()) {
                if (e.getValue().isJsonObject()) {
                    // Lowercasing here means two file keys differing only in case collapse into
                    // one entry, and the later one in the file wins.
                    overrides.put(e.getKey().toLowerCase(Locale.ROOT),
                            e.getValue().getAsJsonObject());
                }
            }
        }
    }

    @Override protected int getOverrideCount() { return overrides.size(); }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);

        JsonObject clamps = new JsonObject();
        for (Map.Entry<String, JsonObject> e : overrides.entrySet()) {
            clamps.add(e.getKey(), e.getValue());
        }
        root.add("clamps", clamps);
        GSON.toJson(root, writer);
    }

    public int size() {
        return overrides.size();
    }

    /**
     * Load the override file and fold it as the clamp table's OWNER layer over the
     * baseline. Returns the applied count.
     */
    public static int applyOwnerLayer() {
        AbilityClampOverridesConfig config = getInstance();
        // The schema gate is skipped (load(false)); clearAll runs first, so this replaces rather
        // than merges any earlier overrides.
        config.load(false);
        return config.refold();
    }

    /**
     * Decodes the override patches onto the matching baseline clamp asset (inheriting every
     * unspecified axis), keyed by clamp id. Override-only clamps decode from their own
     * fields; a patch that fails to decode is skipped rather than poisoning the fold.
     */
    @Nonnull
    public Map<String, ParamClampAsset> resolveOverrideLayer(
            @Nonnull Map<String, ParamClampAsset> baseline) {
        Map<String, ParamClampAsset> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : overrides.entrySet()) {
            String key = e.getKey();
            // Baseline lookup uses the lowercased key, so the baseline map must be keyed the same
            // way or every patch decodes without a parent.
            ParamClampAsset merged = decodeOverride(key, e.getValue(), baseline.get(key));
            // A failed decode returns null and is left out, so the returned count can be smaller
            // than size().
            if (merged != null) result.put(key, merged);
        }
        return result;
    }

    /** Fold the table's current baseline + the live overrides onto it. */
    private int refold() {
        ParamClampTable table = ParamClampTable.getInstance();
        Map<String, ParamClampAsset> ownerLayer =
                resolveOverrideLayer(table.assetLayer());
        table.foldOwner(ownerLayer);
        return ownerLayer.size();
    }

    @Nullable
    private static ParamClampAsset decodeOverride(@Nonnull String key,
                                                  @Nonnull JsonObject body,
                                                  @Nullable ParamClampAsset parent) {
        try {
            AssetExtraInfo.Data data = new AssetExtraInfo.Data(
                    ParamClampAsset.class, key, parent != null ? key : null);
            return ParamClampAsset.CODEC.decodeAndInheritJsonAsset(
                    RawJsonReader.fromJsonString(body.toString()),
                    parent, new AssetExtraInfo(data));
        } catch (Exception ex) {
            // Logging is wrapped so a failing logger cannot turn a skipped patch into a thrown
            // error.
            try {
                SafeLog.warn("Skipping ability-clamp override '" + key + "': " + ex.getMessage());
            } catch (Throwable ignored) {}
            return null;
        }
    }

    // --- Per-axis edits ---

    public static boolean isAxis(@Nullable String axis) {
        return axis != null && AXES.contains(axis);
    }

    @Nonnull
    public Set<String> ownerClampIds() {
        // The view is live: it reflects later edits, but callers cannot change it.
        return Collections.unmodifiableSet(overrides.keySet());
    }

    public boolean isOwnerSet(@Nonnull String clampId, @Nonnull String axis) {
        JsonObject body = overrides.get(clampId.toLowerCase(Locale.ROOT));
        return body != null && body.has(axis);
    }

    /** Set one axis to a concrete value and re-fold. */
    public synchronized boolean setOwnerLeaf(@Nonnull String clampId,
                                             @Nonnull String axis, double value) {
        // Unknown axis names are refused before anything is stored, so the file only ever gains
        // the four AXES keys through this path.
        if (!isAxis(axis)) return false;
        String key = clampId.toLowerCase(Locale.ROOT);
        JsonObject body = overrides.computeIfAbsent(key, k -> new JsonObject());
        body.addProperty(axis, value);
        // Save comes before refold so the file matches memory even if folding fails; both run
        // inside the instance lock.
        save();
        refold();
        return true;
    }

    /**
     * Remove the owner leaf so this axis reverts to the baseline, dropping the
     * clamp's patch entry entirely when nothing is left in it.
     */
    public synchronized boolean clearOwnerLeaf(@Nonnull String clampId, @Nonnull String axis) {
        String key = clampId.toLowerCase(Locale.ROOT);
        JsonObject body = overrides.get(key);
        // False when the clamp has no patch or the axis was not set; nothing is saved or re-folded
        // in that case.
        if (body == null || body.remove(axis) == null) return false;
        // An emptied body is dropped so the saved file does not keep blank clamp entries.
        if (body.size() == 0) overrides.remove(key);
        save();
        refold();
        return true;
    }

    /** Raw override patches, keyed by clamp id. */
    @Nonnull
    Map<String, JsonObject> rawOverrides() {
        return Collections.unmodifiableMap(overrides);
    }
}
