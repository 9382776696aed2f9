/*
 * Registers every slash command of the plugin by creating one instance of each command class and
 * passing it to the plugin's command registry. The class holds no state and only offers the static
 * registerAll, so all command wiring lives in one list. A command class that is not constructed
 * here never reaches the registry and is not available to players or the console.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;

import javax.annotation.Nonnull;

/**
 * Registers MMO Skill Tree's own slash commands with the plugin's command registry,
 * keeping the command wiring out of the plugin class.
 */
public final class CommandBootstrap {

    /**
     * Private so the class cannot be instantiated; it is used only through the static method.
     */
    private CommandBootstrap() {}

    /**
     * Creates exactly one instance of each command, so argument definitions built in a command's
     * field initializers, as in BulkSetXpCommand, exist once per registered command. It relies on
     * the given plugin already exposing its command registry.
     */
    public static void registerAll(@Nonnull JavaPlugin plugin) {
		plugin.getCommandRegistry().registerCommand(new GetXpCommand());
		plugin.getCommandRegistry().registerCommand(new MmoConfigCommand());
		plugin.getCommandRegistry().registerCommand(new MmoObjTestCommand());
		plugin.getCommandRegistry().registerCommand(new AdminConfigUICommand());
		plugin.getCommandRegistry().registerCommand(new SetXpCommand());
		plugin.getCommandRegistry().registerCommand(new BulkSetXpCommand());
		plugin.getCommandRegistry().registerCommand(new XpDisplayCommand());
		plugin.getCommandRegistry().registerCommand(new SkillTreeCommand());
		plugin.getCommandRegistry().registerCommand(new BoostCommand());
		plugin.getCommandRegistry().registerCommand(new QuestCommand());
		plugin.getCommandRegistry().registerCommand(new PlayerQuestCommand());
		plugin.getCommandRegistry().registerCommand(new FingerprintCommand());
		plugin.getCommandRegistry().registerCommand(new QuestPageCommand());
		plugin.getCommandRegistry().registerCommand(new LeaderboardCommand());
		plugin.getCommandRegistry().registerCommand(new BoostPageCommand());
		plugin.getCommandRegistry().registerCommand(new NpcQuestUICommand());
		plugin.getCommandRegistry().registerCommand(new AwardXpCommand());
		plugin.getCommandRegistry().registerCommand(new SkillLampCommand());
		plugin.getCommandRegistry().registerCommand(new AchievementsCommand());
		plugin.getCommandRegistry().registerCommand(new MmoAchievementAdminCommand());
		plugin.getCommandRegistry().registerCommand(new MmoAbilityCommand());
		plugin.getCommandRegistry().registerCommand(new AbilityBindPageCommand());
		plugin.getCommandRegistry().registerCommand(new MmoCurrencyCommand());
		plugin.getCommandRegistry().registerCommand(new MmoMasteryCommand());
		plugin.getCommandRegistry().registerCommand(new MmoPacksCommand());
		plugin.getCommandRegistry().registerCommand(new MmoMigrateCommand());
		plugin.getCommandRegistry().registerCommand(new MmoClassCommand());
		plugin.getCommandRegistry().registerCommand(new MmoBountyCommand());
		plugin.getCommandRegistry().registerCommand(new MmoBountyUICommand());
		plugin.getCommandRegistry().registerCommand(new MmoShopCommand());
		plugin.getCommandRegistry().registerCommand(new MmoShopUICommand());
		plugin.getCommandRegistry().registerCommand(new MmoNpcCommand());
		plugin.getCommandRegistry().registerCommand(new MmoThemeCommand());
		plugin.getCommandRegistry().registerCommand(new MmoHudCommand());
		plugin.getCommandRegistry().registerCommand(new MmoStationCommand());
		plugin.getCommandRegistry().registerCommand(new ItemEnhanceCommand());
	}
}
