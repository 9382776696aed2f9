package com.eltavan.mmoskilltree.config;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.eltavan.common.factor.FactorFormula;
import com.eltavan.mmoskilltree.config.defaults.xp.MobDropCommandsDefaults;
import com.eltavan.mmoskilltree.skill.MobDropEntry;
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
 * Manages mob drop command pools via the override system.
 *
 * <ul>
 *   <li>Defaults come from {@link MobDropCommandsDefaults}; no reference file is written.</li>
 *   <li>{@code mob-drop-commands.json} — server-owner file. Contains overrides only as structured entries.</li>
 * </ul>
 *
 * <p>Effective map keys are patterns (substring-matched against mob type IDs).
 * User overrides replace or extend default entries.</p>
 */
public class MobDropCommandsConfig extends AbstractOverrideConfig {

    private static MobDropCommandsConfig instance;
    /**
     * Written to each saved file.
     */
    public static final int SCHEMA_VERSION = 4;

    // One-shot deprecation warnings — the keys no longer do anything, so a stale carried-forward file
    // would otherwise fail only silently.
    private boolean warnedAboutRequiredTier;
    private boolean warnedAboutDelay;

    /** Effective map: pattern key → MobDropEntry. */
    private final Map<String, MobDropEntry> effectiveMap = new ConcurrentHashMap<>();

    /** Track which entries are user overrides: pattern → MobDropEntry */
    private final Map<String, MobDropEntry> userOverrides = new ConcurrentHashMap<>();

    /** Default entries */
    private Map<String, MobDropEntry> defaultEntries = new HashMap<>();

    private MobDropCommandsConfig() {}

    public static MobDropCommandsConfig getInstance() {
        // Not synchronized, so the first calls must not race across threads.
        if (instance == null) {
            instance = new MobDropCommandsConfig();
        }
        return instance;
    }


    // ═══════════════════════════════════════════════════════════════
    // AbstractOverrideConfig hooks
    // ═══════════════════════════════════════════════════════════════

    @Override protected String configName() { return "MobDropCommands"; }
    @Override protected int schemaVersion() { return SCHEMA_VERSION; }

    @Override
    protected void loadDefaults() {
        // The effective map gets the defaults here; readOverrides then rebuilds it once overrides
        // are known.
        defaultEntries = MobDropCommandsDefaults.getDefaults();
        for (Map.Entry<String, MobDropEntry> entry : defaultEntries.entrySet()) {
            effectiveMap.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    protected void clearAll() {
        effectiveMap.clear();
        userOverrides.clear();
        // A fresh map replaces the defaults instead of clearing them, so the map returned by
        // getDefaults is never emptied.
        defaultEntries = new HashMap<>();
    }

    @Override
    protected void readOverrides(Reader reader) throws Exception {
        ConfigData data = GSON.fromJson(reader, ConfigData.class);
        // An empty or unreadable-to-null file leaves the defaults loaded by loadDefaults in
        // effect.
        if (data == null || data.overrides == null) return;

        for (Map.Entry<String, OverrideData> entry : data.overrides.entrySet()) {
            String pattern = entry.getKey();
            OverrideData od = entry.getValue();
            // A null override value is skipped, so that pattern keeps its default.
            if (od == null) continue;

            List<MobDropEntry.MobDropPool> pools = new ArrayList<>();
            if (od.pools != null) {
                for (PoolData pd : od.pools) {
                    pools.add(parsePool(pd));
                }
            }
            // Each override holds only the user's pools; merging with defaults happens in
            // rebuildEffectiveMap.
            MobDropEntry overrideEntry = new MobDropEntry(pools, od.disabled);
            userOverrides.put(pattern, overrideEntry);
        }
        rebuildEffectiveMap();
    }

    private MobDropEntry.MobDropPool parsePool(PoolData pd) {
        MobDropEntry.MobDropNotification notification = null;
        if (pd.notification != null) {
            notification = new MobDropEntry.MobDropNotification(
                pd.notification.enabled, pd.notification.color, pd.notification.icon,
                pd.notification.primaryKey, pd.notification.secondaryKey);
        }
        // 'requiredTier' is no longer read. Warn once so a pool that still depends on it
        // doesn't fail silently.
        if (pd.requiredTier != null && !pd.requiredTier.isBlank() && !warnedAboutRequiredTier) {
            warnedAboutRequiredTier = true;
            SafeLog.warn("mob-drop-commands.json: 'requiredTier' is no longer read and is ignored. "
                + "Mob difficulty and rarity live in the MMO Mob Scaling mod; author the pool without a "
                + "tier, or gate it with a chance formula instead.");
        }
        // 'delay' is no longer read. A pool's commands run immediately, in the order they are written.
        // Warned about once, so a file that still sets one does not fail silently.
        if (pd.delay != null && pd.delay != 0 && !warnedAboutDelay) {
            warnedAboutDelay = true;
            SafeLog.warn("mob-drop-commands.json: 'delay' is no longer read and is ignored. A pool's "
                + "commands run immediately, in the order they are written; remove the key, and stagger a "
                + "command from the command itself if it needs to wait.");
        }
        MobDropEntry.MobDropPool.PoolBuilder pool = MobDropEntry.MobDropPool.builder()
            .commands(pd.commands != null ? pd.commands : new ArrayList<>())
            .dropList(pd.dropList)
            .notification(notification);
        applyChance(pool, pd.chance);
        return pool.build();
    }

    /**
     * Read a pool's {@code Chance}.
     *
     * <p>Accepts both forms the {@code chance} key can take: a plain number, and a {@link FactorFormula}.
     * A bare number is a constant chance. A JSON object is parsed as the formula, and one that throws is
     * treated as absent rather than aborting the pool, so a typo costs a chance gate instead of the whole
     * entry. Other forms are ignored.
     *
     * <p>A formula is passed along with its authored element so a save writes it back as written.
     */
    private static void applyChance(@Nonnull MobDropEntry.MobDropPool.PoolBuilder pool,
            @Nullable JsonElement authored) {
        if (authored == null || authored.isJsonNull()) return;

        if (authored.isJsonPrimitive()) {
            try {
                // A JSON string that holds no number lands here; a boolean primitive may throw a
                // different exception that is not caught.
                pool.chance(authored.getAsDouble());
            } catch (NumberFormatException e) {
                SafeLog.warn("mob-drop-commands.json: chance '" + authored + "' is not a number, so that pool always fires");
            }
            return;
        }

        // Arrays and other non-object forms are ignored and leave the pool without a chance.
        JsonObject formulaJson = authored.isJsonObject() ? authored.getAsJsonObject() : null;
        if (formulaJson == null) return;
        try {
            FactorFormula formula = FactorFormula.CODEC.decodeJson(
                    RawJsonReader.fromJsonString(formulaJson.toString()), new ExtraInfo());
            // An empty formula is stored as no chance, but the authored element is still kept so a
            // save writes it back unchanged.
            pool.chance(formula != null && !formula.isEmpty() ? formula : null, authored);
        } catch (Throwable t) {
            SafeLog.warn("mob-drop-commands.json: a pool's Chance formula could not be read, so that pool always fires: " + t.getMessage());
        }
    }

    private void rebuildEffectiveMap() {
        // Rebuilt from scratch each time, so a removed or re-enabled override leaves nothing
        // behind from an earlier merge.
        effectiveMap.clear();
        // Start with all defaults
        for (Map.Entry<String, MobDropEntry> entry : defaultEntries.entrySet()) {
            effectiveMap.put(entry.getKey(), entry.getValue());
        }
        // Apply user overrides
        for (Map.Entry<String, MobDropEntry> entry : userOverrides.entrySet()) {
            String pattern = entry.getKey();
            MobDropEntry override = entry.getValue();
            // A disabled override drops the whole pattern, default pools included, even when the
            // override still carries pools of its own; those pools stay stored for when it is
            // enabled again.
            if (override.isDisabled()) {
                effectiveMap.remove(pattern);
            } else {
                // If the pattern matches a default, merge default pools + user override pools
                MobDropEntry defaultEntry = defaultEntries.get(pattern);
                if (defaultEntry != null) {
                    // Default pools come first and override pools follow, so effective indexes
                    // below getDefaultPoolCount are default pools; isDefaultPool and removePool
                    // rely on this order. With 2 default pools, effective index 3 is override
                    // index 1.
                    List<MobDropEntry.MobDropPool> merged = new ArrayList<>(defaultEntry.getPools());
                    merged.addAll(override.getPools());
                    effectiveMap.put(pattern, new MobDropEntry(merged, false));
                } else {
                    // A pattern with no default is used as written, with no merge.
                    effectiveMap.put(pattern, override);
                }
            }
        }
    }

    @Override
    protected int getOverrideCount() { return userOverrides.size(); }

    @Override
    protected void writeConfigData(Writer writer) throws IOException {
        ConfigData data = new ConfigData();
        data.schemaVersion = SCHEMA_VERSION;
        data.overrides = new HashMap<>();

        for (Map.Entry<String, MobDropEntry> entry : userOverrides.entrySet()) {
            data.overrides.put(entry.getKey(), entryToOverrideData(entry.getValue()));
        }

        GSON.toJson(data, writer);
    }

    @Override protected boolean supportsReferenceFile() { return false; }

    private OverrideData entryToOverrideData(MobDropEntry mde) {
        OverrideData od = new OverrideData();
        od.disabled = mde.isDisabled();
        od.pools = new ArrayList<>();
        for (MobDropEntry.MobDropPool pool : mde.getPools()) {
            PoolData pd = new PoolData();
            pd.commands = new ArrayList<>(pool.getCommands());
            pd.dropList = pool.getDropList();
            // The authored element is written, not the parsed value, so a formula round-trips as
            // written and a pool with no chance writes none.
            pd.chance = pool.getAuthoredChance();
            if (pool.getNotification() != null) {
                NotificationData nd = new NotificationData();
                nd.enabled = pool.getNotification().isEnabled();
                nd.color = pool.getNotification().getColor();
                nd.icon = pool.getNotification().getIcon();
                nd.primaryKey = pool.getNotification().getPrimaryKey();
                nd.secondaryKey = pool.getNotification().getSecondaryKey();
                pd.notification = nd;
            }
            od.pools.add(pd);
        }
        return od;
    }


    // ═══════════════════════════════════════════════════════════════
    // API
    // ═══════════════════════════════════════════════════════════════

    /**
     * Get the drop entry for a specific mob type. Pattern matching:
     * 1. Contains match (mobType.contains(entry.getKey())), longest key wins
     * 2. Empty key matches everything (global default)
     */
    @Nullable
    public MobDropEntry getDropForMob(@Nullable String mobType) {
        // A null mob type never matches, not even the empty global pattern.
        if (mobType == null || effectiveMap.isEmpty()) return null;

        String bestPattern = null;
        MobDropEntry bestEntry = null;
        for (Map.Entry<String, MobDropEntry> entry : effectiveMap.entrySet()) {
            String pattern = entry.getKey();
            // An empty pattern matches every mob but has length 0, so any non-empty match replaces
            // it; e.g. for "Skeleton_Archer", "Skeleton" (8) beats "" and "Archer" (6). Two keys
            // of equal length keep whichever the map iterates first.
            if (pattern.isEmpty() || mobType.contains(pattern)) {
                if (bestPattern == null || pattern.length() > bestPattern.length()) {
                    bestPattern = pattern;
                    bestEntry = entry.getValue();
                }
            }
        }
        return bestEntry;
    }

    /** Get the complete effective map */
    public Map<String, MobDropEntry> getAllEntries() {
        // Copies are returned so callers cannot change the live maps.
        return new HashMap<>(effectiveMap);
    }

    /** Get user overrides only */
    public Map<String, MobDropEntry> getOverrides() {
        return new HashMap<>(userOverrides);
    }

    /** Get default entries */
    public Map<String, MobDropEntry> getDefaults() {
        return new HashMap<>(defaultEntries);
    }

    /** Get the number of pools in the default entry for a pattern (0 = custom entry) */
    public int getDefaultPoolCount(String pattern) {
        MobDropEntry def = defaultEntries.get(pattern);
        return def != null ? def.getPools().size() : 0;
    }

    /**
     * Check if a specific effective pool index is from defaults (vs user override).
     */
    public boolean isDefaultPool(String pattern, int effectiveIndex) {
        // Valid only while the pattern is not disabled, since a disabled pattern has no effective
        // pools at all.
        return effectiveIndex < getDefaultPoolCount(pattern);
    }

    /** Check if a user override exists for the given pattern */
    public boolean hasOverride(String pattern) {
        return userOverrides.containsKey(pattern);
    }

    /** Check if a pattern is disabled (user override with disabled=true) */
    public boolean isDisabled(String pattern) {
        MobDropEntry override = userOverrides.get(pattern);
        return override != null && override.isDisabled();
    }

    /** Set (create/replace) a user override entry */
    public void setEntry(@Nullable String pattern, @Nullable MobDropEntry entry) {
        if (pattern == null || entry == null) return;
        userOverrides.put(pattern, entry);
        rebuildEffectiveMap();
        save();
    }

    /** Remove a user override */
    public void removeEntry(@Nullable String pattern) {
        if (pattern == null) return;
        userOverrides.remove(pattern);
        rebuildEffectiveMap();
        save();
    }

    /** Disable a default key — mark it as disabled in the override file */
    public void disableEntry(@Nullable String pattern) {
        if (pattern == null) return;
        // Preserve any existing pool overrides while marking as disabled
        MobDropEntry existing = userOverrides.get(pattern);
        // Pools already overridden stay, so enabling later brings them back.
        List<MobDropEntry.MobDropPool> pools = existing != null ? existing.getPools() : new ArrayList<>();
        userOverrides.put(pattern, new MobDropEntry(pools, true));
        rebuildEffectiveMap();
        save();
    }

    /** Enable a previously disabled key — remove the disabled override */
    public void enableEntry(@Nullable String pattern) {
        if (pattern == null) return;
        MobDropEntry existing = userOverrides.get(pattern);
        // Only a disabled override is touched; an enabled one or none at all does nothing and
        // nothing is saved.
        if (existing != null && existing.isDisabled()) {
            // Remove disabled flag — if no pools remain, remove the override entirely
            if (existing.getPools().isEmpty()) {
                userOverrides.remove(pattern);
            } else {
                userOverrides.put(pattern, new MobDropEntry(existing.getPools(), false));
            }
            rebuildEffectiveMap();
            save();
        }
    }

    /** Add a pool to an existing entry (or create a new override entry) */
    public void addPool(@Nullable String pattern, @Nullable MobDropEntry.MobDropPool pool) {
        if (pattern == null || pool == null) return;
        MobDropEntry existing = userOverrides.get(pattern);
        // The pools are copied so the stored entry's list is never changed in place.
        List<MobDropEntry.MobDropPool> pools = existing != null ? new ArrayList<>(existing.getPools()) : new ArrayList<>();
        pools.add(pool);
        // Adding a pool keeps a disabled pattern disabled; the new pool stays hidden until it is
        // enabled.
        boolean disabled = existing != null && existing.isDisabled();
        userOverrides.put(pattern, new MobDropEntry(pools, disabled));
        rebuildEffectiveMap();
        save();
    }

    /** Remove a pool at a given OVERRIDE index (caller must compute from effective index) */
    public void removePool(@Nullable String pattern, int overridePoolIndex) {
        if (pattern == null) return;
        MobDropEntry existing = userOverrides.get(pattern);
        // Out-of-range indexes are ignored; the index counts override pools only, so subtract
        // getDefaultPoolCount from an effective index first.
        if (existing == null || overridePoolIndex < 0 || overridePoolIndex >= existing.getPools().size()) return;
        List<MobDropEntry.MobDropPool> pools = new ArrayList<>(existing.getPools());
        pools.remove(overridePoolIndex);
        // A disabled override is kept even with no pools, because it is still needed to disable
        // the default.
        if (pools.isEmpty() && !existing.isDisabled()) {
            userOverrides.remove(pattern);
        } else {
            userOverrides.put(pattern, new MobDropEntry(pools, existing.isDisabled()));
        }
        rebuildEffectiveMap();
        save();
    }


    // ═══════════════════════════════════════════════════════════════
    // Config data classes
    // ═══════════════════════════════════════════════════════════════

    /** Config data for override file — structured format */
    private static class ConfigData {
        int schemaVersion;
        Map<String, OverrideData> overrides;
    }

    /** Structured override entry with explicit disabled flag */
    private static class OverrideData {
        /**
         * Defaults here fill keys that the file leaves out.
         */
        boolean disabled = false;
        List<PoolData> pools = new ArrayList<>();
    }

    /** Per-pool data with commands and optional config overrides */
    private static class PoolData {
        List<String> commands = new ArrayList<>();
        String dropList = "";
        JsonElement chance;
        // Legacy keys — deserialized so an old file still loads, never written back. See parsePool().
        String requiredTier;
        /**
         * Read only to warn about it; writeConfigData never sets it, so it is dropped on the next
         * save.
         */
        Integer delay;
        NotificationData notification;
    }

    /** Per-pool notification configuration */
    private static class NotificationData {
        boolean enabled = false;
        /**
         * Colour used when a notification block leaves out its own.
         */
        String color = "#ffaa00";
        String icon = "";
        String primaryKey = "";
        String secondaryKey = "";
    }

}
