package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.config.defaults.xp.MobKillXpDefaults;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Manages mob kill XP via the override system.
 *
 * <ul>
 *   <li>{@code defaults-mob-kill-xp.json} — effective-defaults reference. Generated
 *       from {@link MobKillXpDefaults}; NEVER read as overrides. Server owners read it to
 *       understand current defaults.</li>
 *   <li>{@code mob-kill-xp.json} — server owner overrides only.</li>
 * </ul>
 *
 * <p>Pattern matching is substring: a mob matches if its creature id contains the pattern. Longest
 * matching pattern wins. {@code ""} matches everything (global default). Value {@code 0} can be
 * overridden to a positive value. Value {@code -1} disables a default pattern.</p>
 */
public class MobKillXpConfig extends AbstractOverrideConfig {

    private static MobKillXpConfig instance;

    /** Sentinel: a pattern with value -1 is disabled (does not grant XP). */
    public static final double DISABLED_VALUE = -1;

    public static final int SCHEMA_VERSION = 1;

    /** Effective map: pattern to xp (recomputed after each load/merge). */
    private final Map<String, Double> mobXpMap = new ConcurrentHashMap<>();

    /** User overrides (patterns from mob-kill-xp.json). */
    private final Map<String, Double> userOverrides = new ConcurrentHashMap<>();

    /** Pack layer: section name to pattern payload. Null when absent. */
    private volatile Map<String, JsonObject> packLayer;
    private volatile boolean packReplace;

    /** Whether weapon XP scaling applies to mob-kill XP (applies to all mobs). */
    private boolean weaponXpScaling = true;

    private MobKillXpConfig() {
        loadDefaults();
    }

    public static MobKillXpConfig getInstance() {
        if (instance == null) {
            instance = new MobKillXpConfig();
        }
        return instance;
    }


    // ═══════════════════════════════════════════════════════════════
    // AbstractOverrideConfig hooks
    // ═══════════════════════════════════════════════════════════════

    @Override protected String configName() { return "MobKillXp"; }
    @Override protected int schemaVersion() { return SCHEMA_VERSION; }

    @Override
    protected void loadDefaults() {
        mobXpMap.putAll(defaultsAsDouble());
    }

    @Override
    protected void clearAll() {
        mobXpMap.clear();
        userOverrides.clear();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        if (data == null) return;
        this.weaponXpScaling = data.weaponXpScaling;
        if (data.overrides == null) data.overrides = new HashMap<>();
        for (Map.Entry<String, Double> entry : data.overrides.entrySet()) {
            String pattern = entry.getKey();
            Double value = entry.getValue();
            // ConcurrentHashMap rejects null values
            if (value == null) continue;
            userOverrides.put(pattern, value);
            if (value != null && value == DISABLED_VALUE) {
                mobXpMap.remove(pattern);
            } else if (value != null) {
                mobXpMap.put(pattern, value);
            }
        }
    }

    @Override
    protected int getOverrideCount() { return userOverrides.size(); }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        data.weaponXpScaling = weaponXpScaling;
        data.overrides = new HashMap<>(userOverrides);
        GSON.toJson(data, writer);
    }

    @Override protected String referenceFileName() { return "defaults-mob-kill-xp.json"; }

    @Override
    protected void writeReferenceData(Writer writer) throws IOException {
        ReferenceData data = new ReferenceData();
        data._notice = "AUTO-GENERATED - Do not edit. Shows all default mob kill XP values. "
            + "Edit mob-kill-xp.json to override specific values.";
        data.mobXpMap = defaultsAsDouble();
        GSON.toJson(data, writer);
    }

    @Override
    protected void onReloadDefaults() {
        // Restore the default before the override file is read again.
        this.weaponXpScaling = true;
    }


    // ═══════════════════════════════════════════════════════════════
    // Modular Pack Layer
    // ═══════════════════════════════════════════════════════════════

    /**
     * Set the mob-kill-XP pack layer and reload defaults+pack+overrides.
     */
    public void mergePackLayer(Map<String, JsonObject> layer, boolean replace) {
        this.packLayer = layer;
        this.packReplace = replace;
        load(false);
        SafeLog.info("[AssetPacks] Mob-kill-XP pack layer applied ("
            + (layer == null ? 0 : layer.size()) + " section(s), mode=" + (replace ? "replace" : "add") + ")");
    }

    @Override
    protected synchronized void applyPackLayer() {
        Map<String, JsonObject> layer = this.packLayer;
        if (layer == null || layer.isEmpty()) return;
        // Pack replace drops the baseline pattern map (not user overrides); pack values then apply
        // below user overrides — explicit server owner settings always win.
        if (packReplace) {
            mobXpMap.keySet().removeIf(p -> !userOverrides.containsKey(p));
        }
        for (JsonObject payload : layer.values()) {
            for (Map.Entry<String, JsonElement> entry : payload.entrySet()) {
                String pattern = entry.getKey();
                if (userOverrides.containsKey(pattern)) continue; // server owner wins
                double value;
                try { value = entry.getValue().getAsDouble(); } catch (Exception ignored) { continue; }
                if (value == DISABLED_VALUE) mobXpMap.remove(pattern);
                else mobXpMap.put(pattern, value);
            }
        }
    }


    // ═══════════════════════════════════════════════════════════════
    // Public API
    // ═══════════════════════════════════════════════════════════════

    /**
     * Look up XP for a mob type using substring matching. Longest matching pattern wins.
     *
     * @return XP value, or 0 if no pattern matches.
     */
    public double getXpForMob(@Nullable String mobType) {
        String mob = mobType == null ? "" : mobType;
        String bestPattern = null;
        Double bestXp = null;
        for (Map.Entry<String, Double> entry : mobXpMap.entrySet()) {
            String pattern = entry.getKey();
            if (pattern.isEmpty() || mob.contains(pattern)) {
                if (bestPattern == null || pattern.length() > bestPattern.length()) {
                    bestPattern = pattern;
                    bestXp = entry.getValue();
                }
            }
        }
        return bestXp != null ? bestXp : 0.0;
    }

    /** Check if the mob type matches any non-empty pattern in the effective map. */
    public boolean hasExplicitMatch(@Nullable String mobType) {
        if (mobType == null || mobType.isEmpty()) return false;
        for (String pattern : mobXpMap.keySet()) {
            if (!pattern.isEmpty() && mobType.contains(pattern)) return true;
        }
        return false;
    }

    /** Complete effective map (defaults + overrides). */
    public Map<String, Double> getEffectiveMap() { return new HashMap<>(mobXpMap); }

    /** User overrides only. */
    public Map<String, Double> getOverrides() { return new HashMap<>(userOverrides); }

    /** The hard-coded defaults. */
    public Map<String, Double> getDefaults() { return defaultsAsDouble(); }

    public boolean isDefault(String pattern) { return !userOverrides.containsKey(pattern); }

    @Nullable
    public Double getDefaultValue(String pattern) {
        Long v = MobKillXpDefaults.getDefaults().get(pattern);
        return v != null ? v.doubleValue() : null;
    }

    /** Override a pattern with the given XP. Deletes the override if it matches the default. */
    public void setXp(String pattern, double xp) {
        Double defaultValue = getDefaultValue(pattern);
        if (defaultValue != null && defaultValue.doubleValue() == xp) {
            userOverrides.remove(pattern);
            mobXpMap.put(pattern, xp);
        } else {
            userOverrides.put(pattern, xp);
            if (xp == DISABLED_VALUE) mobXpMap.remove(pattern);
            else mobXpMap.put(pattern, xp);
        }
        save();
    }

    public void removeXp(String pattern) {
        userOverrides.remove(pattern);
        Double defaultValue = getDefaultValue(pattern);
        if (defaultValue != null) mobXpMap.put(pattern, defaultValue);
        else mobXpMap.remove(pattern);
        save();
    }

    /** Disable a pattern: register DISABLED_VALUE so the effective map drops it. */
    public void disablePattern(String pattern) {
        setXp(pattern, DISABLED_VALUE);
    }

    public boolean isWeaponXpScaling() { return weaponXpScaling; }
    public void setWeaponXpScaling(boolean weaponXpScaling) {
        this.weaponXpScaling = weaponXpScaling;
        save();
    }

    /** Remove overrides whose value equals its default. */
    public int trimRedundantOverrides() {
        int removed = 0;
        Map<String, Double> defaults = defaultsAsDouble();
        Iterator<Map.Entry<String, Double>> it = userOverrides.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Double> entry = it.next();
            Double defaultValue = defaults.get(entry.getKey());
            if (defaultValue != null && defaultValue.equals(entry.getValue())) {
                it.remove();
                removed++;
            }
        }
        if (removed > 0) {
            save();
            SafeLog.info("Trimmed " + removed + " redundant mob kill XP override(s)");
        }
        return removed;
    }


    // ═══════════════════════════════════════════════════════════════
    // Defaults view
    // ═══════════════════════════════════════════════════════════════

    /** Convert MobKillXpDefaults long map to a double map. */
    private static Map<String, Double> defaultsAsDouble() {
        Map<String, Long> raw = MobKillXpDefaults.getDefaults();
        Map<String, Double> out = new HashMap<>(raw.size());
        for (Map.Entry<String, Long> e : raw.entrySet()) {
            out.put(e.getKey(), e.getValue().doubleValue());
        }
        return out;
    }


    // ═══════════════════════════════════════════════════════════════
    // Data classes
    // ═══════════════════════════════════════════════════════════════

    /** Config data for override file */
    private static class ConfigData {
        int schemaVersion;
        boolean weaponXpScaling = true;
        Map<String, Double> overrides;
    }

    /** Reference data for defaults file (default values only) */
    private static class ReferenceData {
        String _notice;
        Map<String, Double> mobXpMap;
    }

}
