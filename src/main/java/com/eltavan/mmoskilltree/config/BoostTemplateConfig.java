package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.boost.BoostPermission;
import com.eltavan.mmoskilltree.boost.BoostTemplateDefinition;
import com.eltavan.mmoskilltree.config.defaults.BoostTemplateDefaults;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Configuration manager for boost template definitions.
 * Stores default boost templates and supports runtime overrides for multiplier,
 * duration, cooldown, and disabled state.
 *
 * <p>The overrides file stores only user changes from defaults.
 */
public class BoostTemplateConfig extends AbstractOverrideConfig {

    private static BoostTemplateConfig instance;

    @Override protected String configName() { return "BoostTemplate"; }
    @Override protected int schemaVersion() { return SCHEMA_VERSION; }
    @Override protected boolean supportsSchemaCheck() { return false; } // uses custom reader
    @Override protected boolean supportsReferenceFile() { return false; }

    /** Schema version of the overrides file. */
    public static final int SCHEMA_VERSION = 1;

    private final ConcurrentHashMap<String, BoostTemplateDefinition> effectiveDefinitions = new ConcurrentHashMap<>();
    // User overrides from the overrides file
    private final ConcurrentHashMap<String, OverrideEntry> userOverrides = new ConcurrentHashMap<>();

    // Pack layer (set via mergePackLayer; merged into effectiveDefinitions on reload)
    private volatile java.util.Map<String, com.google.gson.JsonObject> packLayer;
    private volatile boolean packReplace;

    // Gson is inherited from AbstractOverrideConfig

    private BoostTemplateConfig() {
        loadDefaults();
    }

    /**
     * Gets the singleton instance of the boost template config.
     */
    public static BoostTemplateConfig getInstance() {
        // Unlike BonusDropsConfig, this lazy init is not synchronized, so concurrent first calls
        // can build two instances.
        if (instance == null) {
            instance = new BoostTemplateConfig();
        }
        return instance;
    }

    /**
     * Loads default boost template definitions from code.
     */
    @Override
    protected void loadDefaults() {
        effectiveDefinitions.putAll(BoostTemplateDefaults.getAllDefaults());
    }

    /**
     * Clears all definitions and overrides before reload.
     */
    @Override
    protected void clearAll() {
        effectiveDefinitions.clear();
        userOverrides.clear();
    }

    /**
     * Reads overrides file and merges user changes over defaults.
     */
    @Override
    protected void readOverrides(Reader reader) throws Exception {
        // A file without an overrides map leaves the defaults untouched; a null Gson result is
        // tolerated the same way.
        ConfigData data = GSON.fromJson(reader, ConfigData.class);

        if (data != null && data.overrides != null) {
            for (var entry : data.overrides.entrySet()) {
                String templateId = entry.getKey();
                OverrideEntry override = entry.getValue();

                // Store for saving back later
                userOverrides.put(templateId, override);

                // Get the base definition (built-in or custom)
                BoostTemplateDefinition base = effectiveDefinitions.get(templateId);

                // Overrides are laid over whatever is already effective, so readOverrides has to
                // run after loadDefaults has filled the map.
                if (base != null) {
                    // Merge with override, honoring its disabled flag if present
                    boolean disabled = override.disabled != null && override.disabled;
                    effectiveDefinitions.put(templateId, base.withOverrides(
                        override.multiplier,
                        override.durationMinutes,
                        override.cooldownMinutes,
                        disabled
                    ));
                } else {
                    // Check if this is a valid permission-based template not in defaults
                    BoostPermission bp = BoostPermission.parseFromPermission(templateId);
                    // An override key that is neither a default nor a parseable permission is
                    // still kept in userOverrides and saved back, though it adds no definition.
                    if (bp != null) {
                        BoostTemplateDefinition customDef = BoostTemplateDefinition.fromPermission(bp);
                        boolean disabled = override.disabled != null && override.disabled;
                        // A permission-derived template from the file takes its multiplier,
                        // duration, cooldown and disabled overrides here.
                        effectiveDefinitions.put(templateId, customDef.withOverrides(
                            override.multiplier,
                            override.durationMinutes,
                            override.cooldownMinutes,
                            disabled
                        ));
                    }
                }
            }
        }
    }

    @Override
    protected int getOverrideCount() {
        return userOverrides.size();
    }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        data.overrides = new HashMap<>();

        for (var entry : userOverrides.entrySet()) {
            data.overrides.put(entry.getKey(), entry.getValue());
        }

        GSON.toJson(data, writer);
    }

    /**
     * Stores the merged pack layer and reloads effective state so the layer is applied.
     */
    public void mergePackLayer(java.util.Map<String, com.google.gson.JsonObject> layer, boolean replace) {
        this.packLayer = layer;
        this.packReplace = replace;
        // Pack layers are applied through a full reload, so defaults and user overrides are
        // rebuilt before the layer is replayed.
        load(false);
        SafeLog.info("[AssetPacks] Boost-templates pack layer applied ("
                + (layer == null ? 0 : layer.size()) + " section(s), mode="
                + (replace ? "replace" : "add") + ")");
    }

    /**
     * Replays the pack layer over the effective definitions. In replace mode, every definition
     * without a user override is dropped first. Templates with a user override are left alone;
     * entries that cannot be read are skipped.
     */
    @Override
    protected synchronized void applyPackLayer() {
        java.util.Map<String, com.google.gson.JsonObject> layer = packLayer;
        if (layer == null || layer.isEmpty()) return;
        if (packReplace) {
            // Replace mode keeps only templates that have a user override; every other default is
            // dropped before the pack entries are added.
            effectiveDefinitions.keySet().removeIf(id -> !userOverrides.containsKey(id));
        }
        for (var payload : layer.values()) {
            for (var entry : payload.entrySet()) {
                String templateId = entry.getKey();
                // Template ids with a user override are skipped, so a pack never changes what the
                // owner has set.
                if (userOverrides.containsKey(templateId)) continue; // user override always wins
                OverrideEntry override;
                try {
                    // An entry that cannot be read is skipped silently, and the rest of the layer
                    // still applies.
                    override = GSON.fromJson(entry.getValue(), OverrideEntry.class);
                } catch (Exception e) {
                    continue;
                }
                if (override == null) continue;
                boolean disabled = override.disabled != null && override.disabled;
                BoostTemplateDefinition base = effectiveDefinitions.get(templateId);
                if (base != null) {
                    effectiveDefinitions.put(templateId,
                            base.withOverrides(override.multiplier, override.durationMinutes,
                                    override.cooldownMinutes, disabled));
                } else {
                    BoostPermission bp = BoostPermission.parseFromPermission(templateId);
                    if (bp != null) {
                        BoostTemplateDefinition customDef = BoostTemplateDefinition.fromPermission(bp);
                        effectiveDefinitions.put(templateId,
                                customDef.withOverrides(override.multiplier, override.durationMinutes,
                                        override.cooldownMinutes, disabled));
                    }
                }
            }
        }
    }

    /**
     * Sets multiplier, duration, and cooldown overrides for a boost template.
     * Does not modify disabled state.
     *
     * @param templateId The boost template ID (e.g., "Mining_1")
     * @param multiplier New multiplier, or null to keep current
     * @param durationMinutes New duration in minutes, or null to keep current
     * @param cooldownMinutes New cooldown in minutes, or null to keep current
     */
    public void setOverride(@Nonnull String templateId, @Nullable Double multiplier,
                           @Nullable Integer durationMinutes, @Nullable Integer cooldownMinutes) {
        // Update or create override entry
        OverrideEntry entry = userOverrides.get(templateId);
        if (entry == null) {
            entry = new OverrideEntry();
        }
        if (multiplier != null) {
            entry.multiplier = multiplier;
        }
        if (durationMinutes != null) {
            entry.durationMinutes = durationMinutes;
        }
        if (cooldownMinutes != null) {
            entry.cooldownMinutes = cooldownMinutes;
        }
        // The entry goes back into the map even when no argument was non-null, so a call with all
        // nulls still records an empty override.
        userOverrides.put(templateId, entry);

        // Update effective definition
        BoostTemplateDefinition baseDef = baseDefinition(templateId);
        if (baseDef != null) {
            boolean disabled = entry.disabled != null && entry.disabled;
            // The rebuild starts from the base definition, not the current effective definition, so
            // any pack-layer change to this template is dropped until the next reload.
            effectiveDefinitions.put(templateId, baseDef.withOverrides(
                entry.multiplier, entry.durationMinutes, entry.cooldownMinutes, disabled));
        }

        save();
    }

    /**
     * Sets the disabled state for a boost template.
     * Does not modify multiplier/duration/cooldown.
     *
     * @param templateId The boost template ID (e.g., "Mining_1")
     * @param disabled Whether the template should be disabled
     */
    public void setDisabled(@Nonnull String templateId, boolean disabled) {
        // Update or create override entry
        OverrideEntry entry = userOverrides.get(templateId);
        if (entry == null) {
            entry = new OverrideEntry();
        }
        // A stored false is persisted as an explicit flag and is not the same as null;
        // trimRedundantOverrides treats both as not disabled.
        entry.disabled = disabled;
        userOverrides.put(templateId, entry);

        // Update effective definition
        BoostTemplateDefinition baseDef = baseDefinition(templateId);
        if (baseDef != null) {
            effectiveDefinitions.put(templateId, baseDef.withOverrides(
                entry.multiplier, entry.durationMinutes, entry.cooldownMinutes, disabled));
        }

        save();
    }

    /**
     * The code default of a template or, for a custom template, its permission-derived
     * definition, as a load builds it; null when the id is neither.
     */
    @Nullable
    private static BoostTemplateDefinition baseDefinition(@Nonnull String templateId) {
        BoostTemplateDefinition defaultDef = BoostTemplateDefaults.getAllDefaults().get(templateId);
        if (defaultDef != null) return defaultDef;
        BoostPermission bp = BoostPermission.parseFromPermission(templateId);
        return bp == null ? null : BoostTemplateDefinition.fromPermission(bp);
    }

    /**
     * Adds a custom boost template definition for a permission not in defaults.
     * Use this to add support for custom/unknown permission IDs.
     *
     * @param templateId The boost template ID (permission node, e.g., "Mining_5")
     * @return true if added successfully, false if already exists or invalid format
     */
    public boolean addCustomTemplate(@Nonnull String templateId) {
        // Already exists?
        if (effectiveDefinitions.containsKey(templateId)) {
            return false;
        }

        // Try to parse as permission
        BoostPermission bp = BoostPermission.parseFromPermission(templateId);
        if (bp == null) {
            return false;
        }

        // Create default definition
        BoostTemplateDefinition def = BoostTemplateDefinition.fromPermission(bp);
        // The template is effective at once at its permission-derived defaults, and the empty
        // override entry below is what makes it survive a reload.
        effectiveDefinitions.put(templateId, def);

        // Create empty override entry to persist the custom template
        OverrideEntry entry = new OverrideEntry();
        userOverrides.put(templateId, entry);

        save();
        return true;
    }

    /**
     * Removes a custom boost template entirely.
     * Built-in templates cannot be removed.
     *
     * @param templateId The boost template ID
     * @return true if removed, false for a built-in template
     */
    public boolean removeTemplate(@Nonnull String templateId) {
        // Cannot remove built-in templates
        if (BoostTemplateDefaults.getAllDefaults().containsKey(templateId)) {
            // Returns false for a built-in template; for any other id it returns true even if
            // nothing by that name existed.
            return false;
        }

        // Remove from both maps
        userOverrides.remove(templateId);
        effectiveDefinitions.remove(templateId);

        save();
        return true;
    }

    /**
     * Checks if a boost template is a custom (non-default) template.
     *
     * @param templateId The boost template ID
     * @return true if this is a custom template
     */
    public boolean isCustomTemplate(@Nonnull String templateId) {
        return !BoostTemplateDefaults.getAllDefaults().containsKey(templateId) &&
               effectiveDefinitions.containsKey(templateId);
    }

    /**
     * Removes all overrides for a boost template, reverting to defaults.
     *
     * @param templateId The boost template ID
     */
    public void removeOverride(@Nonnull String templateId) {
        userOverrides.remove(templateId);

        // Reset to default definition
        BoostTemplateDefinition defaultDef = BoostTemplateDefaults.getAllDefaults().get(templateId);
        if (defaultDef != null) {
            // Reverting puts back the code default and not any pack-layer value, until the next
            // reload replays the pack.
            effectiveDefinitions.put(templateId, defaultDef);
        } else {
            // Custom template with no defaults - remove entirely
            effectiveDefinitions.remove(templateId);
        }

        save();
    }

    /**
     * Checks if a boost template has any user overrides.
     */
    public boolean hasOverride(@Nonnull String templateId) {
        return userOverrides.containsKey(templateId);
    }

    /**
     * Gets the default (code-defined) definition for a boost template.
     * Returns null if no default exists (custom template).
     */
    @Nullable
    public BoostTemplateDefinition getDefaultDefinition(@Nonnull String templateId) {
        return BoostTemplateDefaults.getAllDefaults().get(templateId);
    }

    /**
     * Removes any override entries that are identical to the code defaults,
     * and applies the code defaults to the effective definitions.
     *
     * @return Number of redundant overrides removed
     */
    public int trimRedundantOverrides() {
        java.util.Map<String, BoostTemplateDefinition> defaults = BoostTemplateDefaults.getAllDefaults();
        List<String> toRemove = new ArrayList<>();

        for (var entry : userOverrides.entrySet()) {
            String templateId = entry.getKey();
            OverrideEntry override = entry.getValue();
            BoostTemplateDefinition defaultDef = defaults.get(templateId);

            // Custom templates are never trimmed, since their override entry is what keeps them
            // across reloads.
            if (defaultDef == null) {
                // Custom template - keep the override, don't touch
                continue;
            }

            // Check if all override values match the defaults
            boolean multMatch = (override.multiplier == null) ||
                    (override.multiplier == defaultDef.getMultiplier());
            boolean durMatch = (override.durationMinutes == null) ||
                    (override.durationMinutes == defaultDef.getDurationMinutes());
            boolean cdMatch = (override.cooldownMinutes == null) ||
                    (override.cooldownMinutes == defaultDef.getCooldownMinutes());
            // An override that does not disable the template counts as matching
            boolean notDisabled = (override.disabled == null || !override.disabled);

            // An override that sets no fields and does not disable counts as redundant and is
            // removed.
            if (multMatch && durMatch && cdMatch && notDisabled) {
                toRemove.add(templateId);
            }
        }

        // Remove redundant overrides and apply defaults to effective definitions
        for (String templateId : toRemove) {
            userOverrides.remove(templateId);
            // Apply default definition to effective
            BoostTemplateDefinition defaultDef = defaults.get(templateId);
            if (defaultDef != null) {
                effectiveDefinitions.put(templateId, defaultDef);
            }
        }

        if (!toRemove.isEmpty()) {
            // The file is written only when something was removed.
            save();
        }

        return toRemove.size();
    }

    /**
     * Gets the boost template definition by ID.
     *
     * @param templateId Template ID (e.g., "Mining_1")
     * @return The definition, or null if not found
     */
    @Nullable
    public BoostTemplateDefinition getDefinition(@Nonnull String templateId) {
        return effectiveDefinitions.get(templateId);
    }

    /**
     * Gets all boost template definitions.
     */
    public Map<String, BoostTemplateDefinition> getAllDefinitions() {
        // A copy is returned, so callers cannot change the effective map through it.
        return new HashMap<>(effectiveDefinitions);
    }

    /**
     * Gets the number of effective template definitions.
     */
    public int getTemplateCount() {
        return effectiveDefinitions.size();
    }

    // ==================== Data Classes ====================

    /**
     * Root object for JSON serialization.
     */
    private static class ConfigData {
        Integer schemaVersion;

        Map<String, OverrideEntry> overrides;
    }

    /**
     * Override entry for a boost template.
     */
    /* package */ static class OverrideEntry {
        Double multiplier;

        Integer durationMinutes;

        Integer cooldownMinutes;

        Boolean disabled;
    }
}
