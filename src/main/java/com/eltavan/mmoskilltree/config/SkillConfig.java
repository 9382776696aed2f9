package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Configuration for the skill system, persisted as JSON.
 */
public class SkillConfig {

    /**
     * Shared by load and save. Pretty printing keeps the written file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Created lazily by getInstance. Values stay at their defaults until setConfigPath and load
     * have both been called.
     */
    private static SkillConfig instance;

    private Path configPath;

    /**
     * Get the singleton instance.
     * If not yet initialized, creates a new instance with defaults.
     */
    public static SkillConfig getInstance() {
        // The first call builds an instance from defaults only. No file is read here.
        if (instance == null) {
            instance = new SkillConfig();
        }
        return instance;
    }

    // ===== Config Values =====

    /** Config file version for migration support */
    public static final int CONFIG_VERSION = 11;

    /** Use hybrid formula (true) or simple formula (false) */
    private boolean useHybridFormula = true;

    /** Base XP required per level. */
    private int baseXpPerLevel = 300;

    /** Multiplier for level scaling */
    private double levelScaleMultiplier = 200;

    /**
     * Debug override for starting level.
     * FOR TESTING/DEBUGGING PURPOSES ONLY.
     */
    private int debugStartingLevel = 0;

    /**
     * Required game mode to use the set-XP commands.
     * Default is "OP".
     */
    private String setXpRequiredGameMode = "OP";

    /**
     * When true, players in Creative mode cannot gain XP.
     */
    private boolean disableXpInCreative = true;

    /**
     * Enable skill-specific permission checks.
     */
    private boolean enableSkillPermissions = false;

    /**
     * Enable command category permission checks for /skills subcommands.
     */
    private boolean enableCommandPermissions = false;

    /**
     * Enable placed block tracking for block break XP calculations.
     */
    private boolean trackPlacedBlocks = true;

    /**
     * How many minutes placed item tracking data should be kept before expiring.
     */
    private int placedItemExpireMinutes = 5;

    /**
     * Maximum allowed boost multiplier for XP.
     */
    private double maxBoostMultiplier = 5.00;

    /**
     * Maximum number of active personal boosts a player can have at once.
     */
    private int maxPersonalBoosts = 3;

    /**
     * Maximum number of active global boosts at once.
     */
    private int maxGlobalBoosts = 3;

    /**
     * How multiple boosts interact when multiplying XP.
     * Values: "additive" or "highest".
     */
    private String boostStackMode = "additive";

    /**
     * Maximum XP multiplier from all bonus sources before defense reduction.
     */
    private double maxPreDefenseMultiplier = 4.00;

    /**
     * Whether players are allowed to reset/respec their skills.
     */
    private boolean allowSkillReset = true;

    // ===== Language Settings =====

    /**
     * Default language for new players and console/system logs.
     */
    private String defaultLanguage = "en";

    // ===== Social Features Settings =====

    /** Enable milestone announcements at configured levels */
    private boolean enableMilestoneAnnouncements = false;

    /** Levels at which milestone announcements are triggered */
    private List<Integer> milestoneAnnouncementLevels = new java.util.ArrayList<>(java.util.List.of(10, 25, 50, 75, 100));

    /** Command to execute for milestone announcements */
    private String milestoneAnnouncementCommand = "say {player} has reached level {level} in {skill}!";

    /** Enable command execution for boost activation */
    private boolean enableBoostActivationCommand = true;

    /** Command to execute when a boost is activated */
    private String boostActivationCommand = "say {player} activated a {scope} {multiplier}x {target} boost for {duration}m!";

    /** Visibility scope for boost activation command: "all", "global", "personal" */
    private String boostActivationCommandScope = "global";

    /**
     * Enable/disable quests system (default: true).
     * When disabled, players with the quests bypass permission still have quests.
     */
    private boolean enableQuests = true;

    /**
     * Enable/disable achievements system (default: true).
     * When disabled, players with the achievements bypass permission still have achievements.
     */
    private boolean enableAchievements = true;

    /**
     * Maximum number of active quests a player can have at once.
     */
    private int maxActiveQuests = 10;

    /**
     * Notification batching delay in milliseconds.
     * Default: 1000ms. Range when set: 100ms - 5000ms.
     */
    private int notificationBatchMs = 1000;

    /**
     * Enable/disable global leaderboard tracking (default: true).
     */
    private boolean enableLeaderboard = true;

    /**
     * How combat XP is granted. See {@link com.eltavan.mmoskilltree.skill.CombatXpMode}.
     * Replaces the older `combatXpOnKillOnly` boolean.
     */
    private com.eltavan.mmoskilltree.skill.CombatXpMode combatXpMode = com.eltavan.mmoskilltree.skill.CombatXpMode.DAMAGE_PLUS_KILL;

    /**
     * Entity type blacklist for combat XP awards. Substring match against the entity type;
     * a matching entity grants no combat XP. Contains "Deployable" by default.
     */
    private final java.util.List<String> combatXpEntityBlacklist = new java.util.ArrayList<>();

    // ===== Acrobatics abilities =====
    /** Sprint distance threshold for Acrobatics. */
    private double acrobaticsSprintThresholdMeters = 10.0;
    /** Swim distance threshold for Acrobatics. */
    private double acrobaticsSwimThresholdMeters = 10.0;
    /** Safe landing fall distance threshold (blocks) for Acrobatics. */
    private double acrobaticsSafeLandingThresholdBlocks = 5.0;

    // ===== RestedEffect ability settings =====
    /** How the rested bank is filled: "off", "flat", "percent" or "hybrid". */
    private String restedXpMode = "flat";
    /** Flat-mode fill rate (XP per hour). */
    private long restedXpPerHour = 250;
    /** Percent-mode fill rate (% per hour). */
    private double restedXpPercentPerHour = 5.0;
    /** Bank ceiling (XP). */
    private long restedXpMaxPool = 50000;
    /** Multiplier applied to XP while rested. */
    private double restedXpMultiplier = 2.0;
    /** Offline accrual cap in hours. */
    private int restedXpMaxOfflineHours = 168;
    /** Minimum offline duration (minutes) before any fill. */
    private int restedXpMinOfflineMinutes = 30;

    /**
     * Reachable only through getInstance. loadDefaults is needed because the blacklist default is
     * added in code, not in a field initializer.
     */
    private SkillConfig() {
        // Private constructor for singleton
        // Load defaults first, then config path will be set and load() called
        loadDefaults();
    }

    /**
     * Adds to the blacklist rather than replacing it. Callers that want exactly the defaults must
     * clear the list first, as reloadDefaults does.
     */
    private void loadDefaults() {
        // Default entity blacklist
        combatXpEntityBlacklist.add("Deployable");

    }

    /**
     * Set the config file path.
     */
    public void setConfigPath(Path path) {
        // Must be set before load or save do anything. Without it both log a warning and return.
        this.configPath = path;
    }

    /**
     * Load config from the JSON file, checking its version first.
     */
    public void load() {
        // Runs the version check before reading values.
        load(true);
    }

    /**
     * With checkVersion false, a file with an old configVersion is read as is instead of being
     * replaced by defaults.
     */
    public void load(boolean checkVersion) {
        if (configPath == null) {
            SafeLog.warn("Config path not set, using defaults");
            return;
        }

        File configFile = configPath.toFile();
        // A missing file is written out from the current in-memory values, which are the defaults
        // on first start.
        if (!configFile.exists()) {
            SafeLog.info("Config file not found, creating with defaults");
            save();
            return;
        }

        // Check for config version mismatch
        if (checkVersion) {
            String fileContent = ConfigVersionUtil.readFileContent(configPath);
            int storedVersion = ConfigVersionUtil.extractConfigVersion(fileContent);
            if (ConfigVersionUtil.checkAndBackupIfNeeded(configPath, storedVersion, CONFIG_VERSION)) {
                SafeLog.info("Config version outdated, regenerating from new defaults");
                // Adds "Deployable" to the blacklist again. If the list already holds it, it now
                // appears twice.
                loadDefaults();
                save();
                return;
            }
        }

        try (Reader reader = new FileReader(configFile)) {
            // Keys absent from the file keep the ConfigData field initializers, because Gson
            // builds the object with its no-arg constructor. An absent boolean therefore reads as
            // its initializer value, not as false.
            ConfigData data = GSON.fromJson(reader, ConfigData.class);
            // A null result, such as from an empty file, leaves every value unchanged but still
            // logs success.
            if (data != null) {
                useHybridFormula = data.useHybridFormula;
                // Non-positive values are ignored and the current value is kept. An absent key
                // reads as 0 because ConfigData has no initializer for it, so it is also ignored.
                if (data.baseXpPerLevel > 0)
                    baseXpPerLevel = data.baseXpPerLevel;
                if (data.levelScaleMultiplier > 0)
                    levelScaleMultiplier = data.levelScaleMultiplier;
                // Zero is accepted here, unlike the level fields above. Only negative values are
                // dropped.
                if (data.debugStartingLevel >= 0)
                    debugStartingLevel = data.debugStartingLevel;
                if (data.setXpRequiredGameMode != null && !data.setXpRequiredGameMode.isEmpty()) {
                    setXpRequiredGameMode = data.setXpRequiredGameMode;
                }
                disableXpInCreative = data.disableXpInCreative;
                enableSkillPermissions = data.enableSkillPermissions;
                enableCommandPermissions = data.enableCommandPermissions;
                trackPlacedBlocks = data.trackPlacedBlocks;
                warnRetiredPlacedBlockKnobs(data);
                // Falls back to 5, the default, when the value is zero or negative.
                placedItemExpireMinutes = data.placedItemExpireMinutes > 0 ? data.placedItemExpireMinutes : 5;
                // Falls back to 1.0 rather than the default 5.0. A non-positive cap turns into "no
                // boost above 1x".
                maxBoostMultiplier = data.maxBoostMultiplier > 0 ? data.maxBoostMultiplier : 1.0;
                // Negative counts are raised to 0, and 0 is kept. An example: -2 becomes 0.
                maxPersonalBoosts = Math.max(0, data.maxPersonalBoosts);
                maxGlobalBoosts = Math.max(0, data.maxGlobalBoosts);
                if (data.maxPreDefenseMultiplier > 0) maxPreDefenseMultiplier = data.maxPreDefenseMultiplier;
                // Only the exact lowercase words are accepted. "Additive" is ignored and the
                // current mode is kept.
                if (data.boostStackMode != null && (data.boostStackMode.equals("additive") || data.boostStackMode.equals("highest"))) boostStackMode = data.boostStackMode;
                allowSkillReset = data.allowSkillReset;
                // Language settings
                if (data.defaultLanguage != null && !data.defaultLanguage.isEmpty()) defaultLanguage = data.defaultLanguage;
                // Social features
                enableMilestoneAnnouncements = data.enableMilestoneAnnouncements;
                // An explicit empty list is ignored, just like a missing one, so the current
                // levels are kept.
                if (data.milestoneAnnouncementLevels != null && !data.milestoneAnnouncementLevels.isEmpty()) milestoneAnnouncementLevels = new java.util.ArrayList<>(data.milestoneAnnouncementLevels);
                if (data.milestoneAnnouncementCommand != null && !data.milestoneAnnouncementCommand.isEmpty()) milestoneAnnouncementCommand = data.milestoneAnnouncementCommand;
                enableBoostActivationCommand = data.enableBoostActivationCommand;
                if (data.boostActivationCommand != null && !data.boostActivationCommand.isEmpty()) boostActivationCommand = data.boostActivationCommand;
                if (data.boostActivationCommandScope != null && !data.boostActivationCommandScope.isEmpty()) boostActivationCommandScope = data.boostActivationCommandScope;

                // Quests settings
                enableQuests = data.enableQuests;
                enableAchievements = data.enableAchievements;
                if (data.maxActiveQuests > 0) maxActiveQuests = data.maxActiveQuests;
                if (data.notificationBatchMs > 0) notificationBatchMs = data.notificationBatchMs;

                // Leaderboard
                enableLeaderboard = data.enableLeaderboard;

                // Migration: prefer the new combatXpMode field; fall back to legacy combatXpOnKillOnly.
                if (data.combatXpMode != null && !data.combatXpMode.isEmpty()) {
                    combatXpMode = com.eltavan.mmoskilltree.skill.CombatXpMode.fromId(data.combatXpMode);
                } else if (data.combatXpOnKillOnly) {
                    combatXpMode = com.eltavan.mmoskilltree.skill.CombatXpMode.fromLegacyKillOnly(data.combatXpOnKillOnly);
                } else {
                    combatXpMode = com.eltavan.mmoskilltree.skill.CombatXpMode.DAMAGE_PLUS_KILL;
                }

                // Combat XP entity blacklist
                if (data.combatXpEntityBlacklist != null) {
                    combatXpEntityBlacklist.clear();
                    combatXpEntityBlacklist.addAll(data.combatXpEntityBlacklist);
                }

                // Acrobatics ability thresholds
                if (data.acrobaticsSprintThresholdMeters > 0) acrobaticsSprintThresholdMeters = data.acrobaticsSprintThresholdMeters;
                if (data.acrobaticsSwimThresholdMeters > 0) acrobaticsSwimThresholdMeters = data.acrobaticsSwimThresholdMeters;
                if (data.acrobaticsSafeLandingThresholdBlocks > 0) acrobaticsSafeLandingThresholdBlocks = data.acrobaticsSafeLandingThresholdBlocks;

                // RestedEffect settings
                if (data.restedXpMode != null && isValidRestedXpMode(data.restedXpMode)) restedXpMode = data.restedXpMode.toLowerCase(java.util.Locale.ROOT);
                // Zero is a valid value for these rested settings. Only negative values are
                // dropped.
                if (data.restedXpPerHour >= 0) restedXpPerHour = data.restedXpPerHour;
                if (data.restedXpPercentPerHour >= 0) restedXpPercentPerHour = data.restedXpPercentPerHour;
                if (data.restedXpMaxPool >= 0) restedXpMaxPool = data.restedXpMaxPool;
                // A multiplier below 1.0 is ignored, so rested XP never reduces gains through the
                // file.
                if (data.restedXpMultiplier >= 1.0) restedXpMultiplier = data.restedXpMultiplier;
                if (data.restedXpMaxOfflineHours >= 0) restedXpMaxOfflineHours = data.restedXpMaxOfflineHours;
                if (data.restedXpMinOfflineMinutes >= 0) restedXpMinOfflineMinutes = data.restedXpMinOfflineMinutes;
            }
            SafeLog.info("Config loaded successfully");
        } catch (Exception e) {
            SafeLog.severe("Failed to load config: " + e.getMessage());
        }
    }

    /**
     * Save config to JSON file.
     */
    public void save() {
        // Every setter below calls save. Without a path, changes stay in memory only and are lost
        // on restart.
        if (configPath == null) {
            SafeLog.warn("Config path not set, cannot save");
            return;
        }

        try {
            // Creates any missing parent folders so the first save works on a fresh install.
            Files.createDirectories(configPath.getParent());

            // The whole file is rebuilt from memory on each save. Hand edits made since the last
            // load are overwritten, and unknown keys are dropped.
            ConfigData data = new ConfigData();

            data.useHybridFormula = useHybridFormula;
            data.baseXpPerLevel = baseXpPerLevel;
            data.levelScaleMultiplier = levelScaleMultiplier;
            data.debugStartingLevel = debugStartingLevel;
            data.setXpRequiredGameMode = setXpRequiredGameMode;
            data.disableXpInCreative = disableXpInCreative;
            data.enableSkillPermissions = enableSkillPermissions;
            data.enableCommandPermissions = enableCommandPermissions;
            data.trackPlacedBlocks = trackPlacedBlocks;
            data.placedItemExpireMinutes = placedItemExpireMinutes;
            data.maxBoostMultiplier = maxBoostMultiplier;
            data.maxPersonalBoosts = maxPersonalBoosts;
            data.maxGlobalBoosts = maxGlobalBoosts;
            data.boostStackMode = boostStackMode;
            data.maxPreDefenseMultiplier = maxPreDefenseMultiplier;
            data.allowSkillReset = allowSkillReset;
            data.defaultLanguage = defaultLanguage;
            data.enableMilestoneAnnouncements = enableMilestoneAnnouncements;
            // Copied, so later changes to the live list do not alter the object being serialized.
            data.milestoneAnnouncementLevels = new java.util.ArrayList<>(milestoneAnnouncementLevels);
            data.milestoneAnnouncementCommand = milestoneAnnouncementCommand;
            data.enableBoostActivationCommand = enableBoostActivationCommand;
            data.boostActivationCommand = boostActivationCommand;
            data.boostActivationCommandScope = boostActivationCommandScope;
            data.enableQuests = enableQuests;
            data.enableAchievements = enableAchievements;
            data.maxActiveQuests = maxActiveQuests;
            data.notificationBatchMs = notificationBatchMs;
            data.enableLeaderboard = enableLeaderboard;
            // Written as the string id, which load reads back through fromId.
            data.combatXpMode = combatXpMode.getId();
            // An empty blacklist leaves the field null, and Gson omits null fields. The next load
            // then sees no key and keeps whatever list is in memory.
            if (!combatXpEntityBlacklist.isEmpty()) {
                data.combatXpEntityBlacklist = new java.util.ArrayList<>(combatXpEntityBlacklist);
            }
            data.acrobaticsSprintThresholdMeters = acrobaticsSprintThresholdMeters;
            data.acrobaticsSwimThresholdMeters = acrobaticsSwimThresholdMeters;
            data.acrobaticsSafeLandingThresholdBlocks = acrobaticsSafeLandingThresholdBlocks;
            data.restedXpMode = restedXpMode;
            data.restedXpPerHour = restedXpPerHour;
            data.restedXpPercentPerHour = restedXpPercentPerHour;
            data.restedXpMaxPool = restedXpMaxPool;
            data.restedXpMultiplier = restedXpMultiplier;
            data.restedXpMaxOfflineHours = restedXpMaxOfflineHours;
            data.restedXpMinOfflineMinutes = restedXpMinOfflineMinutes;
            // Stamps the current version so the next load passes the version check.
            data.configVersion = CONFIG_VERSION;

            // FileWriter truncates the file before writing. If writing fails partway, the file can
            // be left incomplete.
            try (Writer writer = new FileWriter(configPath.toFile())) {
                GSON.toJson(data, writer);
            }

            SafeLog.info("Config saved successfully");

        } catch (JsonIOException | IOException e) {
            SafeLog.severe("Failed to save config: " + e.getMessage());
        }
    }

    // ===== Getters and Setters =====

    public int getBaseXpPerLevel() {
        return baseXpPerLevel;
    }
    
    public double getLevelScaleMultiplier() {
        return levelScaleMultiplier;
    }
    
    /**
     * Get the debug override starting level.
     */
    public int getDebugStartingLevel() {
        return debugStartingLevel;
    }

    /**
     * Get the required game mode for the set-XP commands.
     */
    public String getSetXpRequiredGameMode() {
        return setXpRequiredGameMode;
    }

    /**
     * Check if players in Creative mode should be blocked from gaining XP.
     * @return true if Creative mode XP gain is disabled
     */
    public boolean isDisableXpInCreative() {
        return disableXpInCreative;
    }

    /**
     * Persists immediately. The same holds for every setter that calls save below.
     */
    public void setDisableXpInCreative(boolean value) {
        this.disableXpInCreative = value;
        save();
    }

    /**
     * Check if skill-specific permission checks are enabled.
     * @return true if skill permission checks are enabled
     */
    public boolean isSkillPermissionsEnabled() {
        return enableSkillPermissions;
    }

    public void setSkillPermissionsEnabled(boolean value) {
        this.enableSkillPermissions = value;
        save();
    }

    /**
     * Check if command category permission checks are enabled.
     * @return true if command permission checks are enabled
     */
    public boolean isCommandPermissionsEnabled() {
        return enableCommandPermissions;
    }

    public void setCommandPermissionsEnabled(boolean value) {
        this.enableCommandPermissions = value;
        save();
    }

    /**
     * Check if players are allowed to reset their skills.
     * @return true if skill resets are allowed
     */
    public boolean isAllowSkillReset() {
        return allowSkillReset;
    }

    /**
     * Set whether players are allowed to reset their skills.
     * @param value true to allow skill resets, false to disable them
     */
    public void setAllowSkillReset(boolean value) {
        this.allowSkillReset = value;
        save();
    }

    /**
     * Check if the quests system is enabled.
     */
    public boolean isQuestsEnabled() {
        return enableQuests;
    }

    /**
     * The bypass permission is only checked when quests are disabled globally.
     */
    public boolean isQuestsEnabledFor(Player player) {
        return enableQuests || com.eltavan.mmoskilltree.util.PermissionUtil.hasQuestsBypass(player);
    }

    /**
     * Returns true when quests are enabled even for a null ref. Otherwise the result depends on
     * resolvePlayer and hasQuestsBypass for that ref.
     */
    public boolean isQuestsEnabledFor(@javax.annotation.Nullable PlayerRef playerRef) {
        if (enableQuests) {
            return true;
        }
        return com.eltavan.mmoskilltree.util.PermissionUtil.hasQuestsBypass(com.eltavan.mmoskilltree.util.PermissionUtil.resolvePlayer(playerRef));
    }

    public void setQuestsEnabled(boolean value) {
        this.enableQuests = value;
        save();
    }

    /**
     * Check if the achievements system is enabled.
     */
    public boolean isAchievementsEnabled() {
        return enableAchievements;
    }

    public boolean isAchievementsEnabledFor(Player player) {
        return enableAchievements || PermissionUtil.hasAchievementsBypass(player);
    }

    /**
     * Same rule as isQuestsEnabledFor: the global flag wins, and the bypass is checked only when
     * the flag is off.
     */
    public boolean isAchievementsEnabledFor(@Nullable PlayerRef playerRef) {
        if (enableAchievements) {
            return true;
        }
        return PermissionUtil.hasAchievementsBypass(PermissionUtil.resolvePlayer(playerRef));
    }

    public void setAchievementsEnabled(boolean value) {
        this.enableAchievements = value;
        save();
    }

    /**
     * Get the maximum number of active quests per player.
     */
    public int getMaxActiveQuests() {
        return maxActiveQuests;
    }

    /**
     * Stored without checks, unlike load, which ignores values of 0 or less.
     */
    public void setMaxActiveQuests(int value) {
        this.maxActiveQuests = value;
        save();
    }

    /**
     * Get the notification batching delay in milliseconds.
     * Controls how long to wait before sending batched notifications.
     */
    public int getNotificationBatchMs() {
        return notificationBatchMs;
    }

    public void setNotificationBatchMs(int value) {
        // Clamped to 100..5000 ms. An example: 50 becomes 100, and 9000 becomes 5000. Load only
        // requires a value above 0, so a file can hold values outside this range.
        this.notificationBatchMs = Math.max(100, Math.min(value, 5000));
        save();
    }

    /**
     * Check if global leaderboard tracking is enabled.
     */
    public boolean isLeaderboardEnabled() {
        return enableLeaderboard;
    }

    public void setLeaderboardEnabled(boolean value) {
        this.enableLeaderboard = value;
        save();
    }

    /** Current [com.eltavan.mmoskilltree.skill.CombatXpMode] for combat XP awards. */
    public com.eltavan.mmoskilltree.skill.CombatXpMode getCombatXpMode() {
        return combatXpMode;
    }

    public void setCombatXpMode(com.eltavan.mmoskilltree.skill.CombatXpMode mode) {
        // Null falls back to DAMAGE_PLUS_KILL, so getCombatXpMode never returns null through this
        // path.
        this.combatXpMode = mode != null ? mode : com.eltavan.mmoskilltree.skill.CombatXpMode.DAMAGE_PLUS_KILL;
        save();
    }

    public boolean isTrackPlacedBlocks() {
        return trackPlacedBlocks;
    }

    // Warns about retired placed-block settings that are still present in the loaded file.
    private void warnRetiredPlacedBlockKnobs(@javax.annotation.Nonnull ConfigData data) {
        // Defaults to true, so a false here was written into the file.
        if (!data.strictPlacedBlockCheck) {
            SafeLog.warn("skill-config.json still sets strictPlacedBlockCheck=false, which is no longer read: breaking a placed block now earns nothing whoever placed it. To let somebody build for others to mine, give them OP or mmoskilltree.placedblocks.exempt (or have them build in creative) and what they place will not be guarded at all. The setting can be deleted.");
        }
        // Defaults to 0, so a positive value was written into the file.
        if (data.placedBlockExpireMinutes > 0) {
            SafeLog.warn("skill-config.json still sets placedBlockExpireMinutes=" + data.placedBlockExpireMinutes + ", which is no longer read: a placed block is remembered until it is broken, however long that takes. Keeping it costs nothing now that it is stored with its own chunk. The setting can be deleted.");
        }
    }

    public int getPlacedItemExpireMinutes() {
        return placedItemExpireMinutes;
    }

    /** Get a defensive copy of the combat XP entity blacklist. */
    public java.util.List<String> getCombatXpEntityBlacklist() {
        // Returns a copy, so callers cannot change the live list without going through the add and
        // remove methods.
        return new java.util.ArrayList<>(combatXpEntityBlacklist);
    }

    /** Check if an entity type is blacklisted from combat XP. Case-sensitive substring match. */
    public boolean isEntityBlacklisted(String entityType) {
        // Null or empty types never match. Note that an empty pattern in the list would match
        // every non-empty type through contains.
        if (entityType == null || entityType.isEmpty()) return false;
        for (String pattern : combatXpEntityBlacklist) {
            // Substring and case-sensitive. An example: "Deployable" matches "Turret_Deployable_A"
            // but not "deployable".
            if (entityType.contains(pattern)) return true;
        }
        return false;
    }

    /** Add a pattern to the combat XP entity blacklist. */
    public void addEntityBlacklist(String pattern) {
        // Skips null, empty and duplicate patterns. No save happens when nothing changed.
        if (pattern != null && !pattern.isEmpty() && !combatXpEntityBlacklist.contains(pattern)) {
            combatXpEntityBlacklist.add(pattern);
            save();
        }
    }

    /** Remove a pattern from the combat XP entity blacklist. */
    public void removeEntityBlacklist(String pattern) {
        // Saves only when a matching entry was removed. Only the first occurrence is removed.
        if (combatXpEntityBlacklist.remove(pattern)) {
            save();
        }
    }

    // ===== Social Features Getters/Setters =====

    public boolean isMilestoneAnnouncementsEnabled() {
        return enableMilestoneAnnouncements;
    }

    public void setMilestoneAnnouncementsEnabled(boolean value) {
        this.enableMilestoneAnnouncements = value;
        save();
    }

    public List<Integer> getMilestoneAnnouncementLevels() {
        return new java.util.ArrayList<>(milestoneAnnouncementLevels);
    }

    /**
     * Null is ignored. An empty list is accepted here, even though load would ignore an empty list
     * from the file.
     */
    public void setMilestoneAnnouncementLevels(List<Integer> levels) {
        if (levels != null) {
            this.milestoneAnnouncementLevels = new java.util.ArrayList<>(levels);
            save();
        }
    }

    public String getMilestoneAnnouncementCommand() {
        return milestoneAnnouncementCommand;
    }

    /**
     * Null or empty commands are ignored, matching the rule load applies.
     */
    public void setMilestoneAnnouncementCommand(String command) {
        if (command != null && !command.isEmpty()) {
            this.milestoneAnnouncementCommand = command;
            save();
        }
    }

    public boolean isBoostActivationCommandEnabled() {
        return enableBoostActivationCommand;
    }

    public void setBoostActivationCommandEnabled(boolean value) {
        this.enableBoostActivationCommand = value;
        save();
    }

    public String getBoostActivationCommand() {
        return boostActivationCommand;
    }

    public void setBoostActivationCommand(String command) {
        if (command != null && !command.isEmpty()) {
            this.boostActivationCommand = command;
            save();
        }
    }

    public String getBoostActivationCommandScope() {
        return boostActivationCommandScope;
    }

    public void setBoostActivationCommandScope(String scope) {
        // Accepts only the exact lowercase words. Anything else is ignored without saving.
        if ("all".equals(scope) || "global".equals(scope) || "personal".equals(scope)) {
            this.boostActivationCommandScope = scope;
            save();
        }
    }

    // ===== Boost Limits Getters/Setters =====

    public double getMaxBoostMultiplier() {
        return maxBoostMultiplier;
    }
    /**
     * Non-positive values become 1.0, the same fallback load uses.
     */
    public void setMaxBoostMultiplier(double value) { this.maxBoostMultiplier = value > 0 ? value : 1.0; save(); }
    public double getMaxPreDefenseMultiplier() { return maxPreDefenseMultiplier; }
    public int getMaxPersonalBoosts() { return maxPersonalBoosts; }
    public void setMaxPersonalBoosts(int value) { this.maxPersonalBoosts = Math.max(0, value); save(); }
    public int getMaxGlobalBoosts() { return maxGlobalBoosts; }
    public void setMaxGlobalBoosts(int value) { this.maxGlobalBoosts = Math.max(0, value); save(); }
    public String getBoostStackMode() { return boostStackMode; }
    public void setBoostStackMode(String mode) {
        // Same accepted values as load. Any other mode leaves the setting unchanged and is not
        // saved.
        if ("additive".equals(mode) || "highest".equals(mode)) { this.boostStackMode = mode; save(); }
    }

    // ===== RestedEffect settings =====

    public String getRestedXpMode() { return restedXpMode; }
    public void setRestedXpMode(String mode) {
        // Stored in lowercase, like in load, so getRestedXpMode can be compared against lowercase
        // literals.
        if (mode != null && isValidRestedXpMode(mode)) { this.restedXpMode = mode.toLowerCase(java.util.Locale.ROOT); save(); }
    }
    public long getRestedXpPerHour() { return restedXpPerHour; }
    /**
     * Negative values are raised to 0.
     */
    public void setRestedXpPerHour(long value) { this.restedXpPerHour = Math.max(0, value); save(); }
    public double getRestedXpPercentPerHour() { return restedXpPercentPerHour; }
    public void setRestedXpPercentPerHour(double value) { this.restedXpPercentPerHour = Math.max(0.0, value); save(); }
    public long getRestedXpMaxPool() { return restedXpMaxPool; }
    public void setRestedXpMaxPool(long value) { this.restedXpMaxPool = Math.max(0, value); save(); }
    public double getRestedXpMultiplier() { return restedXpMultiplier; }
    /**
     * Values below 1.0 become 1.0. Load, by contrast, ignores them and keeps the old value.
     */
    public void setRestedXpMultiplier(double value) { this.restedXpMultiplier = value >= 1.0 ? value : 1.0; save(); }
    public int getRestedXpMaxOfflineHours() { return restedXpMaxOfflineHours; }
    public void setRestedXpMaxOfflineHours(int value) { this.restedXpMaxOfflineHours = Math.max(0, value); save(); }
    public int getRestedXpMinOfflineMinutes() { return restedXpMinOfflineMinutes; }
    public void setRestedXpMinOfflineMinutes(int value) { this.restedXpMinOfflineMinutes = Math.max(0, value); save(); }

    /**
     * Used by both load and setRestedXpMode, so the file and the setter accept the same set of
     * modes.
     */
    private static boolean isValidRestedXpMode(String mode) {
        if (mode == null) return false;
        String lower = mode.toLowerCase(java.util.Locale.ROOT);
        return lower.equals("off") || lower.equals("flat") || lower.equals("percent") || lower.equals("hybrid");
    }

    /** Returns the default language code for console/system logs and new players. */
    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    /**
     * Sets the default language for console/system logs and new players.
     * No-op if @param langCode is null, empty, or an unknown locale —
     * see {@link com.eltavan.mmoskilltree.i18n.LocalizationConfig#hasLanguage(String)}.
     */
    public void setDefaultLanguage(String langCode) {
        // The code is stored exactly as given. It is not lowercased.
        if (langCode != null && !langCode.isEmpty()
                && com.eltavan.mmoskilltree.i18n.LocalizationConfig.getInstance().hasLanguage(langCode)) {
            this.defaultLanguage = langCode;
            save();
        }
    }

    /**
     * Stored without checks. Load would ignore a value of 0 or less on the next read, keeping the
     * previous value.
     */
    public void setBaseXpPerLevel(int value) {
        this.baseXpPerLevel = value;
        save();
    }
    
    /**
     * No range check here either, unlike load, which requires a value above 0.
     */
    public void setLevelScaleMultiplier(double value) {
        this.levelScaleMultiplier = value;
        save();
    }

    public void setUseHybridFormula(boolean value) {
        this.useHybridFormula = value;
        save();
    }

    public boolean isUseHybridFormula() {
        return useHybridFormula;
    }

    // ===== Acrobatics ability thresholds =====

    public double getAcrobaticsSprintThresholdMeters() { return acrobaticsSprintThresholdMeters; }
    public void setAcrobaticsSprintThresholdMeters(double value) {
        // Raised to at least 1.0. An example: 0.5 becomes 1.0.
        this.acrobaticsSprintThresholdMeters = Math.max(1.0, value);
        save();
    }
    public double getAcrobaticsSwimThresholdMeters() { return acrobaticsSwimThresholdMeters; }
    public void setAcrobaticsSwimThresholdMeters(double value) {
        this.acrobaticsSwimThresholdMeters = Math.max(1.0, value);
        save();
    }
    public double getAcrobaticsSafeLandingThresholdBlocks() { return acrobaticsSafeLandingThresholdBlocks; }
    public void setAcrobaticsSafeLandingThresholdBlocks(double value) {
        this.acrobaticsSafeLandingThresholdBlocks = Math.max(1.0, value);
        save();
    }

    /**
     * Reload all configuration values to their defaults.
     * Reloads skill-config.json defaults and xp-maps-config.json defaults.
     */
    public void reloadDefaults() {
        // Reset to defaults
        useHybridFormula = true;
        // These literals repeat the field initializers and must be kept in step with them by hand.
        baseXpPerLevel = 300;
        levelScaleMultiplier = 200.0;
        debugStartingLevel = 0;
        setXpRequiredGameMode = "OP";
        disableXpInCreative = true;
        enableSkillPermissions = false;
        enableCommandPermissions = false;
        trackPlacedBlocks = true;
        placedItemExpireMinutes = 5;
        allowSkillReset = true;
        enableQuests = true;
        enableAchievements = true;
        maxActiveQuests = 10;
        notificationBatchMs = 1000;
        enableLeaderboard = true;
        combatXpMode = com.eltavan.mmoskilltree.skill.CombatXpMode.DAMAGE_PLUS_KILL;
        defaultLanguage = "en";
        enableMilestoneAnnouncements = false;
        milestoneAnnouncementLevels = new java.util.ArrayList<>(java.util.List.of(10, 25, 50, 75, 100));
        milestoneAnnouncementCommand = "say {player} has reached level {level} in {skill}!";
        enableBoostActivationCommand = true;
        boostActivationCommand = "say {player} activated a {scope} {multiplier}x {target} boost for {duration}m!";
        boostActivationCommandScope = "global";
        maxBoostMultiplier = 5.00;
        maxPersonalBoosts = 3;
        maxGlobalBoosts = 3;
        boostStackMode = "additive";
        maxPreDefenseMultiplier = 4.00;
        acrobaticsSprintThresholdMeters = 10.0;
        acrobaticsSwimThresholdMeters = 10.0;
        acrobaticsSafeLandingThresholdBlocks = 5.0;
        restedXpMode = "flat";
        restedXpPerHour = 250;
        restedXpPercentPerHour = 5.0;
        restedXpMaxPool = 50000;
        restedXpMultiplier = 2.0;
        restedXpMaxOfflineHours = 168;
        restedXpMinOfflineMinutes = 30;
        // Cleared before loadDefaults so that "Deployable" is present exactly once afterwards.
        combatXpEntityBlacklist.clear();
        loadDefaults();
        // Saved before XpMapsConfig is reset, so a failure there does not undo this file.
        save();

        // Reload xp-maps-config.json defaults
        XpMapsConfig.getInstance().reloadDefaults();
        SafeLog.info("All defaults reloaded");
    }

    /**
     * Ensure xp-maps-config.json has all default keys.
     * @return true if any defaults were added
     */
    public boolean ensureDefaults() {
        // Only the xp-maps config is checked. This file's own keys are not touched here.
        boolean addedDefaults = false;

        // Also ensure xp-maps-config.json has all default keys
        if (XpMapsConfig.getInstance().ensureDefaults()) {
            addedDefaults = true;
        }

        return addedDefaults;
    }

    // ===== Inner Data Class =====

    private static class ConfigData {
        /**
         * Written by save but never assigned from the file in load. The version is read separately
         * through ConfigVersionUtil.
         */
        int configVersion;
        boolean useHybridFormula = true;
        /**
         * These fields have no initializer, so absent keys read as 0 or null and are then skipped
         * by the guards in load.
         */
        int baseXpPerLevel;
        double levelScaleMultiplier;
        int debugStartingLevel;
        String setXpRequiredGameMode;
        boolean disableXpInCreative = true;
        boolean enableSkillPermissions = false;
        boolean enableCommandPermissions = false;
        boolean trackPlacedBlocks = true;
        /**
         * Retired setting. It is read only so that warnRetiredPlacedBlockKnobs can report it, and
         * save never writes it.
         */
        boolean strictPlacedBlockCheck = true;
        int placedBlockExpireMinutes = 0;
        int placedItemExpireMinutes = 5;
        double maxBoostMultiplier = 5.00;
        int maxPersonalBoosts = 3;
        int maxGlobalBoosts = 3;
        String boostStackMode = "additive";
        double maxPreDefenseMultiplier = 4.00;
        boolean allowSkillReset = true;
        // Quests settings
        boolean enableQuests = true;
        boolean enableAchievements = true;
        int maxActiveQuests = 10;
        int notificationBatchMs = 1000;
        // Leaderboard settings
        boolean enableLeaderboard = true;
        // Combat XP mode
        String combatXpMode;
        // Legacy field kept for migration when combatXpMode is absent.
        boolean combatXpOnKillOnly = false;
        // Language settings
        String defaultLanguage = "en";
        // Social features settings
        boolean enableMilestoneAnnouncements = false;
        /**
         * Left null when absent so load can tell a missing list from one that is present.
         */
        java.util.List<Integer> milestoneAnnouncementLevels;
        String milestoneAnnouncementCommand;
        boolean enableBoostActivationCommand = true;
        String boostActivationCommand;
        String boostActivationCommandScope = "global";
        // Combat XP entity blacklist
        java.util.List<String> combatXpEntityBlacklist;
        // Acrobatics ability thresholds
        double acrobaticsSprintThresholdMeters = 10.0;
        double acrobaticsSwimThresholdMeters = 10.0;
        double acrobaticsSafeLandingThresholdBlocks = 5.0;
        // RestedEffect settings
        String restedXpMode = "flat";
        long restedXpPerHour = 250;
        double restedXpPercentPerHour = 5.0;
        long restedXpMaxPool = 50000;
        double restedXpMultiplier = 2.0;
        int restedXpMaxOfflineHours = 168;
        int restedXpMinOfflineMinutes = 30;
    }

}
