package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.hypixel.hytale.server.core.Message;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.i18n.StatTooltipLangGenerator;
import com.eltavan.mmoskilltree.skill.CustomSkill;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.TriggerType;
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
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Loads user-defined custom skills from custom-skills.json.
 * Also stores a list of disabled builtin skill names (e.g., ["ENCHANTING", "MOUNT"]).
 *
 * Optional per-skill fields (description, descriptionKey, triggerTypes, iconPath,
 * requiresFeatures) and config-driven level caps parse as null when absent.
 * Level caps unify two sources: built-in skills use defaultMaxLevel + maxLevels
 * overrides, custom skills use their per-skill maxLevel field with defaultMaxLevel
 * as fallback. getMaxLevel() is the single entry point.
 */
public class CustomSkillsConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static CustomSkillsConfig instance;

    /** Schema version — bump when CustomSkillsConfig breaks compatibility. */
    public static final int SCHEMA_VERSION = 1;

    /** Default max level for all skills — built-in and custom (200). */
    public static final int DEFAULT_MAX_LEVEL = 200;

    private Path configPath;
    private final List<CustomSkill> customSkills = new ArrayList<>();
    private final List<String> disabledBuiltinSkills = new ArrayList<>();

    // Config-driven level caps and feature overrides
    private int defaultMaxLevel = DEFAULT_MAX_LEVEL;
    private final Map<String, Integer> maxLevels = new LinkedHashMap<>();
    private final Map<String, List<String>> builtinRequiresFeatures = new LinkedHashMap<>();

    // Set when the last load failed, so save() keeps the user's file as it is on disk.
    private boolean loadFailed;

    public static CustomSkillsConfig getInstance() {
        // Lazy creation is not synchronized, so the first call must come from a single thread.
        if (instance == null) {
            instance = new CustomSkillsConfig();
        }
        return instance;
    }

    /**
     * Set the path for the config file. Must be called before load().
     */
    public void setConfigPath(Path path) {
        this.configPath = path;
    }

    /**
     * Load custom skills from the config file.
     * If the file doesn't exist, creates an example config with no custom skills.
     */
    public void load() {
        // All state is reset first, so a reload drops entries that were removed from the file. A
        // load that fails still leaves the defaults in place, not the old values.
        customSkills.clear();
        disabledBuiltinSkills.clear();
        defaultMaxLevel = DEFAULT_MAX_LEVEL;
        maxLevels.clear();
        builtinRequiresFeatures.clear();
        loadFailed = false;

        if (configPath == null) {
            // With no path set, the config stays empty and every skill uses DEFAULT_MAX_LEVEL.
            return;
        }

        File configFile = configPath.toFile();
        if (!configFile.exists()) {
            // The new example file is not read back; the in-memory state stays at the defaults
            // that were just reset.
            writeExampleConfig();
            return;
        }

        try (Reader reader = new FileReader(configFile)) {
            ConfigData data = GSON.fromJson(reader, ConfigData.class);

            if (data != null) {
                if (data.skills != null) {
                    for (SkillData skillData : data.skills) {
                        CustomSkill skill = skillData.toCustomSkill();
                        if (skill != null) {
                            customSkills.add(skill);
                        }
                    }
                }

                if (data.disabledBuiltinSkills != null) {
                    disabledBuiltinSkills.addAll(data.disabledBuiltinSkills);
                }

                // A missing, zero or negative defaultMaxLevel keeps 200.
                if (data.defaultMaxLevel != null && data.defaultMaxLevel > 0) {
                    defaultMaxLevel = data.defaultMaxLevel;
                }

                if (data.maxLevels != null) {
                    for (Map.Entry<String, Integer> entry : data.maxLevels.entrySet()) {
                        if (entry.getValue() != null && entry.getValue() > 0) {
                            // Keys are upper-cased with the ROOT locale, so lookups are
                            // case-insensitive and not affected by locale (the Turkish dotless i,
                            // for example). Caps of zero or below are dropped.
                            maxLevels.put(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
                        }
                    }
                }

                if (data.builtinRequiresFeatures != null) {
                    for (Map.Entry<String, List<String>> entry : data.builtinRequiresFeatures.entrySet()) {
                        if (entry.getValue() != null) {
                            builtinRequiresFeatures.put(entry.getKey().toUpperCase(Locale.ROOT),
                                Collections.unmodifiableList(new ArrayList<>(entry.getValue())));
                        }
                    }
                }
            }

            if (!customSkills.isEmpty()) {
                SafeLog.info("CustomSkillsConfig: Loaded " + customSkills.size() + " custom skill(s)");
            }
        } catch (Exception e) {
            // Skills parsed before the error stay loaded, so a partly bad file gives a partial
            // result.
            SafeLog.severe("Failed to load CustomSkillsConfig: " + e.getMessage());
            loadFailed = true;
        }
    }

    /**
     * Write an example config file with empty skills list.
     */
    private void writeExampleConfig() {
        if (configPath == null) return;

        try {
            Files.createDirectories(configPath.getParent());

            ConfigData data = new ConfigData();
            data.schemaVersion = SCHEMA_VERSION;
            data.skills = Collections.emptyList();
            data.disabledBuiltinSkills = Collections.emptyList();

            try (Writer writer = new FileWriter(configPath.toFile())) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            SafeLog.warn("Could not write example custom-skills.json: " + e.getMessage());
        }
    }

    /**
     * Get all loaded custom skills.
     */
    public List<CustomSkill> getCustomSkills() {
        return Collections.unmodifiableList(customSkills);
    }

    /**
     * Get the list of disabled builtin skill names.
     */
    public List<String> getDisabledBuiltinSkills() {
        return Collections.unmodifiableList(disabledBuiltinSkills);
    }

    /**
     * Check if a builtin skill is disabled in the config.
     */
    public boolean isBuiltinDisabled(String skillName) {
        for (String disabled : disabledBuiltinSkills) {
            if (disabled.equalsIgnoreCase(skillName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get config-driven required features for a builtin skill, or null if none set.
     */
    @Nullable
    public List<String> getBuiltinRequiresFeatures(String skillName) {
        // Throws on a null name.
        return builtinRequiresFeatures.get(skillName.toUpperCase(Locale.ROOT));
    }

    /**
     * Get a custom skill by its ID (e.g., "CUSTOM_EXPLOSIVES").
     */
    public CustomSkill getCustomSkillById(String skillId) {
        for (CustomSkill skill : customSkills) {
            if (skill.getId().equalsIgnoreCase(skillId)) {
                return skill;
            }
        }
        return null;
    }

    /**
     * Add a custom skill and persist to disk.
     */
    public void addCustomSkill(CustomSkill skill) {
        // Remove existing skill with same ID (allows overwriting)
        customSkills.removeIf(s -> s.getId().equalsIgnoreCase(skill.getId()));
        customSkills.add(skill);
        // Unlike remove, this does not resync the registry. buildAndSaveSkill does that itself
        // afterwards.
        save();
    }

    /**
     * Remove a custom skill and persist to disk.
     */
    public void removeCustomSkill(String skillId) {
        customSkills.removeIf(s -> s.getId().equalsIgnoreCase(skillId));
        save();
        // Re-sync the registry and tooltip files so the deleted skill disappears
        onRosterChanged();
    }

    /**
     * Enable/disable a builtin skill via config and persist.
     */
    public void setBuiltinDisabled(String skillName, boolean disabled) {
        disabledBuiltinSkills.removeIf(s -> s.equalsIgnoreCase(skillName));
        if (disabled) {
            // Stored upper-case; isBuiltinDisabled compares ignoring case anyway.
            disabledBuiltinSkills.add(skillName.toUpperCase(Locale.ROOT));
        }
        save();
        onRosterChanged();
    }

    /**
     * After the skill roster changed, reload the skill registry from config and then
     * regenerate the stat tooltip language files.
     */
    private static void onRosterChanged() {
        // Order matters: the tooltip files are built from the registry, so the registry has to be
        // reloaded first.
        SkillRegistry.reloadFromConfig();
        StatTooltipLangGenerator.regenerate();
    }

    /**
     * Save the current state to disk.
     */
    public void save() {
        if (configPath == null) return;
        if (loadFailed) {
            SafeLog.warn("CustomSkillsConfig not saved: custom-skills.json failed to load, fix it and reload first");
            return;
        }

        try {
            Files.createDirectories(configPath.getParent());

            ConfigData data = new ConfigData();
            data.schemaVersion = SCHEMA_VERSION;
            data.disabledBuiltinSkills = new ArrayList<>(disabledBuiltinSkills);

            List<SkillData> skillDataList = new ArrayList<>();
            for (CustomSkill skill : customSkills) {
                SkillData sd = new SkillData();
                sd.id = skill.getId();
                sd.displayName = skill.getAuthoredDisplayName();
                sd.category = skill.getCategoryName();
                // Persist both the authored description and the translation key
                sd.description = skill.getAuthoredDescription();
                sd.descriptionKey = skill.getDescriptionKey();
                sd.triggerTypes = skill.getTriggerTypes().stream()
                    .map(Enum::name)
                    .collect(Collectors.toList());
                sd.iconPath = skill.getIconPath();
                sd.insertAfter = skill.getInsertAfter();
                sd.maxLevel = skill.getMaxLevel();
                // An empty list is left null, so the field is left out of the JSON and reads back
                // as absent.
                if (!skill.getRequiresFeatures().isEmpty()) {
                    sd.requiresFeatures = new ArrayList<>(skill.getRequiresFeatures());
                }
                skillDataList.add(sd);
            }
            data.skills = skillDataList;

            // The value is written only when it differs from 200, so the file stays at the default
            // unless someone set it.
            if (defaultMaxLevel != DEFAULT_MAX_LEVEL) {
                data.defaultMaxLevel = defaultMaxLevel;
            }
            if (!maxLevels.isEmpty()) {
                data.maxLevels = new LinkedHashMap<>(maxLevels);
            }
            if (!builtinRequiresFeatures.isEmpty()) {
                data.builtinRequiresFeatures = new LinkedHashMap<>(builtinRequiresFeatures);
            }

            try (Writer writer = new FileWriter(configPath.toFile())) {
                GSON.toJson(data, writer);
            }
        } catch (IOException e) {
            SafeLog.severe("Failed to save CustomSkillsConfig: " + e.getMessage());
        }
    }

    // ========================================
    // Level Cap Management — all skills (builtin + custom)
    //
    // Resolution order for getMaxLevel(skillName):
    //   1. maxLevels override (per-skill, from config or GUI)
    //   2a. Built-in skill → defaultMaxLevel
    //   2b. Custom skill with per-skill maxLevel → that value
    //   2c. Custom skill without maxLevel → defaultMaxLevel
    // ========================================

    /**
     * Get the max level for a skill. Checks per-skill overrides first,
     * then falls back to the appropriate default.
     *
     * @param skillName Skill key (e.g., "MINING", "CUSTOM_EXPLOSIVES")
     * @return Max level
     */
    public int getMaxLevel(String skillName) {
        Integer override = maxLevels.get(skillName.toUpperCase(Locale.ROOT));
        if (override != null) {
            return override;
        }
        return getFallbackMaxLevel(skillName);
    }

    /**
     * Get the fallback max level for a skill (ignoring per-skill overrides).
     */
    public int getFallbackMaxLevel(String skillName) {
        // Reads the live registry, not this config's list, so a custom skill's cap takes effect
        // only once it is registered.
        CustomSkill custom = SkillRegistry.getInstance().getCustomSkill(skillName);
        if (custom != null && custom.getMaxLevel() != null) {
            return custom.getMaxLevel();
        }
        return defaultMaxLevel;
    }

    /**
     * Get the global default max level used for built-in skills and as fallback
     * for custom skills that don't define their own ceiling.
     */
    public int getDefaultMaxLevel() {
        return defaultMaxLevel;
    }

    /**
     * Set the global default max level and persist.
     */
    public void setDefaultMaxLevel(int level) {
        // Values below 1 are clamped to 1 rather than rejected.
        this.defaultMaxLevel = Math.max(1, level);
        save();
    }

    /**
     * Set the max level for a specific skill and persist.
     */
    public void setMaxLevel(String skillName, int level) {
        maxLevels.put(skillName.toUpperCase(Locale.ROOT), Math.max(1, level));
        save();
    }

    /**
     * Remove a per-skill max level override and persist.
     * The skill reverts to the default max level.
     */
    public void removeMaxLevel(String skillName) {
        maxLevels.remove(skillName.toUpperCase(Locale.ROOT));
        save();
    }

    /**
     * Check if a per-skill max level override exists (not just default).
     */
    public boolean hasMaxLevelOverride(String skillName) {
        return maxLevels.containsKey(skillName.toUpperCase(Locale.ROOT));
    }

    /**
     * Get all per-skill max level overrides (unmodifiable).
     */
    public Map<String, Integer> getMaxLevelOverrides() {
        return Collections.unmodifiableMap(maxLevels);
    }

    /**
     * Set all per-skill max level overrides at once and persist.
     * Replaces the existing maxLevels map entirely.
     */
    public void setMaxLevels(Map<String, Integer> levels) {
        maxLevels.clear();
        for (Map.Entry<String, Integer> entry : levels.entrySet()) {
            // Same filtering as load(): null or non-positive values are silently dropped. Passing
            // a null map throws after the existing overrides are already cleared.
            if (entry.getValue() != null && entry.getValue() > 0) {
                maxLevels.put(entry.getKey().toUpperCase(Locale.ROOT), entry.getValue());
            }
        }
        save();
    }

    /**
     * Clear all per-skill max level overrides and persist.
     * All skills revert to the default max level.
     */
    public void clearAllMaxLevels() {
        maxLevels.clear();
        save();
    }

    /**
     * Validate a custom skill ID.
     *
     * @param rawId           The proposed skill ID (will be normalized to uppercase, spaces → underscores)
     * @param editingSkillId  The ID of the skill being edited (null for new skills) — a matching ID may be kept
     * @return A localized error Message if invalid, or null if valid
     */
    @Nullable
    public Message validateSkillId(@Nonnull String rawId, @Nullable String editingSkillId) {
        // Normalises the ID the same way it is checked, e.g. " my  skill " becomes "MY_SKILL".
        String id = rawId.trim().toUpperCase(Locale.ROOT).replaceAll("\\s+", "_");
        if (id.isEmpty()) {
            return Msg.tr("ui.customskills.error.id_empty");
        }
        if (SkillRegistry.isBuiltinSkill(id)) {
            return Msg.tr("ui.customskills.error.id_builtin", id);
        }
        CustomSkill existing = getCustomSkillById(id);
        // The check compares the normalised ID, so renaming a skill to the same name in different
        // case counts as keeping it.
        if (existing != null && (editingSkillId == null || !id.equalsIgnoreCase(editingSkillId))) {
            return Msg.tr("ui.customskills.error.id_exists", id);
        }
        return null;
    }

    /**
     * Build a trigger set from a boolean array indexed by TriggerType ordinal.
     * Only true entries are included.
     */
    @Nonnull
    public static Set<TriggerType> buildTriggerSet(@Nonnull boolean[] toggles) {
        TriggerType[] triggerTypes = TriggerType.values();
        Set<TriggerType> triggers = EnumSet.noneOf(TriggerType.class);
        // Bounded by both lengths, so a short array leaves later trigger types off and extra
        // entries are ignored.
        for (int i = 0; i < triggerTypes.length && i < toggles.length; i++) {
            if (toggles[i]) {
                triggers.add(triggerTypes[i]);
            }
        }
        return triggers;
    }

    /**
     * Build a CustomSkill from form values, persist it, and sync the registry.
     * A description key is carried only from the skill's existing entry.
     * Also preserves any existing custom fields (feature requirements, level cap,
     * insert position) that aren't part of the simplified form.
     */
    @Nonnull
    public CustomSkill buildAndSaveSkill(@Nonnull String id, @Nonnull String displayName,
                                          @Nonnull String category, @Nonnull String description,
                                          @Nullable String iconPath, @Nonnull Set<TriggerType> triggers) {
        // Preserve existing fields for editing (descriptionKey + requiresFeatures + maxLevel,
        // plus the insertAfter anchor)
        CustomSkill existing = getCustomSkillById(id);
        // Only the descriptionKey, insertAfter, requiresFeatures and maxLevel come from the
        // existing skill; form values replace everything else.
        CustomSkill skill = CustomSkill.of(id, displayName, category, description,
                existing != null ? existing.getDescriptionKey() : null,
                triggers,
                existing != null ? existing.getInsertAfter() : null,
                iconPath,
                (existing != null && !existing.getRequiresFeatures().isEmpty())
                        ? existing.getRequiresFeatures() : null,
                existing != null ? existing.getMaxLevel() : null);
        addCustomSkill(skill);

        // Immediately register in the live registry
        onRosterChanged();

        return skill;
    }

    // ========================================
    // Internal data structures for JSON
    // ========================================

    private static class ConfigData {
        int schemaVersion;
        List<SkillData> skills;
        List<String> disabledBuiltinSkills;
        Integer defaultMaxLevel;
        Map<String, Integer> maxLevels;
        Map<String, List<String>> builtinRequiresFeatures;
    }

    private static class SkillData {
        String id;
        String displayName;
        String category;
        String description;
        String descriptionKey;
        List<String> triggerTypes;
        String iconPath;
        List<String> requiresFeatures;
        String insertAfter;
        Integer maxLevel;

        CustomSkill toCustomSkill() {
            if (id == null || id.isEmpty()) {
                SafeLog.warn("Custom skill missing 'id', skipping");
                return null;
            }
            // insertAfter and maxLevel read back as null when absent from the file.
            return CustomSkill.of(id, displayName, category, description, descriptionKey,
                CustomSkill.parseTriggers(triggerTypes, id), insertAfter, iconPath, requiresFeatures, maxLevel);
        }
    }
}
