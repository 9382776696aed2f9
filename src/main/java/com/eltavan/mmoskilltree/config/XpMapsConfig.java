package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.config.defaults.SkillDefaults;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Configuration for all XP-per-event maps.
 */
public class XpMapsConfig extends AbstractOverrideConfig {

    private static XpMapsConfig instance;

    public static final double DISABLED_VALUE = -1.0;
    public static final int SCHEMA_VERSION = 1;

    private final Map<String, Map<String, Double>> xpMaps = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Double>> userOverrides = new ConcurrentHashMap<>();
    /** Layer 2: content-pack XP maps (pack section -> skill id -> pattern -> xp, -1 disables a pattern). */
    private volatile java.util.Map<String, com.google.gson.JsonObject> packLayer = null;
    private volatile boolean packReplace = false;

    private XpMapsConfig() {
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            xpMaps.put(skillName, new ConcurrentHashMap<>());
            userOverrides.put(skillName, new ConcurrentHashMap<>());
        }

        loadDefaults();
    }

    public static XpMapsConfig getInstance() {
        if (instance == null) instance = new XpMapsConfig();
        return instance;
    }

    @Override protected String configName() { return "XpMaps"; }
    @Override protected int schemaVersion() { return SCHEMA_VERSION; }

    // ── AbstractOverrideConfig abstracts ─────────────────────────────────

    @Override
    protected void loadDefaults() {
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            Map<String, Double> defaults = SkillDefaults.getDefaults(skillName);
            if (!defaults.isEmpty()) {
                xpMaps.computeIfAbsent(skillName, k -> new ConcurrentHashMap<>()).putAll(defaults);
            }
        }
        for (String skillId : SkillDefaults.getBuiltinCustomSkillIds()) {
            Map<String, Double> defaults = SkillDefaults.getDefaults(skillId);
            if (!defaults.isEmpty()) {
                xpMaps.computeIfAbsent(skillId.toUpperCase(java.util.Locale.ROOT),
                    k -> new ConcurrentHashMap<>()).putAll(defaults);
            }
        }
    }

    @Override
    protected void clearAll() {
        for (Map<String, Double> map : xpMaps.values()) map.clear();
        for (Map<String, Double> map : userOverrides.values()) map.clear();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        if (data == null || data.xpMaps == null) return;

        for (Map.Entry<String, Map<String, Double>> entry : data.xpMaps.entrySet()) {
            if (entry.getValue() == null) continue;
            String skillId = entry.getKey().toUpperCase(java.util.Locale.ROOT);
            Map<String, Double> effectiveMap = xpMaps.computeIfAbsent(skillId, k -> new ConcurrentHashMap<>());
            Map<String, Double> overrides = userOverrides.computeIfAbsent(skillId, k -> new ConcurrentHashMap<>());

            for (Map.Entry<String, Double> xpEntry : entry.getValue().entrySet()) {
                String pattern = xpEntry.getKey();
                Double value = xpEntry.getValue();
                overrides.put(pattern, value);
                if (value != null && value == DISABLED_VALUE) {
                    effectiveMap.remove(pattern);
                } else if (value != null) {
                    effectiveMap.put(pattern, value);
                }
            }
        }
    }

    @Override
    protected int getOverrideCount() { return countTotalOverrides(); }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        data.xpMaps = new HashMap<>();
        for (Map.Entry<String, Map<String, Double>> entry : userOverrides.entrySet()) {
            if (!entry.getValue().isEmpty()) {
                data.xpMaps.put(entry.getKey(), new HashMap<>(entry.getValue()));
            }
        }
        GSON.toJson(data, writer);
    }

    // ── Defaults reference file ──────────────────────────────────────────

    @Override
    protected String referenceFileName() { return "defaults-xp-maps.json"; }

    @Override
    protected void writeReferenceData(Writer writer) throws IOException {
        ReferenceData data = new ReferenceData();
        data._notice = "AUTO-GENERATED - Do not edit. Shows all default XP values. "
            + "Edit xp-maps.json to override specific values.";
        data.xpMaps = new HashMap<>();

        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            Map<String, Double> defaults = SkillDefaults.getDefaults(skillName);
            if (!defaults.isEmpty()) data.xpMaps.put(skillName, new HashMap<>(defaults));
        }
        for (String skillId : SkillDefaults.getBuiltinCustomSkillIds()) {
            Map<String, Double> defaults = SkillDefaults.getDefaults(skillId);
            if (!defaults.isEmpty()) {
                data.xpMaps.put(skillId.toUpperCase(java.util.Locale.ROOT), new HashMap<>(defaults));
            }
        }
        GSON.toJson(data, writer);
    }

    // ── Content-pack layer ───────────────────────────────────────────────

    /** Accept pack XP-map layers (section -> skillId -> pattern -> xp) and reload with pack-then-owner precedence. */
    public void mergePackLayer(java.util.Map<String, com.google.gson.JsonObject> layer, boolean replace) {
        this.packLayer = layer;
        this.packReplace = replace;
        load(false);
        com.eltavan.mmoskilltree.util.SafeLog.info("[AssetPacks] XP-maps pack layer applied ("
            + (layer == null ? 0 : layer.size()) + " pack section(s), mode=" + (replace ? "replace" : "add") + ")");
    }

    @Override
    protected synchronized void applyPackLayer() {
        java.util.Map<String, com.google.gson.JsonObject> layer = this.packLayer;
        if (layer == null || layer.isEmpty()) return;

        for (com.google.gson.JsonObject payload : layer.values()) {
            for (Map.Entry<String, com.google.gson.JsonElement> skillEntry : payload.entrySet()) {
                if (!skillEntry.getValue().isJsonObject()) continue;
                String skillId = skillEntry.getKey().toUpperCase(java.util.Locale.ROOT);
                com.google.gson.JsonObject patterns = skillEntry.getValue().getAsJsonObject();
                Map<String, Double> effective = xpMaps.computeIfAbsent(skillId, k -> new ConcurrentHashMap<>());
                // Pack values override defaults but yield to a server-owner override for the same pattern.
                Map<String, Double> overrides = userOverrides.getOrDefault(skillId, java.util.Collections.emptyMap());
                if (packReplace) effective.keySet().removeIf(pattern -> !overrides.containsKey(pattern));

                for (Map.Entry<String, com.google.gson.JsonElement> patternEntry : patterns.entrySet()) {
                    String pattern = patternEntry.getKey();
                    if (overrides.containsKey(pattern)) continue;
                    double value;
                    try { value = patternEntry.getValue().getAsDouble(); } catch (Exception ignored) { continue; }
                    if (value == DISABLED_VALUE) {
                        effective.remove(pattern);
                    } else {
                        effective.put(pattern, value);
                    }
                }
            }
        }
    }

    // ── Query helpers ────────────────────────────────────────────────────

    private int countTotalOverrides() {
        int count = 0;
        for (Map<String, Double> overrides : userOverrides.values()) count += overrides.size();
        return count;
    }

    public Map<String, Double> getXpMapByName(String skillId) {
        return xpMaps.getOrDefault(skillId.toUpperCase(java.util.Locale.ROOT), new ConcurrentHashMap<>());
    }

    public Map<String, Double> getOverridesByName(String skillId) {
        return new HashMap<>(userOverrides.getOrDefault(skillId.toUpperCase(java.util.Locale.ROOT), new ConcurrentHashMap<>()));
    }

    /**
     * Get the DEFAULT value for a pattern from defaults - never from user overrides.
     */
    public Double getDefaultValueByName(String skillId, String pattern) {
        Map<String, Double> defaults = SkillDefaults.getDefaults(skillId);
        if (!defaults.isEmpty()) return defaults.get(pattern);
        return null;
    }

    public boolean isDefaultByName(String skillId, String pattern) {
        Map<String, Double> overrides = userOverrides.get(skillId.toUpperCase(java.util.Locale.ROOT));
        return overrides == null || !overrides.containsKey(pattern);
    }

    public void setXpByName(String skillId, String pattern, double xp) {
        String key = skillId.toUpperCase(java.util.Locale.ROOT);
        Double defaultValue = getDefaultValueByName(skillId, pattern);

        if (defaultValue != null && defaultValue == xp) {
            Map<String, Double> overrides = userOverrides.get(key);
            if (overrides != null) overrides.remove(pattern);
            xpMaps.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(pattern, xp);
            SafeLog.info("Removed override for " + key + "/" + pattern + " (matches default)");
        } else {
            userOverrides.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(pattern, xp);
            if (xp == DISABLED_VALUE) {
                Map<String, Double> effective = xpMaps.get(key);
                if (effective != null) effective.remove(pattern);
            } else {
                xpMaps.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).put(pattern, xp);
            }
        }

        save();
    }

    public void removeXpByName(String skillId, String pattern) {
        String key = skillId.toUpperCase(java.util.Locale.ROOT);

        Map<String, Double> overrides = userOverrides.get(key);
        if (overrides != null) overrides.remove(pattern);

        Double defaultValue = getDefaultValueByName(skillId, pattern);
        Map<String, Double> effective = xpMaps.get(key);

        if (defaultValue != null) {
            if (effective != null) effective.put(pattern, defaultValue);
        } else {
            if (effective != null) effective.remove(pattern);
        }
        // The pack layer goes over the default again, as on load (pack value, pack disable, replace mode).
        applyPackLayer();

        save();
    }

    public void resetToDefaultByName(String skillId, String pattern) {
        removeXpByName(skillId, pattern);
    }

    public void disablePatternByName(String skillId, String pattern) {
        setXpByName(skillId, pattern, DISABLED_VALUE);
    }

    // ── Trim / ensure ────────────────────────────────────────────────────

    public int trimRedundantOverrides() {
        int removed = 0;

        for (Map.Entry<String, Map<String, Double>> overrideEntry : userOverrides.entrySet()) {
            String skillId = overrideEntry.getKey();
            Map<String, Double> defaults = SkillDefaults.getDefaults(skillId);
            if (defaults.isEmpty()) continue;

            Iterator<Map.Entry<String, Double>> iterator = overrideEntry.getValue().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, Double> entry = iterator.next();
                Double defaultValue = defaults.get(entry.getKey());
                if (defaultValue != null && defaultValue.equals(entry.getValue())) {
                    iterator.remove();
                    removed++;
                }
            }
        }

        if (removed > 0) {
            save();
            SafeLog.info("Trimmed " + removed + " redundant override(s)");
        }

        return removed;
    }

    /** Writes the defaults reference file; always returns false. */
    public boolean ensureDefaults() {
        writeDefaultsReference();
        return false;
    }

    // Inner classes for JSON serialization

    private static class ConfigData {
        int schemaVersion;
        int configVersion;
        Map<String, Map<String, Double>> xpMaps;
    }

    private static class ReferenceData {
        String _notice;
        Map<String, Map<String, Double>> xpMaps;
    }
}
