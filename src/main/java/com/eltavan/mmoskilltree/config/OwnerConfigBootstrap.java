/*
 * Loads the mod's owner-editable configuration from files under mods/mmoskilltree through two
 * static entry points, one for core settings and one for content. Each config singleton is first
 * given its file or directory path and then told to load, so the setter must come before load().
 * Every step has its own try/catch, so a bad or missing file only logs and the remaining steps
 * still run. Order matters in a few places: entitlements come first, the custom skills list is fed
 * into SkillRegistry, and migrations run before the configs that read the migrated data.
 */
package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.i18n.LocalizationConfig;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.license.EntitlementResult;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.player.PlayerDirectory;
import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.SafeLog;
import com.eltavan.mmoskilltree.world.WorldScope;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Owner config loading for MMO Skill Tree.
 *
 * <p>Loads the skill tree's standard owner configs from
 * {@code mods/mmoskilltree/}.</p>
 */
public final class OwnerConfigBootstrap {

    /**
     * The private constructor blocks instantiation, since the class only holds static entry
     * points.
     */
    private OwnerConfigBootstrap() {}

    /**
     * Loads the core (non-content) configs. Content configs are loaded by
     * {@link #loadContentConfigs()}.
     */
    public static void loadCoreConfigs() {
        // This is a directory rather than a single JSON file, because LocalizationConfig takes it
        // through setConfigDir and reads what is inside it.
        Path localizationDir = Paths.get("mods", "mmoskilltree", "localization");

        // Initialize the entitlement system first
        try {
            // Runs before every other step, but a failure is only logged as a warning, so all
            // later configs still load even when entitlements could not be set up.
            EntitlementResult licenseResult = EntitlementGate.initialize();
            SafeLog.info("Entitlements: " + licenseResult.getStatusMessage());
        } catch (Exception e) {
            // Warnings are used for optional systems (entitlements, white-label, player
            // directory), and severe for gameplay configs whose failure leaves defaults in effect.
            SafeLog.warn("Failed to initialize entitlement system: " + e.getMessage());
        }

        // Load white-label configuration
        try {
            WhiteLabelConfig.getInstance().load();
        } catch (Exception e) {
            SafeLog.warn("Failed to load WhiteLabelConfig: " + e.getMessage());
        }

        // Load custom skills config and register the custom skills
        try {
            Path customSkillsPath = Paths.get("mods", "mmoskilltree", "custom-skills.json");
            CustomSkillsConfig.getInstance().setConfigPath(customSkillsPath);
            CustomSkillsConfig.getInstance().load();
            // The registry is built from the list that load() just parsed, so it must follow
            // load(); registering custom skills anywhere else would leave the registry without
            // them.
            SkillRegistry.init(CustomSkillsConfig.getInstance().getCustomSkills());
            if (SkillRegistry.getInstance().hasCustomSkills()) {
                // The count is logged only when at least one custom skill exists, keeping the log
                // quiet for default setups.
                SafeLog.info("SkillRegistry: " + SkillRegistry.getInstance().getCustomSkillCount() + " custom skill(s) registered");
            }
        } catch (Exception e) {
            SafeLog.warn("Failed to load CustomSkillsConfig: " + e.getMessage());
            // Any exception in this block lands here, including one thrown after init(list)
            // already ran, and the registry is then initialized again with no custom skills, so
            // SkillRegistry is initialized on either path.
            SkillRegistry.init(); // Initialize with no custom skills
        }

        // Load skill config
        try {
            Path configPath = Paths.get("mods", "mmoskilltree", "skill-config.json");
            // The same pattern repeats for most configs below: set the path, call load(), then log
            // the path on success; a throw skips the success log.
            SkillConfig.getInstance().setConfigPath(configPath);
            SkillConfig.getInstance().load();
            SafeLog.info("SkillConfig loaded from: " + configPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load SkillConfig: " + e.getMessage());
        }

        // Load world rules config
        try {
            Path worldRulesPath = Paths.get("mods", "mmoskilltree", "world-rules.json");
            // The change listener is attached before load(), so WorldScope::invalidateAllRules is
            // in place for any rules-changed notification that load() or a later reload raises.
            WorldRulesConfig.getInstance().setConfigPath(worldRulesPath);
            // Invalidate cached world rules whenever the rules change
            WorldRulesConfig.getInstance().setOnRulesChanged(WorldScope::invalidateAllRules);
            WorldRulesConfig.getInstance().load();
            SafeLog.info("WorldRulesConfig loaded from: " + worldRulesPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load WorldRulesConfig: " + e.getMessage());
        }

        // Load power-level config (player gear score)
        try {
            // Gear score settings: PowerLevelConfig merges its owner file with its other layers
            // and pushes the result to PowerLevelService.
            Path powerLevelPath = Paths.get("mods", "mmoskilltree", "power-level.json");
            PowerLevelConfig.getInstance().setConfigPath(powerLevelPath);
            PowerLevelConfig.getInstance().load();
            SafeLog.info("PowerLevelConfig loaded from: " + powerLevelPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load PowerLevelConfig: " + e.getMessage());
        }

        // Load XP maps config via singleton accessor
        try {
            Path xpMapsPath = Paths.get("mods", "mmoskilltree", "xp-maps.json");
            XpMapsConfig.getInstance().setConfigPath(xpMapsPath);
            XpMapsConfig.getInstance().load();
            SafeLog.info("XpMapsConfig loaded from: " + xpMapsPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load XpMapsConfig: " + e.getMessage());
        }

        // Load combat text config via singleton accessor
        try {
            Path combatTextPath = Paths.get("mods", "mmoskilltree", "combat-text.json");
            CombatTextConfig.getInstance().setConfigPath(combatTextPath);
            CombatTextConfig.getInstance().load();
            SafeLog.info("CombatTextConfig loaded from: " + combatTextPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load CombatTextConfig: " + e.getMessage());
        }

        // Load feedback config via singleton accessor
        try {
            Path feedbackPath = Paths.get("mods", "mmoskilltree", "feedback.json");
            FeedbackConfig.getInstance().setConfigPath(feedbackPath);
            FeedbackConfig.getInstance().load();
            SafeLog.info("FeedbackConfig loaded from: " + feedbackPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load FeedbackConfig: " + e.getMessage());
        }

        // Load mob kill XP config via singleton accessor
        try {
            Path mobKillXpPath = Paths.get("mods", "mmoskilltree", "mob-kill-xp.json");
            MobKillXpConfig.getInstance().setConfigPath(mobKillXpPath);
            MobKillXpConfig.getInstance().load();
            SafeLog.info("MobKillXpConfig loaded from: " + mobKillXpPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load MobKillXpConfig: " + e.getMessage());
        }

        // Load command-on-mob-kill config via singleton accessor
        try {
            Path mobDropCmdsPath = Paths.get("mods", "mmoskilltree", "mob-drop-commands.json");
            MobDropCommandsConfig.getInstance().setConfigPath(mobDropCmdsPath);
            MobDropCommandsConfig.getInstance().load();
            SafeLog.info("MobDropCommandsConfig loaded from: " + mobDropCmdsPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load MobDropCommandsConfig: " + e.getMessage());
        }

        // Run the legacy bonus-drops migration, then load bonus-drop overrides
        try {
            // The migration and the bonus-drops path share this owner directory, and the migration
            // runs before load(). Because both sit in one try block, a migration exception skips
            // loading the bonus-drop overrides entirely.
            Path ownerDir = Paths.get("mods", "mmoskilltree");
            LegacyBonusDropsMigration.run(ownerDir);
            Path bonusDropsPath = ownerDir.resolve("bonus-drops.json");
            BonusDropOverridesConfig.getInstance().setConfigPath(bonusDropsPath);
            BonusDropOverridesConfig.getInstance().load();
            // size() reports how many owner overrides were read, e.g. "(0 override(s))" when
            // bonus-drops.json holds none.
            SafeLog.info("BonusDropOverridesConfig loaded from: " + bonusDropsPath + " (" + BonusDropOverridesConfig.getInstance().size() + " override(s))");
        } catch (Exception e) {
            SafeLog.severe("Failed to load BonusDropOverridesConfig: " + e.getMessage());
        }

        // Load item-requirements config via singleton accessor
        try {
            Path itemReqsPath = Paths.get("mods", "mmoskilltree", "item-requirements.json");
            ItemRequirementsConfig.getInstance().setConfigPath(itemReqsPath);
            ItemRequirementsConfig.getInstance().load();
            SafeLog.info("ItemRequirementsConfig loaded from: " + itemReqsPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load ItemRequirementsConfig: " + e.getMessage());
        }

        // Load action-requirements config via singleton accessor
        try {
            Path actionReqsPath = Paths.get("mods", "mmoskilltree", "action-requirements.json");
            ActionRequirementsConfig.getInstance().setConfigPath(actionReqsPath);
            ActionRequirementsConfig.getInstance().load();
            SafeLog.info("ActionRequirementsConfig loaded from: " + actionReqsPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load ActionRequirementsConfig: " + e.getMessage());
        }

        // Load skill tree config via singleton accessor
        try {
            Path skillTreePath = Paths.get("mods", "mmoskilltree", "skill-tree.json");
            SkillTreeConfig.getInstance().setConfigPath(skillTreePath);
            SkillTreeConfig.getInstance().load();
            SafeLog.info("SkillTreeConfig loaded from: " + skillTreePath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load SkillTreeConfig: " + e.getMessage());
        }

        // Load command rewards config via singleton accessor
        try {
            Path commandRewardsPath = Paths.get("mods", "mmoskilltree", "command-rewards.json");
            CommandRewardsConfig.getInstance().setConfigPath(commandRewardsPath);
            CommandRewardsConfig.getInstance().load();
            SafeLog.info("CommandRewardsConfig loaded from: " + commandRewardsPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load CommandRewardsConfig: " + e.getMessage());
        }

        // Load localization config via singleton accessor
        try {
            // Reuses the directory computed at the top of the method; the config is pointed at a
            // folder, not a single file.
            LocalizationConfig.getInstance().setConfigDir(localizationDir);
            LocalizationConfig.getInstance().load();
            SafeLog.info("LocalizationConfig loaded from: " + localizationDir);
        } catch (Exception e) {
            SafeLog.severe("Failed to load LocalizationConfig: " + e.getMessage());
        }

        // Load the player directory
        try {
            // The player directory is set with setDataPath instead of setConfigPath, and a failure
            // here is only a warning; nothing is logged on success.
            Path playerDirectoryPath = Paths.get("mods", "mmoskilltree", "player-directory.json");
            PlayerDirectory.getInstance().setDataPath(playerDirectoryPath);
            PlayerDirectory.getInstance().load();
        } catch (Exception e) {
            SafeLog.warn("Failed to load PlayerDirectory: " + e.getMessage());
        }

        // Load XP Tokens config via singleton accessor
        try {
            Path xpTokensPath = Paths.get("mods", "mmoskilltree", "xp-tokens.json");
            XpTokenConfig.getInstance().setConfigPath(xpTokensPath);
            XpTokenConfig.getInstance().load();
            // The token count is added to the log so an empty or unread token list shows up as "(0
            // tokens)".
            SafeLog.info("XpTokenConfig loaded from: " + xpTokensPath + " (" + XpTokenConfig.getInstance().getTokenCount() + " tokens)");
        } catch (Exception e) {
            SafeLog.severe("Failed to load XpTokenConfig: " + e.getMessage());
        }

        // Load ability clamp overrides
        try {
            Path clampsPath = Paths.get("mods", "mmoskilltree", "ability-clamps.json");
            AbilityClampOverridesConfig.getInstance().setConfigPath(clampsPath);
            AbilityClampOverridesConfig.getInstance().load();
            // As with bonus drops, size() is the number of owner overrides parsed from
            // ability-clamps.json.
            SafeLog.info("AbilityClampOverridesConfig loaded from: " + clampsPath + " (" + AbilityClampOverridesConfig.getInstance().size() + " override(s))");
        } catch (Exception e) {
            SafeLog.severe("Failed to load AbilityClampOverridesConfig: " + e.getMessage());
        }

        // Load skill mastery config and register with ModifierService
        try {
            Path masteryPath = Paths.get("mods", "mmoskilltree", "mastery.json");
            MasteryConfig.getInstance().setConfigPath(masteryPath);
            // If load() or the track-count log throws, the modifier-service registration on the
            // following lines is skipped, so mastery only acts as a modifier source after a
            // successful load.
            MasteryConfig.getInstance().load();
            SafeLog.info("MasteryConfig loaded from: " + masteryPath + " (" + MasteryConfig.getInstance().getTracks().size() + " tracks)");
            // Register mastery as a modifier source
            MasteryService.getInstance().registerWithModifierService();
        } catch (Exception e) {
            SafeLog.severe("Failed to load MasteryConfig: " + e.getMessage());
        }

        // Load Classes config
        try {
            Path classesPath = Paths.get("mods", "mmoskilltree", "classes.json");
            ClassesConfig.getInstance().setConfigPath(classesPath);
            ClassesConfig.getInstance().load();
            // The number of classes is logged from getClasses(), after load() has filled it.
            SafeLog.info("ClassesConfig loaded from: " + classesPath + " (" + ClassesConfig.getInstance().getClasses().size() + " classes)");
        } catch (Exception e) {
            SafeLog.severe("Failed to load ClassesConfig: " + e.getMessage());
        }

        // Load Class onboarding config
        try {
            Path onboardingPath = Paths.get("mods", "mmoskilltree", "class-onboarding.json");
            ClassOnboardingConfig.getInstance().setConfigPath(onboardingPath);
            // Onboarding has no success log; only a failure is reported.
            ClassOnboardingConfig.getInstance().load();
        } catch (Exception e) {
            SafeLog.severe("Failed to load ClassOnboardingConfig: " + e.getMessage());
        }
    }

    /**
     * Runs the legacy content migrations, retires obsolete owner and reference
     * files, and loads the content configs: UI theme, reward icons, HUD layout
     * and achievements.
     */
    public static void loadContentConfigs() {
        // Migrate legacy NPC placements if present
        LegacyNpcPlacementMigration.migrateIfPresent();

        // Open-world mob difficulty lives in the MMO Mob Scaling mod; retire elite-mobs.json
        LegacyOwnerFile.of("elite-mobs.json").probeOnly()
                .headline("Open-world mob difficulty moved to the MMO Mob Scaling mod")
                .replacement("Rarity tiers, affixes, and scaling by nearby players now live in the standalone MMO Mob Scaling mod, configured by its own assets. "
                        + "Install it to get elite mobs back; delete this file whenever you like.")
                .retire();

        // Remove retired reference copies so they can't be mistaken for active files
        ReferenceFiles.removeRetired(Paths.get("mods", "mmoskilltree", "_reference"),
            "defaults-luck-loot.json",
            "defaults-abilities.json",
            "defaults-elite-mobs.json",
            "defaults-currencies.json",
            "defaults-mastery.json",
            "defaults-classes.json",
            "defaults-mob-drop-commands.json");

        // Load UI theme config
        try {
            // No path is set here, so UIThemeConfig loads from whatever location it holds itself,
            // unlike the path-driven configs above.
            UIThemeConfig.getInstance().load();
            // The active theme's display name is logged, which confirms which theme load()
            // selected.
            SafeLog.info("UIThemeConfig loaded (theme=" + UIThemeConfig.getInstance().getActiveThemeDisplayName() + ")");
        } catch (Exception e) {
            SafeLog.severe("Failed to load UIThemeConfig: " + e.getMessage());
        }

        // Load reward icons config
        try {
            // Reward icons follow the usual pattern of setting the path and then loading.
            Path rewardIconsPath = Paths.get("mods", "mmoskilltree", "reward-icons.json");
            RewardIconsConfig.getInstance().setConfigPath(rewardIconsPath);
            RewardIconsConfig.getInstance().load();
            SafeLog.info("RewardIconsConfig loaded from: " + rewardIconsPath);
        } catch (Exception e) {
            SafeLog.severe("Failed to load RewardIconsConfig: " + e.getMessage());
        }

        // Load HUD layout
        try {
            // Like the UI theme, the HUD layout loads without a path set here and logs nothing on
            // success.
            HudLayoutConfig.getInstance().load();
        } catch (Exception e) {
            SafeLog.severe("Failed to load HudLayoutConfig: " + e.getMessage());
        }

        // Migrate the legacy owner quest folder
        try {
            // The quest folder migration has its own try block, so a failure here is logged but
            // does not stop achievements from loading below.
            LegacyQuestOwnerMigration.run();
        } catch (Exception e) {
            SafeLog.severe("Failed to migrate the owner quest folder: " + e.getMessage());
        }

        // Load achievements
        try {
            // Achievements are read from a directory, and the server-first claim store below is
            // pointed at the same directory.
            Path achievementsDir = Paths.get("mods", "mmoskilltree", "achievements");
            AchievementConfig.getInstance().setAchievementsDir(achievementsDir);
            // Must run before the count in the log below, since getAchievementCount() reflects
            // what load() read.
            AchievementConfig.getInstance().load();
            SafeLog.info("AchievementConfig loaded from: " + achievementsDir + " ("
                    + AchievementConfig.getInstance().getAchievementCount() + " achievements)");
            // Server-first claims are stored alongside the achievements
            ServerFirstClaimStore.getInstance().setAchievementsDir(achievementsDir);
            // The claim store loads only when achievement loading and its log succeeded, because
            // any earlier throw in this block skips it.
            ServerFirstClaimStore.getInstance().load();
        } catch (Exception e) {
            // This message names AchievementConfig even when the exception came from
            // ServerFirstClaimStore, since both share this catch.
            SafeLog.severe("Failed to load AchievementConfig: " + e.getMessage());
        }
    }
}
