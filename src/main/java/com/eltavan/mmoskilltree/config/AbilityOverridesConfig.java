package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.mmoskilltree.ability.catalog.RetiredAbilityKeySweep;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Persisted owner overrides for ability catalog assets.
 * Stores a PATCH map, not full assets: each entry is only the fields the owner changed,
 * layered onto the baseline via {@link AbilityAsset#CODEC}'s parent-inheritance decode:
 *
 * <pre>{"schemaVersion":1,"abilities":{"<AbilityId>":{"ActivationType":"Cast"}}}</pre>
 */
public class AbilityOverridesConfig extends AbstractOverrideConfig {

    private static AbilityOverridesConfig instance;

    public static final int SCHEMA_VERSION = 1;

    /**
     * Keyed by lowercased ability id in insertion order; every lookup must lowercase to match.
     */
    private final Map<String, JsonObject> overrides = new LinkedHashMap<>();

    private AbilityOverridesConfig() {
        loadDefaults();
    }

    @Nonnull
    public static AbilityOverridesConfig getInstance() {
        if (instance == null) {
            instance = new AbilityOverridesConfig();
        }
        return instance;
    }

    @Override protected String configName() { return "AbilityOverrides"; }
    @Override protected int schemaVersion() { return SCHEMA_VERSION; }
    @Override protected boolean supportsReferenceFile() { return false; }
    @Override protected void loadDefaults() { overrides.clear(); }
    @Override protected void clearAll() { overrides.clear(); }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return;
        JsonObject o = root.getAsJsonObject();

        if (o.has("abilities") && o.get("abilities").isJsonObject()) {
            for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("abilities").entrySet()) {
                if (e.getValue().isJsonObject()) {
                    // Case variants of one id collapse into a single entry, and the last one read
                    // wins.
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

        JsonObject abilities = new JsonObject();
        for (Map.Entry<String, JsonObject> e : overrides.entrySet()) {
            abilities.add(e.getKey(), e.getValue());
        }
        root.add("abilities", abilities);
        GSON.toJson(root, writer);
    }

    public int size() {
        return overrides.size();
    }

    /**
     * Decodes every override patch onto the matching baseline asset (inheriting all
     * unspecified fields), returning the resolved overridden assets keyed by ability id.
     * Patches without a baseline asset decode from their own fields. A patch that
     * fails to decode is logged and skipped rather than poisoning the whole layer.
     *
     * @param baseline the decode baseline, keyed by ability id
     */
    @Nonnull
    public Map<String, AbilityAsset> resolveOverrideLayer(@Nonnull Map<String, AbilityAsset> baseline) {
        Map<String, AbilityAsset> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : overrides.entrySet()) {
            String id = e.getKey();
            // The baseline map must use lowercased ids for patches to inherit from it.
            AbilityAsset merged = decodeOverride(id, e.getValue(), baseline.get(id));
            if (merged != null) result.put(id, merged);
        }
        return result;
    }

    @Nullable
    private static AbilityAsset decodeOverride(@Nonnull String id, @Nonnull JsonObject body,
                                               @Nullable AbilityAsset parent) {
        // Patches still carrying the removed `Effects` array are rejected before decode.
        if (body.has("Effects")) {
            try {
                SafeLog.severe("Ability override '" + id + "' still authors the removed 'Effects' key"
                        + " - abilities now compose their effect chain via 'Body' (a RootInteraction id),"
                        + " not an Effects array. Rejecting this override; update ability-overrides.json.");
            } catch (Throwable ignored) {}
            return null;
        }
        // Report retired keys in the saved patch.
        RetiredAbilityKeySweep.scanOverrideBody(id, body);
        try {
            AssetExtraInfo.Data data = new AssetExtraInfo.Data(
                    AbilityAsset.class, id, parent != null ? id : null);
            return AbilityAsset.CODEC.decodeAndInheritJsonAsset(
                    RawJsonReader.fromJsonString(body.toString()),
                    parent, new AssetExtraInfo(data));
        } catch (Exception ex) {
            // A decode failure drops just this ability from the layer; others still resolve.
            try {
                SafeLog.warn("Skipping ability override '" + id + "': " + ex.getMessage());
            } catch (Throwable ignored) {}
            return null;
        }
    }

    /** Raw override patches, keyed by ability id. */
    @Nonnull
    Map<String, JsonObject> rawOverrides() {
        return Collections.unmodifiableMap(overrides);
    }
}
