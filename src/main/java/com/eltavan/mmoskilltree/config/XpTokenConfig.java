/*
 * Holds the XP token settings: a global enabled flag, a charge duration in ticks, and a definition
 * for each token item, built from hardcoded defaults plus user overrides. Two maps are kept side
 * by side. userOverrides records exactly what the user set and is what gets written out.
 * effectiveDefinitions holds the definition each item actually uses, recomputed whenever an
 * override changes. The constructor fills effectiveDefinitions from the defaults, readOverrides
 * applies saved entries on top, and each mutating method updates both maps before calling save().
 */
package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.config.defaults.XpTokenDefaults;
import com.eltavan.mmoskilltree.xptoken.XpTokenDefinition;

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
 * Configuration loader for XP Token items.
 */
public class XpTokenConfig extends AbstractOverrideConfig {

    private static XpTokenConfig instance;

    public static final int SCHEMA_VERSION = 1;
    /**
     * Fallback charge duration, kept until a loaded config supplies chargeDurationTicks.
     */
    public static final int DEFAULT_CHARGE_TICKS = 20;

    // --- Runtime state ---
    private boolean enabled = true;
    private int chargeDurationTicks = DEFAULT_CHARGE_TICKS;
    /**
     * Definition callers see for each item id: either a default or a default with an override
     * applied. Only ids present in the defaults get an entry here.
     */
    private final ConcurrentHashMap<String, XpTokenDefinition> effectiveDefinitions = new ConcurrentHashMap<>();
    /**
     * Raw override entries keyed by item id, exactly as loaded or set. This may include ids that
     * have no default; those entries are kept and saved but never produce a definition.
     */
    private final ConcurrentHashMap<String, OverrideEntry> userOverrides = new ConcurrentHashMap<>();

    private XpTokenConfig() {
        super();
        // Field initializers run after super() returns, so the maps already exist when
        // loadDefaults fills effectiveDefinitions here.
        loadDefaults();
    }

    public static XpTokenConfig getInstance() {
        if (instance == null) {
            instance = new XpTokenConfig();
        }
        return instance;
    }

    // --- AbstractOverrideConfig implementation ---

    @Override
    protected String configName() {
        return "XpToken";
    }

    @Override
    protected int schemaVersion() {
        return SCHEMA_VERSION;
    }

    @Override
    protected boolean supportsSchemaCheck() {
        return false;
    }

    @Override
    protected boolean supportsReferenceFile() {
        return false;
    }

    @Override
    protected void loadDefaults() {
        // Copies every default definition in; an existing entry with the same id is replaced and
        // other entries stay.
        effectiveDefinitions.putAll(XpTokenDefaults.getAllDefaults());
    }

    @Override
    protected void clearAll() {
        effectiveDefinitions.clear();
        userOverrides.clear();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        // Gson yields null for an empty document, and in that case nothing changes.
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        if (data == null) return;

        // A key missing from the file leaves the current value in place, so a file holding only
        // overrides keeps enabled and the charge duration as they were.
        if (data.enabled != null) {
            this.enabled = data.enabled;
        }
        if (data.chargeDurationTicks != null) {
            this.chargeDurationTicks = data.chargeDurationTicks;
        }

        // Apply overrides
        if (data.overrides != null) {
            for (Map.Entry<String, OverrideEntry> e : data.overrides.entrySet()) {
                String itemId = e.getKey();
                OverrideEntry override = e.getValue();
                // Stored even when the id has no default, so the entry survives the next write.
                userOverrides.put(itemId, override);

                // Rebuild effective definition from current base
                XpTokenDefinition base = effectiveDefinitions.get(itemId);
                // The override is applied to whatever definition the map currently holds for that
                // id; ids without one are skipped.
                if (base != null) {
                    // Check for disabled flag
                    if (override.disabled != null && override.disabled) {
                        effectiveDefinitions.put(itemId, base.withOverrides(
                                override.xpAmount, override.multiplier, override.durationMinutes, true));
                    } else {
                        effectiveDefinitions.put(itemId, base.withOverrides(
                                override.xpAmount, override.multiplier, override.durationMinutes, false));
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
        // Only the raw user overrides are written, not the effective definitions, so default
        // values stay out of the file.
        ConfigData data = new ConfigData();
        // Always stamped with the current version, whatever version was read.
        data.schemaVersion = SCHEMA_VERSION;
        data.enabled = enabled;
        data.chargeDurationTicks = chargeDurationTicks;
        data.overrides = new HashMap<>();

        for (Map.Entry<String, OverrideEntry> e : userOverrides.entrySet()) {
            data.overrides.put(e.getKey(), e.getValue());
        }

        GSON.toJson(data, writer);
    }

    // --- CRUD: Override ---

    /**
     * Set any combination of override fields for an item. Null args leave the field unchanged.
     */
    public void setOverride(@Nonnull String itemId, @Nullable Long xpAmount,
                            @Nullable Double multiplier, @Nullable Integer durationMinutes) {
        // Merges into any existing entry. For example, with an entry holding xpAmount 500,
        // setOverride(id, null, 2.0, null) keeps xpAmount 500 and sets multiplier 2.0.
        OverrideEntry entry = userOverrides.get(itemId);
        if (entry == null) entry = new OverrideEntry();
        if (xpAmount != null) entry.xpAmount = xpAmount;
        if (multiplier != null) entry.multiplier = multiplier;
        if (durationMinutes != null) entry.durationMinutes = durationMinutes;
        userOverrides.put(itemId, entry);

        // Recompute effective (preserve current disabled state)
        XpTokenDefinition defaultDef = XpTokenDefaults.getAllDefaults().get(itemId);
        if (defaultDef != null) {
            boolean disabled = entry.disabled != null && entry.disabled;
            effectiveDefinitions.put(itemId, defaultDef.withOverrides(
                    entry.xpAmount, entry.multiplier, entry.durationMinutes, disabled));
        }

        save();
    }

    /**
     * Set the disabled override for an item.
     * @param disabled true to disable, false to re-enable
     */
    public void setDisabled(@Nonnull String itemId, boolean disabled) {
        OverrideEntry entry = userOverrides.get(itemId);
        if (entry == null) entry = new OverrideEntry();
        // The entry's other override fields are kept; only the flag changes.
        entry.disabled = disabled;
        userOverrides.put(itemId, entry);

        XpTokenDefinition defaultDef = XpTokenDefaults.getAllDefaults().get(itemId);
        if (defaultDef != null) {
            effectiveDefinitions.put(itemId, defaultDef.withOverrides(
                    entry.xpAmount, entry.multiplier, entry.durationMinutes, disabled));
        }

        save();
    }

    /**
     * Remove override, revert to default.
     */
    public void removeOverride(@Nonnull String itemId) {
        // Drops every field of the entry, including the disabled flag.
        userOverrides.remove(itemId);

        XpTokenDefinition defaultDef = XpTokenDefaults.getAllDefaults().get(itemId);
        if (defaultDef != null) {
            // Reverts to the plain default; for an id without a default, only the stored entry is
            // removed.
            effectiveDefinitions.put(itemId, defaultDef);
        }

        save();
    }

    /**
     * Check if an item has a user override.
     */
    public boolean hasOverride(@Nonnull String itemId) {
        return userOverrides.containsKey(itemId);
    }

    /**
     * Get the default definition for an item (ignoring overrides).
     */
    @Nullable
    public XpTokenDefinition getDefaultDefinition(@Nonnull String itemId) {
        // Reads the defaults directly, so the result ignores both overrides and the disabled flag.
        return XpTokenDefaults.getAllDefaults().get(itemId);
    }

    /**
     * Enable/disable all tokens globally.
     */
    public void setEnabled(boolean enabled) {
        // Only the global flag changes; definitions and overrides are left as they are.
        this.enabled = enabled;
        save();
    }

    /**
     * Trim overrides that match their defaults.
     *
     * @return count of trimmed entries
     */
    public int trimRedundantOverrides() {
        Map<String, XpTokenDefinition> defaults = XpTokenDefaults.getAllDefaults();
        List<String> toRemove = new ArrayList<>();

        // An entry is redundant when each field is either unset or equal to the default and the
        // entry does not disable the token. For example, an xpAmount equal to the default xp with
        // every other field null is trimmed. Entries for ids without a default are never trimmed.
        for (Map.Entry<String, OverrideEntry> e : userOverrides.entrySet()) {
            String itemId = e.getKey();
            OverrideEntry override = e.getValue();
            XpTokenDefinition defaultDef = defaults.get(itemId);
            if (defaultDef == null) continue;

            boolean xpMatch = override.xpAmount == null || override.xpAmount.longValue() == defaultDef.getXpAmount();
            // Exact double equality, so only a value identical to the default multiplier counts as
            // matching.
            boolean multMatch = override.multiplier == null || override.multiplier.doubleValue() == defaultDef.getMultiplier();
            boolean durMatch = override.durationMinutes == null || override.durationMinutes.intValue() == defaultDef.getDurationMinutes();
            // A flag of false counts the same as an unset one, so an entry holding only
            // disabled=false is trimmed.
            boolean notDisabled = override.disabled == null || !override.disabled;

            if (xpMatch && multMatch && durMatch && notDisabled) {
                toRemove.add(itemId);
            }
        }

        // Removal happens in a second pass after the scan; each trimmed id goes back to its plain
        // default.
        for (String itemId : toRemove) {
            userOverrides.remove(itemId);
            XpTokenDefinition defaultDef = defaults.get(itemId);
            if (defaultDef != null) {
                effectiveDefinitions.put(itemId, defaultDef);
            }
        }

        // Writes only when at least one entry was removed.
        if (!toRemove.isEmpty()) {
            save();
        }
        return toRemove.size();
    }

    // --- Queries ---

    public boolean isEnabled() {
        return enabled;
    }

    public int getChargeDurationTicks() {
        return chargeDurationTicks;
    }

    @Nullable
    public XpTokenDefinition getDefinition(@Nonnull String itemId) {
        // Null for ids that are not among the defaults.
        return effectiveDefinitions.get(itemId);
    }

    public Map<String, XpTokenDefinition> getAllDefinitions() {
        // Returns a new map, so changes the caller makes to it do not reach this config.
        return new HashMap<>(effectiveDefinitions);
    }

    public int getTokenCount() {
        return effectiveDefinitions.size();
    }

    // --- Internal data classes ---

    private static class ConfigData {
        /**
         * Mirrors the saved JSON. Boxed types let a missing key read as null, which readOverrides
         * treats as "keep the current value".
         */
        Integer schemaVersion;
        Boolean enabled;
        Integer chargeDurationTicks;
        Map<String, OverrideEntry> overrides;
    }

    static class OverrideEntry {
        /**
         * All fields are boxed so that null means "not overridden"; withOverrides receives them as
         * they are.
         */
        Long xpAmount;
        Double multiplier;
        Integer durationMinutes;
        Boolean disabled;
    }
}
