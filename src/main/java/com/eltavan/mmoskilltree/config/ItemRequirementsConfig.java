package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.config.defaults.ItemRequirementsDefaults;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Manages the item type requirements configuration. Stores skill level requirements
 * per item-name pattern.
 *
 * <ul>
 *   <li>{@code item-requirements.json}             — user overrides (saved on edit)</li>
 *   <li>{@code defaults-item-requirements.json}    — read-only regenerated reference</li>
 * </ul>
 */
public class ItemRequirementsConfig extends AbstractOverrideConfig {

    private static ItemRequirementsConfig instance;

    /** Sentinel marking an item pattern as disabled */
    public static final int DISABLED_VALUE = -1;

    public static final int SCHEMA_VERSION = 1;

    // Enable/disable flag
    private boolean enabled = false;

    // Active requirements (defaults + user overrides merged, populated by load())
    private final Map<String, ItemRequirementsDefaults.ItemRequirement> requirementsMap = new ConcurrentHashMap<>();

    // User overrides from config file (merged onto defaults)
    private final Map<String, OverrideEntry> userOverrides = new ConcurrentHashMap<>();

    // Pack content supplied on the latest mergePackLayer() call.
    private volatile Map<String, JsonObject> packLayer;
    private volatile boolean packReplace;

    /**
     * Single item requirement entry for user overrides.
     * Always stores {skill: level, ...} and totalLevelRequired as primitives.
     * Disabled entries have a skill with level = -1, or totalLevelRequired = -1.
     */
    public static class OverrideEntry {
        public Map<String, Integer> skillRequirements = new HashMap<>();
        public int totalLevelRequired = 0;

        public OverrideEntry() {}

        public OverrideEntry(Map<String, Integer> skillRequirements, int totalLevelRequired) {
            this.skillRequirements = skillRequirements != null ? new HashMap<>(skillRequirements) : new HashMap<>();
            this.totalLevelRequired = totalLevelRequired;
        }

        /** Check if this entry represents a disabled (never-usable) item */
        public boolean isDisabled() {
            if (totalLevelRequired == DISABLED_VALUE) {
                return true;
            }
            for (int level : skillRequirements.values()) {
                if (level == DISABLED_VALUE) {
                    return true;
                }
            }
            return false;
        }

        /** Convert to runtime ItemRequirement (returns null if entry is disabled) */
        @Nullable
        public ItemRequirementsDefaults.ItemRequirement toItemRequirement() {
            if (isDisabled()) {
                return null;
            }
            Map<String, Integer> skillReqs = new HashMap<>();
            for (Map.Entry<String, Integer> entry : this.skillRequirements.entrySet()) {
                if (entry.getValue() > 0) {
                    skillReqs.put(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
                }
            }
            return new ItemRequirementsDefaults.ItemRequirement(skillReqs, Math.max(0, this.totalLevelRequired));
        }

        /** Create from default ItemRequirement */
        public static OverrideEntry fromItemRequirement(ItemRequirementsDefaults.ItemRequirement req) {
            return new OverrideEntry(new HashMap<>(req.skillRequirements()), req.totalLevelRequired());
        }
    }

    /** Wrapper class for GSON serialization - user overrides file */
    private static class ConfigData {
        int schemaVersion;
        @SuppressWarnings("unused")
        int configVersion; // Legacy field (parsed from old files, not written)
        boolean enabled = false;
        Map<String, OverrideEntry> overrides;
    }

    /** Wrapper for the auto-generated reference file - shows all defaults */
    private static class ReferenceData {
        @SuppressWarnings("unused")
        String _notice;
        Map<String, OverrideEntry> requirements;
    }

    private ItemRequirementsConfig() {
        loadDefaults();
    }

    public static ItemRequirementsConfig getInstance() {
        if (instance == null) {
            instance = new ItemRequirementsConfig();
        }
        return instance;
    }

    @Override protected String configName()   { return "Item requirements"; }
    @Override protected int schemaVersion()   { return SCHEMA_VERSION; }

    @Override
    protected void loadDefaults() {
        this.requirementsMap.putAll(ItemRequirementsDefaults.getDefaults());
    }

    @Override
    protected void clearAll() {
        this.requirementsMap.clear();
        this.userOverrides.clear();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        if (data == null) return;

        this.enabled = data.enabled;

        if (data.overrides != null) {
            for (Map.Entry<String, OverrideEntry> entry : data.overrides.entrySet()) {
                String pattern = entry.getKey();
                OverrideEntry override = entry.getValue();

                this.userOverrides.put(pattern, override);

                if (override.isDisabled()) {
                    this.requirementsMap.remove(pattern);
                } else {
                    ItemRequirementsDefaults.ItemRequirement req = override.toItemRequirement();
                    if (req != null) {
                        this.requirementsMap.put(pattern, req);
                    }
                }
            }
        }
    }

    @Override protected int getOverrideCount() { return this.userOverrides.size(); }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        data.enabled = this.enabled;
        if (!this.userOverrides.isEmpty()) {
            data.overrides = new HashMap<>(this.userOverrides);
        }
        GSON.toJson(data, writer);
    }

    @Override protected String referenceFileName() { return "defaults-item-requirements.json"; }

    @Override
    protected void writeReferenceData(Writer writer) throws IOException {
        ReferenceData data = new ReferenceData();
        data._notice = "AUTO-GENERATED - Do not edit. Shows all default item requirements. " +
                       "Edit item-requirements.json to override specific values.";
        data.requirements = new HashMap<>();
        for (Map.Entry<String, ItemRequirementsDefaults.ItemRequirement> entry : ItemRequirementsDefaults.getDefaults().entrySet()) {
            data.requirements.put(entry.getKey(), OverrideEntry.fromItemRequirement(entry.getValue()));
        }
        GSON.toJson(data, writer);
    }

    // ==================== Asset-Pack Content Layer ====================

    /**
     * Hands this config the content-pack sections and reloads so the layer pass runs.
     * In replace mode every entry not backed by a user override is dropped first.
     */
    public void mergePackLayer(Map<String, JsonObject> layer, boolean replace) {
        this.packLayer = layer;
        this.packReplace = replace;
        load(false);
        SafeLog.info("[AssetPacks] Item-requirements pack layer applied ("
                + (layer == null ? 0 : layer.size()) + " section(s), mode=" + (replace ? "replace" : "add") + ")");
    }

    @Override
    protected synchronized void applyPackLayer() {
        Map<String, JsonObject> layer = this.packLayer;
        if (layer == null || layer.isEmpty()) return;
        if (this.packReplace) {
            // Replace mode: drop every entry that is not backed by a user override.
            this.requirementsMap.keySet().removeIf(pattern -> !this.userOverrides.containsKey(pattern));
        }
        for (JsonObject payload : layer.values()) {
            for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
                String pattern = entry.getKey();
                if (this.userOverrides.containsKey(pattern)) continue; // user override wins
                OverrideEntry override;
                try {
                    override = GSON.fromJson(entry.getValue(), OverrideEntry.class);
                } catch (Exception e) {
                    continue;
                }
                if (override == null) continue;
                if (override.isDisabled()) {
                    this.requirementsMap.remove(pattern);
                } else {
                    ItemRequirementsDefaults.ItemRequirement req = override.toItemRequirement();
                    if (req != null) {
                        this.requirementsMap.put(pattern, req);
                    }
                }
            }
        }
    }

    // ============ Convenience Methods for Runtime Access ============

    public boolean isEnabled() {
        return this.enabled;
    }

    public Map<String, ItemRequirementsDefaults.ItemRequirement> getRequirementsMap() {
        return this.requirementsMap;
    }

    // ==================== Admin/Modification Methods ====================

    /** Get all user overrides */
    public Map<String, OverrideEntry> getOverrides() {
        return new HashMap<>(this.userOverrides);
    }

    /** Check if a pattern has a user override (vs using default) */
    public boolean isDefault(String pattern) {
        return !this.userOverrides.containsKey(pattern);
    }

    /** Get the default value for a pattern (ignoring user overrides) */
    @Nullable
    public ItemRequirementsDefaults.ItemRequirement getDefaultValue(String pattern) {
        return ItemRequirementsDefaults.getDefaults().get(pattern);
    }

    /**
     * Get the requirement for an item ID.
     * Uses containment lookup: finds the longest (most specific) pattern contained in itemId.
     * Returns null if no pattern matches (item has no custom requirements).
     */
    @Nullable
    public ItemRequirementsDefaults.ItemRequirement getRequirement(String itemId) {
        if (itemId == null || itemId.isEmpty()) {
            return null;
        }

        ItemRequirementsDefaults.ItemRequirement exactMatch = this.requirementsMap.get(itemId);
        if (exactMatch != null) {
            return exactMatch;
        }

        String bestPattern = null;
        ItemRequirementsDefaults.ItemRequirement bestRequirement = null;

        for (Map.Entry<String, ItemRequirementsDefaults.ItemRequirement> entry : this.requirementsMap.entrySet()) {
            String pattern = entry.getKey();
            if (itemId.contains(pattern)) {
                if (bestPattern == null || pattern.length() > bestPattern.length()) {
                    bestPattern = pattern;
                    bestRequirement = entry.getValue();
                }
            }
        }

        return bestRequirement;
    }

    /** Set the enabled state */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
    }

    public void setRequirementByName(String pattern, String skillId, int requiredLevel) {
        Map<String, Integer> skillReqs = new HashMap<>();
        skillReqs.put(skillId.toUpperCase(Locale.ROOT), requiredLevel);
        setRequirement(pattern, skillReqs, 0);
    }

    public void setRequirement(String pattern, Map<String, Integer> skillRequirements, int totalLevelRequired) {
        ItemRequirementsDefaults.ItemRequirement defaultValue = getDefaultValue(pattern);
        boolean matchesDefault = false;

        if (defaultValue != null) {
            matchesDefault =
                defaultValue.skillRequirements().equals(skillRequirements) &&
                defaultValue.totalLevelRequired() == totalLevelRequired;
        }

        if (matchesDefault) {
            this.userOverrides.remove(pattern);
            this.requirementsMap.put(pattern, defaultValue);
            SafeLog.info("Removed item requirement override for '" + pattern + "' (matches default)");
        } else {
            OverrideEntry override = new OverrideEntry(skillRequirements, totalLevelRequired);
            this.userOverrides.put(pattern, override);
            if (override.isDisabled()) {
                this.requirementsMap.remove(pattern);
            } else {
                ItemRequirementsDefaults.ItemRequirement req = override.toItemRequirement();
                if (req != null) {
                    this.requirementsMap.put(pattern, req);
                }
            }
        }

        save();
    }

    public void removeRequirement(String pattern) {
        this.userOverrides.remove(pattern);

        ItemRequirementsDefaults.ItemRequirement defaultValue = getDefaultValue(pattern);
        if (defaultValue != null) {
            this.requirementsMap.put(pattern, defaultValue);
        } else {
            this.requirementsMap.remove(pattern);
        }

        save();
    }

    public void resetToDefault(String pattern) {
        removeRequirement(pattern);
    }

    public void disablePattern(String pattern) {
        Map<String, Integer> disabledSkills = new HashMap<>();
        disabledSkills.put("DISABLED", DISABLED_VALUE);
        setRequirement(pattern, disabledSkills, DISABLED_VALUE);
    }

    /** Remove every user override that already equals its current default. */
    public int trimRedundantOverrides() {
        int removed = 0;
        Map<String, ItemRequirementsDefaults.ItemRequirement> defaults = ItemRequirementsDefaults.getDefaults();
        Iterator<Map.Entry<String, OverrideEntry>> it = this.userOverrides.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, OverrideEntry> entry = it.next();
            ItemRequirementsDefaults.ItemRequirement defaultValue = defaults.get(entry.getKey());
            if (defaultValue == null) continue;
            OverrideEntry override = entry.getValue();
            ItemRequirementsDefaults.ItemRequirement overrideReq = override.toItemRequirement();
            if (overrideReq != null && overrideReq.equals(defaultValue)) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            save();
            SafeLog.info("Trimmed " + removed + " redundant item requirement override(s)");
        }
        return removed;
    }

    /** Always rewrites the reference defaults file; never reports a change. */
    public boolean ensureDefaults() {
        writeDefaultsReference();
        return false;
    }
}
