package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.config.defaults.ActionRequirementsDefaults;
import com.eltavan.mmoskilltree.config.defaults.ActionRequirementsDefaults.ActionRequirement;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Configuration for action requirements (tool/weapon restrictions for blocks/mobs).
 *
 * Supports:
 * - Runtime configurable block tool and mob weapon requirements
 * - Substring-based target matching (a pattern matches any ID that contains it)
 * - Longest-match-wins pattern resolution
 * - Enable/disable master toggle
 *
 * On first run, creates:
 * - action-requirements.json (player-editable overrides and settings)
 * - defaults-action-requirements.json (reference file showing all defaults)
 *
 * Usage:
 *   ActionRequirementsConfig config = ActionRequirementsConfig.getInstance();
 *   // Get block tool requirement for an ore
 *   ActionRequirement req = config.getBlockToolRequirement("Ore_Mithril");
 *
 *   // Get mob weapon requirement
 *   ActionRequirement req = config.getMobWeaponRequirement("Skeleton_Knight");
 *
 *   // Check if feature is enabled
 *   if (config.isEnabled()) { ... }
 */
public class ActionRequirementsConfig extends AbstractOverrideConfig {

    private static ActionRequirementsConfig instance;

    public static final int SCHEMA_VERSION = 1;

    // ==================== INSTANCE FIELDS ====================

    // Master toggle
    private boolean enabled = false;

    // Block tool requirements: blockIdPattern -> ActionRequirement
    private final Map<String, ActionRequirement> blockToolRequirements = new ConcurrentHashMap<>();

    // Mob weapon requirements: mobIdPattern -> ActionRequirement
    private final Map<String, ActionRequirement> mobWeaponRequirements = new ConcurrentHashMap<>();

    // Overrides from action-requirements.json (for display purposes)
    private final Map<String, OverrideEntry> blockToolOverrides = new ConcurrentHashMap<>();
    private final Map<String, OverrideEntry> mobWeaponOverrides = new ConcurrentHashMap<>();

    // Loose-file pack layer: section name → payload JSON.
    private volatile Map<String, JsonObject> packLayer;
    private volatile boolean packReplace;

    // ==================== CONSTRUCTOR ====================

    private ActionRequirementsConfig() {
        loadDefaults();
    }

    public static ActionRequirementsConfig getInstance() {
        if (instance == null) {
            instance = new ActionRequirementsConfig();
        }
        return instance;
    }

    // ==================== AbstractOverrideConfig hooks ====================

    @Override protected String configName()   { return "Action requirements"; }
    @Override protected int    schemaVersion() { return SCHEMA_VERSION; }

    // ==================== DEFAULT LIFECYCLE ====================

    @Override
    protected void loadDefaults() {
        blockToolRequirements.putAll(ActionRequirementsDefaults.getBlockToolDefaults());
        mobWeaponRequirements.putAll(ActionRequirementsDefaults.getMobWeaponDefaults());
    }

    @Override
    protected void clearAll() {
        // enabled is not reset here; readOverrides sets it from the file.
        blockToolRequirements.clear();
        mobWeaponRequirements.clear();
        blockToolOverrides.clear();
        mobWeaponOverrides.clear();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        if (data == null) return;

        enabled = data.enabled;

        // Apply block tool overrides.
        if (data.blockToolOverrides != null) {
            for (Map.Entry<String, OverrideEntry> entry : data.blockToolOverrides.entrySet()) {
                String pattern = entry.getKey();
                OverrideEntry override = entry.getValue();
                blockToolOverrides.put(pattern, override);
                applyOverride(blockToolRequirements, pattern, override);
            }
        }

        // Apply mob weapon overrides.
        if (data.mobWeaponOverrides != null) {
            for (Map.Entry<String, OverrideEntry> entry : data.mobWeaponOverrides.entrySet()) {
                String pattern = entry.getKey();
                OverrideEntry override = entry.getValue();
                mobWeaponOverrides.put(pattern, override);
                applyOverride(mobWeaponRequirements, pattern, override);
            }
        }
    }

    @Override
    protected int getOverrideCount() {
        return blockToolOverrides.size() + mobWeaponOverrides.size();
    }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        data.enabled = enabled;

        if (!blockToolOverrides.isEmpty()) {
            data.blockToolOverrides = new HashMap<>(blockToolOverrides);
        }
        if (!mobWeaponOverrides.isEmpty()) {
            data.mobWeaponOverrides = new HashMap<>(mobWeaponOverrides);
        }

        GSON.toJson(data, writer);
    }

    @Override
    protected String referenceFileName() { return "defaults-action-requirements.json"; }

    @Override
    protected void writeReferenceData(Writer writer) throws IOException {
        ReferenceData data = new ReferenceData();
        data._notice = "AUTO-GENERATED - Do not edit. Shows all default action requirements. " +
                       "Edit action-requirements.json to override specific values.";

        data.blockToolRequirements = new HashMap<>();
        for (var entry : ActionRequirementsDefaults.getBlockToolDefaults().entrySet()) {
            data.blockToolRequirements.put(entry.getKey(), OverrideEntry.fromActionRequirement(entry.getValue()));
        }

        data.mobWeaponRequirements = new HashMap<>();
        for (var entry : ActionRequirementsDefaults.getMobWeaponDefaults().entrySet()) {
            data.mobWeaponRequirements.put(entry.getKey(), OverrideEntry.fromActionRequirement(entry.getValue()));
        }

        GSON.toJson(data, writer);
    }

    // ==================== LOOSE-PACK-ASSET LAYER CONTRIBUTION ====================

    /**
     * Stores the loose-file pack layer and reloads so it is applied. A pack row never replaces a pattern
     * the user has overridden; in replace mode every row the user's overrides don't own is dropped first.
     */
    public void mergePackLayer(Map<String, JsonObject> layer, boolean replace) {
        this.packLayer = layer;
        this.packReplace = replace;
        load(false);
        SafeLog.info("[AssetPacks] Action-requirements pack layer applied ("
                + (layer == null ? 0 : layer.size()) + " section(s), mode=" + (replace ? "replace" : "add") + ")");
    }

    @Override
    protected synchronized void applyPackLayer() {
        Map<String, JsonObject> layer = packLayer;
        if (layer == null || layer.isEmpty()) return;
        if (packReplace) {
            // replace mode: drop every row the user's overrides don't own.
            blockToolRequirements.keySet().removeIf(p -> !blockToolOverrides.containsKey(p));
            mobWeaponRequirements.keySet().removeIf(p -> !mobWeaponOverrides.containsKey(p));
        }

        for (JsonObject payload : layer.values()) {
            mergeSection(payload, "blockTool", blockToolRequirements, blockToolOverrides);
            mergeSection(payload, "mobWeapon", mobWeaponRequirements, mobWeaponOverrides);
        }
    }

    private void mergeSection(JsonObject payload, String key, Map<String, ActionRequirement> effective,
                              Map<String, OverrideEntry> owners) {
        if (!payload.has(key) || !payload.get(key).isJsonObject()) return;

        for (Map.Entry<String, JsonElement> entry : payload.getAsJsonObject(key).entrySet()) {
            String pattern = entry.getKey();
            if (owners.containsKey(pattern)) continue;   // a user override on this pattern wins over a pack row

            OverrideEntry override;
            try { override = GSON.fromJson(entry.getValue(), OverrideEntry.class); }
            catch (Exception e) { continue; }

            if (override != null) applyOverride(effective, pattern, override);
        }
    }

    // ==================== OVERRIDE HELPERS ====================

    private void applyOverride(Map<String, ActionRequirement> targetMap, String pattern, OverrideEntry override) {
        if (override.isDisabled()) {
            targetMap.remove(pattern);
        } else {
            ActionRequirement req = override.toActionRequirement();
            if (req != null) {
                targetMap.put(pattern, req);
            }
        }
    }

    // ==================== QUERY METHODS ====================

    /**
     * Check if action requirements feature is enabled.
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Get block tool requirement for a block ID.
     * Returns null if no requirement.
     */
    @Nullable
    public ActionRequirement getBlockToolRequirement(String blockId) {
        return getRequirementByPattern(blockToolRequirements, blockId);
    }

    /**
     * Get mob weapon requirement for a mob ID.
     * Returns null if no requirement.
     */
    @Nullable
    public ActionRequirement getMobWeaponRequirement(String mobId) {
        return getRequirementByPattern(mobWeaponRequirements, mobId);
    }

    /**
     * Get requirement matching an ID using pattern matching (longest match wins).
     */
    @Nullable
    private ActionRequirement getRequirementByPattern(Map<String, ActionRequirement> map, String targetId) {
        if (targetId == null || targetId.isEmpty()) {
            return null;
        }

        // First try exact match for performance.
        ActionRequirement exactMatch = map.get(targetId);
        if (exactMatch != null) {
            return exactMatch;
        }

        // Pattern match with longest-match-wins.
        String bestPattern = null;
        ActionRequirement bestRequirement = null;

        for (Map.Entry<String, ActionRequirement> entry : map.entrySet()) {
            String pattern = entry.getKey();
            if (targetId.contains(pattern)) {
                if (bestPattern == null || pattern.length() > bestPattern.length()) {
                    bestPattern = pattern;
                    bestRequirement = entry.getValue();
                }
            }
        }

        return bestRequirement;
    }

    /**
     * Get all block tool requirements (for UI/debug).
     */
    public Map<String, ActionRequirement> getBlockToolRequirements() {
        return blockToolRequirements;
    }

    /**
     * Get all mob weapon requirements (for UI/debug).
     */
    public Map<String, ActionRequirement> getMobWeaponRequirements() {
        return mobWeaponRequirements;
    }

    /**
     * Get all block tool overrides from config file.
     */
    public Map<String, OverrideEntry> getBlockToolOverrides() {
        return new HashMap<>(blockToolOverrides);
    }

    /**
     * Get all mob weapon overrides from config file.
     */
    public Map<String, OverrideEntry> getMobWeaponOverrides() {
        return new HashMap<>(mobWeaponOverrides);
    }

    /**
     * Check if a block tool pattern is at default value.
     */
    public boolean isBlockToolDefault(String pattern) {
        return !blockToolOverrides.containsKey(pattern);
    }

    /**
     * Check if a mob weapon pattern is at default value.
     */
    public boolean isMobWeaponDefault(String pattern) {
        return !mobWeaponOverrides.containsKey(pattern);
    }

    /**
     * Get default value for a block tool pattern.
     */
    @Nullable
    public ActionRequirement getBlockToolDefaultValue(String pattern) {
        return ActionRequirementsDefaults.getBlockToolDefaults().get(pattern);
    }

    /**
     * Get default value for a mob weapon pattern.
     */
    @Nullable
    public ActionRequirement getMobWeaponDefaultValue(String pattern) {
        return ActionRequirementsDefaults.getMobWeaponDefaults().get(pattern);
    }

    // ==================== SETTER METHODS ====================

    /**
     * Enable or disable action requirements feature.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
    }

    /**
     * Set block tool requirement for a pattern.
     * If the new value matches the default, removes the override.
     */
    public void setBlockToolRequirement(String pattern, List<String> allowedTools) {
        ActionRequirement defaultValue = getBlockToolDefaultValue(pattern);

        boolean matchesDefault = false;
        if (defaultValue != null) {
            // Compare with default.
            matchesDefault = defaultValue.allowedPatterns().equals(allowedTools);
        } else if (allowedTools == null || allowedTools.isEmpty()) {
            // Empty requirement matches "no default".
            matchesDefault = true;
        }

        if (matchesDefault) {
            blockToolOverrides.remove(pattern);
            if (defaultValue != null) {
                blockToolRequirements.put(pattern, defaultValue);
            } else {
                blockToolRequirements.remove(pattern);
            }
        } else {
            OverrideEntry override = new OverrideEntry(allowedTools);
            blockToolOverrides.put(pattern, override);
            ActionRequirement req = override.toActionRequirement();
            if (req != null && req.hasRestriction()) {
                blockToolRequirements.put(pattern, req);
            } else {
                blockToolRequirements.remove(pattern);
            }
        }

        save();
    }

    /**
     * Set mob weapon requirement for a pattern.
     * If the new value matches the default, removes the override.
     */
    public void setMobWeaponRequirement(String pattern, List<String> allowedWeapons) {
        ActionRequirement defaultValue = getMobWeaponDefaultValue(pattern);

        boolean matchesDefault = false;
        if (defaultValue != null) {
            matchesDefault = defaultValue.allowedPatterns().equals(allowedWeapons);
        } else if (allowedWeapons == null || allowedWeapons.isEmpty()) {
            matchesDefault = true;
        }

        if (matchesDefault) {
            mobWeaponOverrides.remove(pattern);
            if (defaultValue != null) {
                mobWeaponRequirements.put(pattern, defaultValue);
            } else {
                mobWeaponRequirements.remove(pattern);
            }
        } else {
            OverrideEntry override = new OverrideEntry(allowedWeapons);
            mobWeaponOverrides.put(pattern, override);
            ActionRequirement req = override.toActionRequirement();
            if (req != null && req.hasRestriction()) {
                mobWeaponRequirements.put(pattern, req);
            } else {
                mobWeaponRequirements.remove(pattern);
            }
        }

        save();
    }

    /**
     * Remove block tool requirement override (revert to default).
     */
    public void removeBlockToolRequirement(String pattern) {
        blockToolOverrides.remove(pattern);
        ActionRequirement defaultValue = getBlockToolDefaultValue(pattern);
        if (defaultValue != null) {
            blockToolRequirements.put(pattern, defaultValue);
        } else {
            blockToolRequirements.remove(pattern);
        }
        save();
    }

    /**
     * Remove mob weapon requirement override (revert to default).
     */
    public void removeMobWeaponRequirement(String pattern) {
        mobWeaponOverrides.remove(pattern);
        ActionRequirement defaultValue = getMobWeaponDefaultValue(pattern);
        if (defaultValue != null) {
            mobWeaponRequirements.put(pattern, defaultValue);
        } else {
            mobWeaponRequirements.remove(pattern);
        }
        save();
    }

    /**
     * Disable block tool requirement for a pattern (removes all restrictions).
     */
    public void disableBlockToolRequirement(String pattern) {
        setBlockToolRequirement(pattern, new ArrayList<>());
    }

    /**
     * Disable mob weapon requirement for a pattern (removes all restrictions).
     */
    public void disableMobWeaponRequirement(String pattern) {
        setMobWeaponRequirement(pattern, new ArrayList<>());
    }

    /**
     * Trim overrides that match their defaults (no longer differ from defaults).
     *
     * @return Number of overrides trimmed
     */
    public int trimRedundantOverrides() {
        int removed = 0;

        // Trim block tool overrides that match defaults.
        Map<String, ActionRequirement> blockDefaults = ActionRequirementsDefaults.getBlockToolDefaults();
        Iterator<Map.Entry<String, OverrideEntry>> blockIterator = blockToolOverrides.entrySet().iterator();
        while (blockIterator.hasNext()) {
            Map.Entry<String, OverrideEntry> entry = blockIterator.next();
            ActionRequirement defaultValue = blockDefaults.get(entry.getKey());
            if (defaultValue != null) {
                ActionRequirement overrideReq = entry.getValue().toActionRequirement();
                if (overrideReq != null && overrideReq.equals(defaultValue)) {
                    blockIterator.remove();
                    removed++;
                }
            }
        }

        // Trim mob weapon overrides that match defaults.
        Map<String, ActionRequirement> mobDefaults = ActionRequirementsDefaults.getMobWeaponDefaults();
        Iterator<Map.Entry<String, OverrideEntry>> mobIterator = mobWeaponOverrides.entrySet().iterator();
        while (mobIterator.hasNext()) {
            Map.Entry<String, OverrideEntry> entry = mobIterator.next();
            ActionRequirement defaultValue = mobDefaults.get(entry.getKey());
            if (defaultValue != null) {
                ActionRequirement overrideReq = entry.getValue().toActionRequirement();
                if (overrideReq != null && overrideReq.equals(defaultValue)) {
                    mobIterator.remove();
                    removed++;
                }
            }
        }

        if (removed > 0) {
            save();
            SafeLog.info("Trimmed " + removed + " redundant action requirement override(s)");
        }

        return removed;
    }

    // ==================== INNER CLASSES ====================

    private static class ConfigData {
        int schemaVersion;
        boolean enabled = false;
        Map<String, OverrideEntry> blockToolOverrides;
        Map<String, OverrideEntry> mobWeaponOverrides;
    }

    /**
     * Override entry from action-requirements.json.
     * allowedPatterns lists the patterns that CAN perform the action; empty means no restriction.
     */
    public static class OverrideEntry {
        public List<String> allowedPatterns = new ArrayList<>();

        public OverrideEntry() {
        }

        public OverrideEntry(List<String> allowedPatterns) {
            this.allowedPatterns = allowedPatterns != null ? new ArrayList<>(allowedPatterns) : new ArrayList<>();
        }

        public boolean isDisabled() {
            return allowedPatterns == null || allowedPatterns.isEmpty();
        }

        @Nullable
        public ActionRequirement toActionRequirement() {
            if (isDisabled()) {
                return ActionRequirement.none();
            }
            return ActionRequirement.requiring(allowedPatterns);
        }

        public static OverrideEntry fromActionRequirement(ActionRequirement req) {
            return new OverrideEntry(req.allowedPatterns());
        }

        public String getSummary() {
            if (isDisabled()) {
                return "Any (no restriction)";
            }
            return String.join(" or ", allowedPatterns);
        }
    }

    private static class ReferenceData {
        String _notice;
        Map<String, OverrideEntry> blockToolRequirements;
        Map<String, OverrideEntry> mobWeaponRequirements;
    }
}
