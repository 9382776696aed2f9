package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.commandreward.LevelRewards;
import com.eltavan.mmoskilltree.config.defaults.CommandRewardsDefaults;
import com.eltavan.mmoskilltree.config.defaults.SkillDefaults;
import com.eltavan.mmoskilltree.config.template.CommandRewardTemplateResolver;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Configuration for command rewards at level-up milestones.
 * Each skill can have rewards for specific levels that execute as commands.
 *
 * <h3>Config File Format V2:</h3>
 * Config file ({@code command-rewards.json}) stores only user overrides:
 * <pre>
 * {
 *   "schemaVersion": 2,
 *   "enabled": true,
 *   "overrides": {
 *     "WOODCUTTING": {
 *       "5": [{"command": "/give {player} Tool_Axe_Mithril 1", "localizationKey": "woodcut_mithril"}],
 *       "10": []
 *     }
 *   }
 * }
 * </pre>
 * <ul>
 *   <li>Absent skill/level = use default entry</li>
 *   <li>Empty array [] = disabled (no command rewards for this level)</li>
 *   <li>Non-empty array = custom commands for this level</li>
 * </ul>
 *
 * <h3>Effective Maps:</h3>
 * The in-memory {@code skillRewards}, {@code totalLevelRewards} and {@code globalSkillRewards}
 * are effective maps (built-in defaults + pack layer + overrides applied).
 *
 * <p>Available placeholders in command strings:
 * <ul>
 *   <li>{@code {player}} - The player's name</li>
 * </ul>
 *
 * <p>Commands are executed as console by default unless {@code runAs} is set.
 */
public class CommandRewardsConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static CommandRewardsConfig instance;
    private Path configPath;

    /** Current config schema version */
    public static final int SCHEMA_VERSION = 2;

    /** Legacy config version from V4 format (for migration detection) */
    public static final int LEGACY_CONFIG_VERSION = 4;

    /** Global enable flag */
    private boolean enabled = true;

    /**
     * Map of uppercase skill key to level-rewards container.
     * Skills with built-in defaults get them; others are empty by default.
     */
    private final Map<String, LevelRewards> skillRewards = new HashMap<>();

    /** Shared container for TOTAL level rewards */
    private final LevelRewards totalLevelRewards = new LevelRewards();

    /** Shared container for GLOBAL_SKILL rewards */
    private final LevelRewards globalSkillRewards = new LevelRewards();

    /** User overrides for per-skill rewards (only set levels). */
    private final Map<String, LevelRewards> skillOverrides = new HashMap<>();

    /** User overrides for TOTAL level rewards. */
    private final LevelRewards totalLevelOverrides = new LevelRewards();

    /** User overrides for GLOBAL_SKILL rewards. */
    private final LevelRewards globalSkillOverrides = new LevelRewards();

    /**
     * Snapshot of built-in defaults (base layer for pack merging).
     * Captured at the end of loadDefaults() so the pack merge can always start from defaults.
     */
    private final Map<String, LevelRewards> baseDefaultSkillRewards = new HashMap<>();
    private final LevelRewards baseDefaultTotalRewards = new LevelRewards();
    private final LevelRewards baseDefaultGlobalRewards = new LevelRewards();

    // Active asset-pack layer.
    private Map<String, com.google.gson.JsonObject> packLayer = null;
    private boolean packReplace = false;

    /**
     * Raw template JSON objects from the pack template layer, keyed by template id.
     * Resolved on use via {@link CommandRewardTemplateResolver}.
     */
    private Map<String, com.google.gson.JsonObject> packTemplateLayer = null;
    /** Add (false) vs Replace (true) intent for the active pack template set. */
    private boolean packTemplateReplace = false;

    /** Lowercase template id -> template JSON, rebuilt from the pack template layer. */
    private final java.util.Map<String, com.google.gson.JsonObject> templates = new java.util.HashMap<>();

    /** Sentinel skill key that means "apply to every skill".
     *  Value: a JSON object of {@code level-string -> reward list}, identical shape to a normal
     *  per-skill block. The same block is applied to every registered skill id; an explicit
     *  skill key in the same pack wins over the wildcard for that skill.
     */
    private static final String ALL_SKILLS_SENTINEL = "{{ALL_SKILLS}}";

    private CommandRewardsConfig() {
        // Initialize all built-in skills with empty containers
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            skillRewards.put(skillName, new LevelRewards());
            skillOverrides.put(skillName, new LevelRewards());
        }

        // Load defaults on construction
        loadDefaults();
    }

    /**
     * Gets the singleton instance.
     */
    public static CommandRewardsConfig getInstance() {
        if (instance == null) {
            instance = new CommandRewardsConfig();
        }
        return instance;
    }

    /**
     * Loads built-in default rewards into config containers.
     * Called on construction and when defaults are reloaded.
     */
    private void loadDefaults() {
        // Built-in skills
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            LevelRewards defaults = CommandRewardsDefaults.getDefaults(skillName);
            if (defaults != null && !defaults.isEmpty()) {
                LevelRewards effective = skillRewards.computeIfAbsent(skillName, k -> new LevelRewards());
                for (int level : defaults.getLevels()) {
                    List<com.eltavan.mmoskilltree.commandreward.CommandRewardEntry> rewards = defaults.getRewardsForLevel(level);
                    effective.setRewards(level, rewards);
                }
            }
        }

        // Built-in custom skills
        for (String skillId : SkillDefaults.getBuiltinCustomSkillIds()) {
            LevelRewards defaults = CommandRewardsDefaults.getDefaults(skillId);
            if (defaults != null && !defaults.isEmpty()) {
                LevelRewards effective = skillRewards.computeIfAbsent(skillId, k -> new LevelRewards());
                for (int level : defaults.getLevels()) {
                    List<com.eltavan.mmoskilltree.commandreward.CommandRewardEntry> rewards = defaults.getRewardsForLevel(level);
                    effective.setRewards(level, rewards);
                }
            }
        }

        // Total level rewards
        LevelRewards totalDefaults = CommandRewardsDefaults.getTotalLevelDefaults();
        if (totalDefaults != null) {
            for (int level : totalDefaults.getLevels()) {
                List<com.eltavan.mmoskilltree.commandreward.CommandRewardEntry> rewards = totalDefaults.getRewardsForLevel(level);
                totalLevelRewards.setRewards(level, rewards);
            }
        }

        // Global skill rewards
        LevelRewards globalDefaults = CommandRewardsDefaults.getGlobalSkillDefaults();
        if (globalDefaults != null) {
            for (int level : globalDefaults.getLevels()) {
                List<com.eltavan.mmoskilltree.commandreward.CommandRewardEntry> rewards = globalDefaults.getRewardsForLevel(level);
                globalSkillRewards.setRewards(level, rewards);
            }
        }

        // Snapshot base defaults for pack merging (after hardcoded defaults are loaded)
        baseDefaultSkillRewards.clear();
        for (Map.Entry<String, LevelRewards> e : skillRewards.entrySet()) {
            LevelRewards snap = new LevelRewards();
            for (int level : e.getValue().getLevels()) {
                snap.setRewards(level, new ArrayList<>(e.getValue().getRewardsForLevel(level)));
            }
            baseDefaultSkillRewards.put(e.getKey(), snap);
        }
        baseDefaultTotalRewards.clear();
        for (int level : totalLevelRewards.getLevels()) {
            baseDefaultTotalRewards.setRewards(level, new ArrayList<>(totalLevelRewards.getRewardsForLevel(level)));
        }
        baseDefaultGlobalRewards.clear();
        for (int level : globalSkillRewards.getLevels()) {
            baseDefaultGlobalRewards.setRewards(level, new ArrayList<>(globalSkillRewards.getRewardsForLevel(level)));
        }
    }

    // ========================
    // Asset-pack layer
    // ========================

    /**
     * Registers the asset-pack layer and rebuilds the effective rewards.
     * <strong>Base</strong>: built-in defaults, or empty skills when {@code replace} is true
     * and the layer is non-empty. <strong>Then</strong>: pack layer. <strong>Then</strong>:
     * overrides saved in {@code command-rewards.json}.
     *
     * @param layer   pack JSON blocks, or null
     * @param replace true to drop built-in defaults
     */
    public void mergePackLayer(Map<String, com.google.gson.JsonObject> layer, boolean replace) {
        this.packLayer = layer;
        this.packReplace = replace;
        applyPackLayer();
        int total = 0;
        for (LevelRewards lr : skillRewards.values()) total += lr.getLevels().size();
        total += totalLevelRewards.getLevels().size();
        total += globalSkillRewards.getLevels().size();
        SafeLog.info("[AssetPacks] CommandRewards pack layer applied ("
                + (layer == null ? 0 : layer.size()) + " packs, mode="
                + (replace ? "replace" : "add") + ") - " + total + " skill+level entries effective");
    }

    /**
     * Registers the pack <em>template</em> layer and rebuilds the templates and the
     * effective rewards, so per-skill blocks with an {@code extends} line can resolve
     * against the new templates.
     */
    public void mergePackTemplateLayer(Map<String, com.google.gson.JsonObject> layer, boolean replace) {
        this.packTemplateLayer = layer;
        this.packTemplateReplace = replace;
        rebuildTemplates();
        applyPackLayer();
        SafeLog.info("[AssetPacks] CommandRewards template pack layer applied ("
                + (layer == null ? 0 : layer.size()) + " entries, mode="
                + (replace ? "replace" : "add") + ") - " + templates.size() + " templates loaded");
    }

    /** Rebuilds the {@link #templates} map from the stored raw pack template layer. */
    private synchronized void rebuildTemplates() {
        templates.clear();
        if (packTemplateLayer == null) {
            return;
        }
        for (Map.Entry<String, com.google.gson.JsonObject> entry : packTemplateLayer.entrySet()) {
            templates.put(entry.getKey().toLowerCase(java.util.Locale.ROOT), entry.getValue());
        }
    }

    private synchronized void applyPackLayer() {
        Map<String, LevelRewards> newSkill = new HashMap<>();
        LevelRewards newTotal = new LevelRewards();
        LevelRewards newGlobal = new LevelRewards();

        // Replace mode = drop all built-in defaults (per-skill, TOTAL and GLOBAL_SKILL)
        // so the pack is the authoritative source.
        boolean dropDefaults = packReplace && packLayer != null && !packLayer.isEmpty();
        if (!dropDefaults) {
            for (Map.Entry<String, LevelRewards> e : baseDefaultSkillRewards.entrySet()) {
                LevelRewards lr = new LevelRewards();
                for (int level : e.getValue().getLevels()) {
                    lr.setRewards(level, new ArrayList<>(e.getValue().getRewardsForLevel(level)));
                }
                newSkill.put(e.getKey(), lr);
            }
            for (int level : baseDefaultTotalRewards.getLevels()) {
                newTotal.setRewards(level, new ArrayList<>(baseDefaultTotalRewards.getRewardsForLevel(level)));
            }
            for (int level : baseDefaultGlobalRewards.getLevels()) {
                newGlobal.setRewards(level, new ArrayList<>(baseDefaultGlobalRewards.getRewardsForLevel(level)));
            }
        } else {
            // Ensure every built-in key still has an empty container
            for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
                newSkill.put(skillName, new LevelRewards());
            }
        }

        // Pack layer
        if (packLayer != null) {
            for (com.google.gson.JsonObject packJson : packLayer.values()) {
                applyPackRewardsMap(packJson, newSkill, newTotal, newGlobal);
            }
        }

        // Saved overrides last - they win where present
        for (Map.Entry<String, LevelRewards> e : skillOverrides.entrySet()) {
            LevelRewards target = newSkill.computeIfAbsent(e.getKey(), k -> new LevelRewards());
            copyLevelRewards(e.getValue(), target);
        }
        copyLevelRewards(totalLevelOverrides, newTotal);
        copyLevelRewards(globalSkillOverrides, newGlobal);

        // Commit
        skillRewards.clear();
        skillRewards.putAll(newSkill);
        totalLevelRewards.clear();
        for (int level : newTotal.getLevels()) totalLevelRewards.setRewards(level, newTotal.getRewardsForLevel(level));
        globalSkillRewards.clear();
        for (int level : newGlobal.getLevels()) globalSkillRewards.setRewards(level, newGlobal.getRewardsForLevel(level));
    }

    private void applyPackRewardsMap(com.google.gson.JsonObject packJson,
                                     Map<String, LevelRewards> newSkill,
                                     LevelRewards newTotal, LevelRewards newGlobal) {
        if (packJson == null) {
            return;
        }

        // Resolve the {{ALL_SKILLS}} wildcard by applying its level map to every
        // registered skill id except those explicitly authored in packJson.
        com.google.gson.JsonElement wildcard = packJson.get(ALL_SKILLS_SENTINEL);
        // Skill keys explicitly authored in this pack (uppercased); these win over the wildcard.
        Set<String> explicitUpper = new HashSet<>();
        for (Map.Entry<String, com.google.gson.JsonElement> entry : packJson.entrySet()) {
            if (ALL_SKILLS_SENTINEL.equals(entry.getKey())) continue;
            explicitUpper.add(entry.getKey().toUpperCase(java.util.Locale.ROOT));
        }
        // Build the effective view: explicit entries first, then wildcard entries
        // for skills not in explicitUpper.
        Map<String, com.google.gson.JsonElement> effective = new LinkedHashMap<>();
        for (Map.Entry<String, com.google.gson.JsonElement> entry : packJson.entrySet()) {
            if (ALL_SKILLS_SENTINEL.equals(entry.getKey())) continue;
            effective.put(entry.getKey(), entry.getValue());
        }
        if (wildcard != null && wildcard.isJsonObject()) {
            for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
                if (explicitUpper.contains(skillId)) continue;
                effective.put(skillId, wildcard);
            }
        }

        for (Map.Entry<String, com.google.gson.JsonElement> entry : effective.entrySet()) {
            String key = entry.getKey();
            if (!entry.getValue().isJsonObject()) continue;
            com.google.gson.JsonObject levelMap = entry.getValue().getAsJsonObject();

            // If this block extends a template, resolve it before applying
            if (levelMap.has("extends")) {
                com.google.gson.JsonObject resolved = CommandRewardTemplateResolver.resolveSkillBlock(
                        key, levelMap, templates,
                        msg -> SafeLog.warn("CommandRewardsConfig: " + msg));
                if (resolved == null) continue;  // unresolvable template - skip this block
                levelMap = resolved;
            }

            // Skill reward targets are keyed by uppercase skill key.
            LevelRewards target;
            if ("TOTAL".equalsIgnoreCase(key)) {
                target = newTotal;
            } else if ("GLOBAL_SKILL".equalsIgnoreCase(key)) {
                target = newGlobal;
            } else {
                String upper = key.toUpperCase(java.util.Locale.ROOT);
                if (!SkillRegistry.getInstance().isKnownSkill(upper)) continue;
                target = newSkill.computeIfAbsent(upper, k -> new LevelRewards());
            }

            for (Map.Entry<String, com.google.gson.JsonElement> lvlEntry : levelMap.entrySet()) {
                int level;
                try {
                    level = Integer.parseInt(lvlEntry.getKey());
                } catch (NumberFormatException nfe) {
                    continue;
                }
                if (!lvlEntry.getValue().isJsonArray()) continue;
                List<CommandRewardEntry> rewards = new ArrayList<>();
                for (com.google.gson.JsonElement el : lvlEntry.getValue().getAsJsonArray()) {
                    if (!el.isJsonObject()) continue;
                    try {
                        RewardData rd = GSON.fromJson(el, RewardData.class);
                        if (rd != null) {
                            rewards.add(rd.toEntry());
                        }
                    } catch (Exception parseErr) {
                        SafeLog.warn("CommandRewardsConfig: failed to parse pack reward for "
                                + key + ":" + level + " - " + parseErr.getMessage());
                    }
                }
                if (rewards.isEmpty()) target.disableLevel(level);
                else target.setRewards(level, rewards);
            }
        }
    }

    private static void copyLevelRewards(LevelRewards src, LevelRewards dst) {
        for (int level : src.getLevels()) {
            List<CommandRewardEntry> rewards = src.getRewardsForLevel(level);
            if (rewards != null && !rewards.isEmpty()) {
                dst.setRewards(level, new ArrayList<>(rewards));
            } else {
                dst.disableLevel(level);
            }
        }
    }

    /**
     * Sets the config file path.
     */
    public void setConfigPath(Path path) {
        this.configPath = path;
    }

    // ========================
    // Load / Save
    // ========================

    /**
     * Loads command rewards with legacy format detection.
     *
     * <p>If the file is in the legacy V4 format it is migrated automatically;
     * otherwise the V2 override format is loaded.</p>
     */
    public void load() {
        load(true);
    }

    /**
     * Loads command rewards from the JSON file.
     *
     * @param checkVersion if true, detects the legacy V4 format and migrates it
     */
    public void load(boolean checkVersion) {
        // Clear all state before loading
        clearAll();

        // Always load defaults as the base layer
        loadDefaults();

        if (configPath == null) {
            SafeLog.warn("CommandRewards config path not set, using defaults only");
            applyPackLayer();
            return;
        }

        File configFile = configPath.toFile();

        if (!configFile.exists()) {
            SafeLog.info("CommandRewards config file not found, using defaults (no overrides)");
            writeDefaultsReference();
            save();
            applyPackLayer();
            return;
        }

        // Check for legacy V4 format and migrate before attempting V2 parse
        if (checkVersion) {
            String fileContent = ConfigVersionUtil.readFileContent(configPath);
            int storedSchemaVersion = ConfigVersionUtil.extractSchemaVersion(fileContent);
            int storedConfigVersion = ConfigVersionUtil.extractConfigVersion(fileContent);

            // V4 format: no schemaVersion, has configVersion 1-4
            if (storedSchemaVersion == 0 && storedConfigVersion > 0 && storedConfigVersion <= LEGACY_CONFIG_VERSION) {
                SafeLog.info("Detected legacy V4 command-rewards format, migrating to V2.0...");
                migrateFromLegacyV4(configFile);
                writeDefaultsReference();
                applyPackLayer();
                return;
            }
        }

        try (Reader reader = new FileReader(configFile)) {
            ConfigData data = GSON.fromJson(reader, ConfigData.class);

            if (data != null) {
                this.enabled = data.enabled;

                // Clear all overrides before applying the loaded ones
                clearOverrides();

                if (data.overrides != null) {
                    for (Map.Entry<String, Map<String, List<RewardData>>> skillEntry : data.overrides.entrySet()) {
                        String skillKey = skillEntry.getKey();
                        Map<String, List<RewardData>> levelMap = skillEntry.getValue();

                        if ("TOTAL".equalsIgnoreCase(skillKey)) {
                            applyOverrides(levelMap, totalLevelRewards, totalLevelOverrides, "TOTAL");
                        } else if ("GLOBAL_SKILL".equalsIgnoreCase(skillKey)) {
                            applyOverrides(levelMap, globalSkillRewards, globalSkillOverrides, "GLOBAL_SKILL");
                        } else {
                            // Check if it's a known skill (built-in or custom)
                            String upperKey = skillKey.toUpperCase(Locale.ROOT);
                            if (SkillRegistry.getInstance().isKnownSkill(upperKey) && levelMap != null) {
                                LevelRewards effective = skillRewards.computeIfAbsent(upperKey, k -> new LevelRewards());
                                LevelRewards overridesMap = skillOverrides.computeIfAbsent(upperKey, k -> new LevelRewards());
                                applyOverrides(levelMap, effective, overridesMap, upperKey);
                            }
                        }
                    }
                }
            }

            int overrideCount = countTotalOverrides();
            SafeLog.info("CommandRewards loaded: defaults + " + overrideCount + " level override(s)");

        } catch (Exception e) {
            SafeLog.severe("Failed to load CommandRewards config: " + e.getMessage());
        }

        // Write defaults reference with actual built-in data
        writeDefaultsReference();
        applyPackLayer();
    }

    /**
     * Applies level overrides from loaded config data into both the effective and overrides maps.
     *
     * @param levelMap  the level -> reward list JSON data
     * @param effective the effective runtime container
     * @param overrides the overrides-only container
     * @param skillKey  skill key for logging
     */
    private void applyOverrides(Map<String, List<RewardData>> levelMap,
                                 LevelRewards effective, LevelRewards overrides, String skillKey) {
        for (Map.Entry<String, List<RewardData>> levelEntry : levelMap.entrySet()) {
            try {
                int level = Integer.parseInt(levelEntry.getKey());
                List<RewardData> rewardDataList = levelEntry.getValue();

                if (rewardDataList == null || rewardDataList.isEmpty()) {
                    // Null or empty array = disabled
                    overrides.disableLevel(level);
                    effective.disableLevel(level);
                } else {
                    // Non-empty array = custom rewards
                    List<CommandRewardEntry> rewards = new ArrayList<>();
                    for (RewardData rd : rewardDataList) {
                        rewards.add(rd.toEntry());
                    }
                    overrides.setRewards(level, rewards);
                    effective.setRewards(level, rewards);
                }
            } catch (NumberFormatException e) {
                SafeLog.warn("Invalid level key in CommandRewards config for " + skillKey + ": " + levelEntry.getKey());
            }
        }
    }

    /**
     * Migrates from legacy V4 format to V2.
     * Creates a backup of the old file and converts recognized overrides.
     */
    private void migrateFromLegacyV4(File configFile) {
        // Backup old file
        try {
            Path backupPath = configPath.resolveSibling("command-rewards.v4.backup.json");
            Files.copy(configPath, backupPath);
            SafeLog.info("Backed up legacy config to: " + backupPath.getFileName());
        } catch (IOException e) {
            SafeLog.warn("Could not backup legacy config: " + e.getMessage());
        }

        try (Reader reader = new FileReader(configFile)) {
            LegacyConfigData data = GSON.fromJson(reader, LegacyConfigData.class);

            if (data != null) {
                this.enabled = data.enabled;

                if (data.rewards != null) {
                    for (Map.Entry<String, List<LegacyRewardData>> entry : data.rewards.entrySet()) {
                        String skillKey = entry.getKey();
                        List<LegacyRewardData> legacyRewards = entry.getValue();

                        if (legacyRewards == null || legacyRewards.isEmpty()) {
                            continue;
                        }

                        // Determine which containers to use
                        LevelRewards overrides;
                        LevelRewards effective;

                        if ("TOTAL".equalsIgnoreCase(skillKey)) {
                            overrides = totalLevelOverrides;
                            effective = totalLevelRewards;
                        } else {
                            String upperKey = skillKey.toUpperCase(Locale.ROOT);
                            if (!SkillRegistry.isBuiltinSkill(upperKey)) {
                                continue; // Skip unknown skills during migration
                            }
                            overrides = skillOverrides.computeIfAbsent(upperKey, k -> new LevelRewards());
                            effective = skillRewards.computeIfAbsent(upperKey, k -> new LevelRewards());
                        }

                        // Migrate each level entry
                        for (LegacyRewardData legacy : legacyRewards) {
                            List<CommandRewardEntry> rewards = legacy.toNewFormat();
                            if (!rewards.isEmpty()) {
                                overrides.setRewards(legacy.level, rewards);
                                effective.setRewards(legacy.level, rewards);
                            }
                        }
                    }
                }
            }

            SafeLog.info("Migration complete. Saving new format...");
            save();

        } catch (Exception e) {
            SafeLog.severe("Failed to migrate legacy config: " + e.getMessage());
        }
    }

    /**
     * Counts the total number of level overrides across all skills.
     */
    private int countTotalOverrides() {
        int count = 0;
        for (LevelRewards overrides : skillOverrides.values()) {
            count += overrides.getLevels().size();
        }
        count += totalLevelOverrides.getLevels().size();
        count += globalSkillOverrides.getLevels().size();
        return count;
    }

    /**
     * Clears all overrides only (not effective or defaults).
     */
    private void clearOverrides() {
        for (LevelRewards overrides : skillOverrides.values()) {
            overrides.clear();
        }
        totalLevelOverrides.clear();
        globalSkillOverrides.clear();
    }

    /**
     * Clears all loaded state (overrides and effective, not the default snapshots).
     */
    private void clearAll() {
        for (LevelRewards rewards : skillRewards.values()) {
            rewards.clear();
        }
        for (LevelRewards overrides : skillOverrides.values()) {
            overrides.clear();
        }
        totalLevelRewards.clear();
        totalLevelOverrides.clear();
        globalSkillRewards.clear();
        globalSkillOverrides.clear();
    }

    /**
     * Saves only the overrides to the config file (V2 format).
     */
    public void save() {
        if (configPath == null) {
            SafeLog.warn("CommandRewards config path not set, cannot save");
            return;
        }

        try {
            Files.createDirectories(configPath.getParent());

            ConfigData data = new ConfigData();
            data.schemaVersion = SCHEMA_VERSION;
            data.enabled = enabled;
            data.overrides = new HashMap<>();

            // Save per-skill overrides (only skills with overrides)
            for (Map.Entry<String, LevelRewards> entry : skillOverrides.entrySet()) {
                LevelRewards overrides = entry.getValue();
                if (!overrides.isEmpty()) {
                    data.overrides.put(entry.getKey(), convertToRewardData(overrides));
                }
            }

            // Save total level overrides
            if (!totalLevelOverrides.isEmpty()) {
                data.overrides.put("TOTAL", convertToRewardData(totalLevelOverrides));
            }

            // Save global skill overrides
            if (!globalSkillOverrides.isEmpty()) {
                data.overrides.put("GLOBAL_SKILL", convertToRewardData(globalSkillOverrides));
            }

            try (Writer writer = new FileWriter(configPath.toFile())) {
                GSON.toJson(data, writer);
            }

            int overrideCount = countTotalOverrides();
            if (overrideCount > 0) {
                SafeLog.info("CommandRewards saved: " + overrideCount + " level override(s)");
            } else {
                SafeLog.info("CommandRewards saved: no overrides (using all defaults)");
            }

        } catch (JsonIOException | IOException e) {
            SafeLog.severe("Failed to save CommandRewards config: " + e.getMessage());
        }
    }

    /**
     * Converts a LevelRewards container to the V2 RewardData map format.
     */
    private Map<String, List<RewardData>> convertToRewardData(LevelRewards levelRewards) {
        Map<String, List<RewardData>> result = new TreeMap<>();
        for (int level : levelRewards.getLevels()) {
            List<CommandRewardEntry> rewards = levelRewards.getRewardsForLevel(level);
            List<RewardData> dataList = new ArrayList<>();
            for (CommandRewardEntry entry : rewards) {
                dataList.add(RewardData.fromEntry(entry));
            }
            result.put(String.valueOf(level), dataList);
        }
        return result;
    }

    /**
     * Writes defaults-command-rewards.json beside the config file, so a user can compare
     * their overrides against the built-in defaults.
     */
    private void writeDefaultsReference() {
        if (configPath == null) return;
        ReferenceFiles.write(ReferenceFiles.dirBeside(configPath), "defaults-command-rewards.json",
            writer -> GSON.toJson(buildReferenceData(), writer));
    }

    /**
     * Builds a reference data object with all built-in defaults.
     */
    private ReferenceData buildReferenceData() {
        ReferenceData data = new ReferenceData();
        data._notice = "AUTO-GENERATED - Do not edit. Shows all default command rewards. " +
                "Edit command-rewards.json to override specific levels.";
        data.enabled = true;
        data.rewards = new HashMap<>();

        // Add all built-in skill rewards
        for (String skillName : SkillRegistry.BUILTIN_SKILL_NAMES) {
            LevelRewards defaults = CommandRewardsDefaults.getDefaults(skillName);
            if (defaults != null && !defaults.isEmpty()) {
                data.rewards.put(skillName, convertToRewardData(defaults));
            }
        }

        // Add built-in custom skill defaults
        for (String skillId : SkillDefaults.getBuiltinCustomSkillIds()) {
            LevelRewards defaults = CommandRewardsDefaults.getDefaults(skillId);
            if (defaults != null && !defaults.isEmpty()) {
                data.rewards.put(skillId, convertToRewardData(defaults));
            }
        }

        // Add total level rewards
        LevelRewards totalDefaults = CommandRewardsDefaults.getTotalLevelDefaults();
        if (totalDefaults != null && !totalDefaults.isEmpty()) {
            data.rewards.put("TOTAL", convertToRewardData(totalDefaults));
        }

        // Add global skill rewards
        LevelRewards globalDefaults = CommandRewardsDefaults.getGlobalSkillDefaults();
        if (globalDefaults != null && !globalDefaults.isEmpty()) {
            data.rewards.put("GLOBAL_SKILL", convertToRewardData(globalDefaults));
        }

        return data;
    }

    // ========================
    // Getters / Setters
    // ========================

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        save();
    }

    /**
     * Gets all level rewards for a skill.
     *
     * @param skillId the skill ID - works for both built-in and custom skills
     * @return list of all rewards for the skill, or empty list if the skill has none
     */
    public List<LevelRewards.LevelRewardPair> getRewardsByName(String skillId) {
        LevelRewards rewards = skillRewards.get(skillId.toUpperCase(Locale.ROOT));
        return rewards != null ? rewards.getAllRewards() : Collections.emptyList();
    }

    /**
     * Gets rewards for a specific level of a skill.
     *
     * @param skillId the skill ID
     * @param level   the level to get rewards for
     * @return list of command reward entries, or empty list if the skill has none
     */
    public List<CommandRewardEntry> getRewardsForLevelByName(String skillId, int level) {
        LevelRewards rewards = skillRewards.get(skillId.toUpperCase(Locale.ROOT));
        return rewards != null ? rewards.getRewardsForLevel(level) : Collections.emptyList();
    }

    /**
     * Gets the level rewards container for a skill.
     *
     * @param skillId the skill ID
     * @return the level rewards container, or an empty container if not found
     */
    public LevelRewards getLevelRewardsByName(String skillId) {
        return skillRewards.getOrDefault(skillId.toUpperCase(Locale.ROOT), new LevelRewards());
    }

    /**
     * Gets all total level rewards.
     *
     * @return list of total level rewards
     */
    public List<LevelRewards.LevelRewardPair> getTotalLevelRewards() {
        return totalLevelRewards.getAllRewards();
    }

    /**
     * Gets the total level rewards container.
     *
     * @return the total level rewards container
     */
    public LevelRewards getTotalLevelRewardsContainer() {
        return totalLevelRewards;
    }

    /**
     * Gets total level rewards for a specific level.
     *
     * @param level the level
     * @return list of command reward entries
     */
    public List<CommandRewardEntry> getTotalLevelRewardsForLevel(int level) {
        return totalLevelRewards.getRewardsForLevel(level);
    }

    /**
     * Checks if a level uses default rewards (no override).
     */
    public boolean isTotalLevelDefault(int level) {
        return !totalLevelOverrides.hasLevel(level);
    }

    /**
     * Gets the global skill rewards container.
     *
     * @return the global skill rewards container
     */
    public LevelRewards getGlobalSkillRewardsContainer() {
        return globalSkillRewards;
    }

    /**
     * Gets global skill rewards for a specific level.
     *
     * @param level the level
     * @return list of command reward entries
     */
    public List<CommandRewardEntry> getGlobalSkillRewardsForLevel(int level) {
        return globalSkillRewards.getRewardsForLevel(level);
    }

    /**
     * Checks if a global skill level uses default rewards (no override).
     */
    public boolean isGlobalSkillDefault(int level) {
        return !globalSkillOverrides.hasLevel(level);
    }

    // ========================
    // Total Level Reward CRUD
    // ========================

    /**
     * Sets rewards for a total level.
     *
     * @param level   the total level
     * @param rewards the list of reward entries
     */
    public void setTotalLevelRewards(int level, List<CommandRewardEntry> rewards) {
        totalLevelOverrides.setRewards(level, rewards);
        totalLevelRewards.setRewards(level, rewards);
        save();
    }

    /**
     * Disables total level rewards for a specific level.
     *
     * @param level the total level
     */
    public void disableTotalLevel(int level) {
        totalLevelOverrides.disableLevel(level);
        totalLevelRewards.disableLevel(level);
        save();
    }

    /**
     * Removes a total level override, restoring to default.
     *
     * @param level the level to restore
     */
    public void removeTotalLevelOverride(int level) {
        totalLevelOverrides.removeLevel(level);

        // Restore default in effective
        LevelRewards defaults = CommandRewardsDefaults.getTotalLevelDefaults();
        if (defaults != null && defaults.hasLevel(level)) {
            totalLevelRewards.setRewards(level, defaults.getRewardsForLevel(level));
        } else {
            totalLevelRewards.removeLevel(level);
        }
        applyPackLayer();
        save();
    }

    // ========================
    // Global Skill Reward CRUD
    // ========================

    /**
     * Sets rewards for a global skill milestone level.
     *
     * @param level   the milestone level
     * @param rewards the list of reward entries
     */
    public void setGlobalSkillRewards(int level, List<CommandRewardEntry> rewards) {
        globalSkillOverrides.setRewards(level, rewards);
        globalSkillRewards.setRewards(level, rewards);
        save();
    }

    /**
     * Disables global skill rewards for a specific milestone level.
     *
     * @param level the milestone level
     */
    public void disableGlobalSkillLevel(int level) {
        globalSkillOverrides.disableLevel(level);
        globalSkillRewards.disableLevel(level);
        save();
    }

    /**
     * Checks if a level uses default rewards (no override).
     *
     * @param skillId the skill ID
     * @param level   the level to check
     * @return true if no override exists for this level
     */
    public boolean isDefaultByName(String skillId, int level) {
        LevelRewards overrides = skillOverrides.get(skillId.toUpperCase(Locale.ROOT));
        return overrides == null || !overrides.hasLevel(level);
    }

    // ========================
    // Per-Level CRUD (by name)
    // ========================

    /**
     * Sets rewards for a specific level of a skill.
     *
     * @param skillId the skill ID - works for both built-in and custom
     * @param level   the level
     * @param rewards the list of reward entries
     */
    public void setRewardsByName(String skillId, int level, List<CommandRewardEntry> rewards) {
        String key = skillId.toUpperCase(Locale.ROOT);
        skillOverrides.computeIfAbsent(key, k -> new LevelRewards()).setRewards(level, rewards);
        skillRewards.computeIfAbsent(key, k -> new LevelRewards()).setRewards(level, rewards);
        save();
    }

    /**
     * Disables rewards for a specific level of a skill.
     *
     * @param skillId the skill ID
     * @param level   the level
     */
    public void disableLevelByName(String skillId, int level) {
        String key = skillId.toUpperCase(Locale.ROOT);
        skillOverrides.computeIfAbsent(key, k -> new LevelRewards()).disableLevel(level);
        skillRewards.computeIfAbsent(key, k -> new LevelRewards()).disableLevel(level);
        save();
    }

    /**
     * Removes an override for a specific level, restoring default state.
     *
     * @param skillId the skill ID
     * @param level   the level to restore
     */
    public void removeOverrideByName(String skillId, int level) {
        String key = skillId.toUpperCase(Locale.ROOT);
        LevelRewards overrides = skillOverrides.get(key);
        if (overrides != null) {
            overrides.removeLevel(level);
        }

        // Restore default in effective
        LevelRewards defaults = CommandRewardsDefaults.getDefaults(key);
        LevelRewards effective = skillRewards.get(key);
        if (effective != null) {
            if (defaults != null && defaults.hasLevel(level)) {
                effective.setRewards(level, defaults.getRewardsForLevel(level));
            } else {
                effective.removeLevel(level);
            }
        }
        applyPackLayer();
        save();
    }

    /**
     * Removes a global skill override, restoring to default.
     *
     * @param level the level to restore
     */
    public void removeGlobalSkillOverride(int level) {
        globalSkillOverrides.removeLevel(level);

        // Restore default in effective
        LevelRewards defaults = CommandRewardsDefaults.getGlobalSkillDefaults();
        if (defaults != null && defaults.hasLevel(level)) {
            globalSkillRewards.setRewards(level, defaults.getRewardsForLevel(level));
        } else {
            globalSkillRewards.removeLevel(level);
        }
        applyPackLayer();
        save();
    }

    /**
     * Reloads command rewards from the config file (without version detection).
     * Built-in defaults are always the base; overrides are overlaid on top.
     */
    public void reload() {
        load(false);
        SafeLog.info("CommandRewards config reloaded");
    }

    /**
     * Clears all state, reloads built-in defaults into the effective maps, saves the
     * config and writes the defaults reference.
     */
    public void reloadDefaults() {
        // Clear and reload all containers
        clearAll();
        loadDefaults();
        applyPackLayer();
        save();
        writeDefaultsReference();
        SafeLog.info("CommandRewards defaults reloaded");
    }

    // ========================
    // Helper Methods
    // ========================

    /**
     * Generates the ID for a specific reward entry.
     * Format: {SKILLKEY}_{level}_{index}
     *
     * @param skillKey the skill key
     * @param level    the level
     * @param index    the entry's index within the level
     * @return the reward ID
     */
    public static String getRewardId(String skillKey, int level, int index) {
        return skillKey.toUpperCase(Locale.ROOT) + "_" + level + "_" + index;
    }

    /**
     * Generates the ID for a reward level (collective).
     * Format: {SKILLKEY}_{level}
     *
     * @param skillKey the skill key
     * @param level    the level
     * @return the level reward ID
     */
    public static String getLevelRewardId(String skillKey, int level) {
        return skillKey.toUpperCase(Locale.ROOT) + "_" + level;
    }

    // ========================
    // JSON Data Classes
    // ========================

    /**
     * Root config data structure (V2 format).
     */
    private static class ConfigData {
        int schemaVersion;
        boolean enabled = true;
        /** skillKey -> { level_string -> RewardData[] (null or [] = disabled) } */
        Map<String, Map<String, List<RewardData>>> overrides;
    }

    /**
     * Root reference data structure (for defaults file - always full, never overrides-only).
     */
    private static class ReferenceData {
        String _notice;
        boolean enabled;
        /** skillKey -> { level_string -> RewardData[] } */
        Map<String, Map<String, List<RewardData>>> rewards;
    }

    /**
     * JSON-serializable representation of a single reward entry.
     * Used for the config file, pack JSON and the defaults reference file.
     */
    static class RewardData {
        String command;
        String localizationKey;
        String displayName;
        String color;
        String description;
        String descriptionKey;
        String runAs;
        Boolean autoClaim;
        String requiresCurrency;

        /**
         * Converts this JSON data to a runtime CommandRewardEntry.
         */
        CommandRewardEntry toEntry() {
            CommandRewardEntry.RunAs runAsEnum = CommandRewardEntry.RunAs.CONSOLE;
            if (runAs != null) {
                try {
                    runAsEnum = CommandRewardEntry.RunAs.valueOf(runAs.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    // Use default
                }
            }

            boolean autoClaimValue = autoClaim != null && autoClaim;
            return new CommandRewardEntry(command, localizationKey, displayName, color, description, descriptionKey, runAsEnum, autoClaimValue, requiresCurrency);
        }

        /**
         * Creates RewardData from a runtime CommandRewardEntry.
         */
        static RewardData fromEntry(CommandRewardEntry entry) {
            RewardData data = new RewardData();
            data.command = entry.getCommand();
            data.localizationKey = entry.getLocalizationKey();
            data.displayName = entry.getAuthoredDisplayName();
            data.color = entry.getColor();
            data.description = entry.getAuthoredDescription();
            data.descriptionKey = entry.getDescriptionKey();
            // Only include non-default values to keep JSON clean
            if (entry.getRunAs() != CommandRewardEntry.RunAs.CONSOLE) {
                data.runAs = entry.getRunAs().name();
            }
            if (entry.isAutoClaim()) {
                data.autoClaim = true;
            }
            data.requiresCurrency = entry.getRequiresCurrencyId();
            return data;
        }
    }

    /**
     * Legacy V4 format data classes (for migration only).
     */
    private static class LegacyConfigData {
        int configVersion;
        boolean enabled = true;
        Map<String, List<LegacyRewardData>> rewards;
    }

    private static class LegacyRewardData {
        int level;
        List<String> commands;
        List<String> giveItems;
        String runAs;
        String displayName;

        /**
         * Converts legacy format to new CommandRewardEntry list.
         * Groups giveItems and commands as separate entries.
         */
        List<CommandRewardEntry> toNewFormat() {
            List<CommandRewardEntry> result = new ArrayList<>();

            CommandRewardEntry.RunAs runAsEnum = CommandRewardEntry.RunAs.CONSOLE;
            if (runAs != null) {
                try {
                    runAsEnum = CommandRewardEntry.RunAs.valueOf(runAs.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    // Use default
                }
            }

            // Convert giveItems to commands
            if (giveItems != null) {
                for (String itemStr : giveItems) {
                    String[] parts = itemStr.split(":");
                    String itemId = parts[0].trim();
                    int quantity = 1;
                    if (parts.length > 1) {
                        try {
                            quantity = Integer.parseInt(parts[1].trim());
                        } catch (NumberFormatException e) {
                            // Use default
                        }
                    }

                    String command = "/give {player} " + itemId + " --quantity=" + quantity;
                    String locKey = result.isEmpty() ? displayName : null;
                    // Pick a tint for known items
                    String color = getColorForItem(itemId);
                    result.add(new CommandRewardEntry(command, locKey, null, color, runAsEnum));
                }
            }

            // Add commands as-is
            if (commands != null) {
                for (String cmd : commands) {
                    String locKey = (giveItems == null || giveItems.isEmpty()) && result.isEmpty() ? displayName : null;
                    result.add(new CommandRewardEntry(cmd, locKey, null, null, runAsEnum));
                }
            }

            return result;
        }

        /**
         * Gets a color for known item IDs (used during migration).
         */
        private String getColorForItem(String itemId) {
            if (itemId.contains("Mithril") || itemId.contains("Onyxium")) return "#aa77ff";
            if (itemId.contains("Adamantite") || itemId.contains("Thorium")) return "#4488ff";
            if (itemId.contains("Cobalt")) return "#44aaff";
            if (itemId.contains("Flame") || itemId.contains("Fire")) return "#ff6644";
            if (itemId.contains("Frost") || itemId.contains("Ice")) return "#66ccff";
            if (itemId.contains("Voidstone") || itemId.contains("Voidheart")) return "#9944ff";
            if (itemId.contains("Prisma")) return "#ff88ff";
            if (itemId.contains("Life_Essence")) return "#44ff88";
            if (itemId.contains("Gem") || itemId.contains("Diamond") || itemId.contains("Ruby") ||
                itemId.contains("Sapphire") || itemId.contains("Emerald")) return "#88ddff";
            if (itemId.contains("Zephyr")) return "#aaffaa";
            return "#ffaa44"; // Default material tint
        }
    }
}
