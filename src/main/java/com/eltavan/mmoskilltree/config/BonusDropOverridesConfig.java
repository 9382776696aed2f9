package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.mmoskilltree.asset.type.BonusDropsAsset;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Mutable data-driven overrides for bonus-drop rows. The overrides are RAW JSON bodies per row id — not
 * parsed records — because a partial override must inherit from its parent row; each one is decoded
 * against a given baseline in {@link #resolveOverrideLayer}.
 * <p>
 * Shape: {@code {"schemaVersion":1,"drops":{"<rowId>":{...} | "__DISABLED__"}}}.
 */
public class BonusDropOverridesConfig extends AbstractOverrideConfig {

    private static BonusDropOverridesConfig instance;

    public static final int SCHEMA_VERSION = 1;
    /** Value that disables a row entirely when used for its key. */
    public static final String DISABLED_VALUE = "__DISABLED__";
    /** Top-level JSON key holding the override map. */
    public static final String TABLE_KEY = "drops";

    /** Row id (case-insensitive, stored lowercased) -> raw override JSON body. */
    private final Map<String, JsonObject> overrides = new LinkedHashMap<>();
    /** Overrides that were present but could not be read (id -> reason). */
    private final Map<String, String> unreadable = new LinkedHashMap<>();

    private BonusDropOverridesConfig() {
        loadDefaults();
    }

    @Nonnull
    public static BonusDropOverridesConfig getInstance() {
        if (instance == null) instance = new BonusDropOverridesConfig();
        return instance;
    }

    @Override protected String configName()    { return "BonusDrops"; }
    @Override protected int    schemaVersion() { return SCHEMA_VERSION; }
    @Override protected boolean supportsReferenceFile() { return false; }

    /**
     * With no built-in defaults, both loadDefaults and clearAll start from empty maps.
     */
    @Override protected void loadDefaults() { overrides.clear(); unreadable.clear(); }

    @Override protected void clearAll() { overrides.clear(); unreadable.clear(); }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) return;
        JsonObject o = root.getAsJsonObject();
        if (!o.has(TABLE_KEY) || !o.get(TABLE_KEY).isJsonObject()) return;
        for (Map.Entry<String, JsonElement> e : o.getAsJsonObject(TABLE_KEY).entrySet()) {
            String id = e.getKey();
            // An id starting with "$" is skipped before the body is checked, so it never lands in
            // unreadable or overrides.
            if (id.startsWith("$")) continue; // keys starting with $ are annotations, not overrides
            JsonObject body = bodyOf(e.getValue());
            // A bad entry is kept in unreadable rather than thrown, so the rest of the file still
            // loads.
            if (body == null) {
                unreadable.put(id, "it is neither a body object nor \"" + DISABLED_VALUE + "\"");
                continue;
            }
            // Ids are lowercased on read, so "Iron_Ore" and "iron_ore" both map to one key. If the
            // file holds both, the later entry replaces the earlier, and the file is written back
            // lowercased.
            overrides.put(id.toLowerCase(Locale.ROOT), body);
        }
    }

    /**
     * The body an override entry names: an object as-is, or {@link #DISABLED_VALUE} as a full disable
     * (synthesizes {@code {"Enabled": false}}). {@code null} for anything else.
     */
    @Nullable
    private static JsonObject bodyOf(@Nullable JsonElement value) {
        if (value == null) return null;
        if (value.isJsonObject()) return value.getAsJsonObject();
        // Only this exact string counts as a disable. Any other primitive, such as false or
        // "disabled", returns null and is reported as unreadable.
        if (value.isJsonPrimitive() && DISABLED_VALUE.equals(value.getAsString())) {
            // A new object is built on every call, so a disabled row's body stays separate from
            // other rows' bodies.
            JsonObject off = new JsonObject();
            off.addProperty("Enabled", false);
            return off;
        }
        return null;
    }

    @Override protected int getOverrideCount() { return overrides.size(); }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", SCHEMA_VERSION);
        JsonObject drops = new JsonObject();
        // Bodies are written as held. A "__DISABLED__" entry goes back out as {"Enabled": false},
        // not as the marker string.
        for (Map.Entry<String, JsonObject> e : overrides.entrySet()) drops.add(e.getKey(), e.getValue());
        root.add(TABLE_KEY, drops);
        GSON.toJson(root, writer);
    }

    /** Number of override rows. */
    public int size() { return overrides.size(); }

    /**
     * Materialize every raw override against the baseline snapshot. An override id that matches a baseline
     * id inherits from it; any other id is decoded without a parent. A failed decode is logged and recorded
     * in {@link #unreadable} so one typo can't take the whole layer down.
     *
     * @return the decoded override rows, by id.
     */
    @Nonnull
    public Map<String, BonusDropsAsset> resolveOverrideLayer(@Nonnull Map<String, BonusDropsAsset> baseline) {
        Map<String, BonusDropsAsset> result = new LinkedHashMap<>();
        for (Map.Entry<String, JsonObject> e : overrides.entrySet()) {
            String id = e.getKey();
            // The lookup uses the lowercased id, so a baseline row is found as a parent only if
            // the baseline map is keyed in lowercase too.
            BonusDropsAsset merged = decodeOverride(id, e.getValue(), baseline.get(id));
            if (merged != null) {
                // A successful decode clears any earlier failure for this id, so unreadable
                // reflects the latest resolve. Entries added by readOverrides for non-object
                // values are never cleared here, since those ids are not in overrides.
                unreadable.remove(id);
                result.put(id, merged);
            } else {
                unreadable.put(id, "it could not be read as a bonus-drop row");
            }
        }
        return result;
    }

    /**
     * Decode one raw override against its parent (baseline row, or null for a new row) through
     * {@code decodeAndInheritJsonAsset}.
     */
    @Nullable
    private static BonusDropsAsset decodeOverride(@Nonnull String id, @Nonnull JsonObject body,
                                                  @Nullable BonusDropsAsset parent) {
        try {
            // The parent key is set only when a baseline row exists. Without one, the override
            // decodes as a standalone row and its fields get no inherited values.
            AssetExtraInfo.Data data = new AssetExtraInfo.Data(BonusDropsAsset.class, id, parent != null ? id : null);
            return BonusDropsAsset.CODEC.decodeAndInheritJsonAsset(
                    RawJsonReader.fromJsonString(body.toString()), parent, new AssetExtraInfo(data));
        } catch (Exception ex) {
            // Any decode exception only skips this row, and the caller records it as unreadable.
            SafeLog.warn("Skipping bonus-drop override '" + id + "': " + ex.getMessage());
            return null;
        }
    }

    /** The raw override bodies. */
    @Nonnull
    public Map<String, JsonObject> rawOverrides() { return Collections.unmodifiableMap(overrides); }

    /** Overrides present in the file but unreadable (id -> reason). */
    @Nonnull
    public Map<String, String> unreadableEntries() { return new HashMap<>(unreadable); }
}
