/*
 * Handles the admin-only /mmoconfig chat command (alias skillconfig), which takes one word naming
 * the action and an optional --args string that is split on | into positional arguments. execute
 * stores the caller's store, entity ref and world in fields and checks admin permission. It then
 * sends the word either to the per-skill XP setter, when the word is a registered skill ID, or to
 * one handler per keyword. Handlers edit singleton configs such as SkillConfig and XpMapsConfig
 * and reply through the caller's PlayerRef. Changes that move level thresholds, and config
 * reloads, end with validateAllOnlinePlayers, which re-checks rewards for every online player in
 * the stored world. Achievement subcommands find an online target by name, read its progress
 * component through the plugin's player repository, change it through AchievementService and flush
 * the PROGRESS data domain.
 */
package com.eltavan.mmoskilltree.command;

import com.google.gson.JsonObject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.objectives.store.ZigAchievementStore;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.common.validation.Finding;
import com.eltavan.common.validation.ValidationReport;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.achievement.AchievementDefinition;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.achievement.MmoAchievementSubject;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.asset.AssetMergeHandlers;
import com.eltavan.mmoskilltree.config.AbilityClampOverridesConfig;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.config.BonusDropOverridesConfig;
import com.eltavan.mmoskilltree.config.BonusDropsConfig;
import com.eltavan.mmoskilltree.config.CommandRewardsConfig;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.config.MobDropCommandsConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.config.SkillTreeConfig;
import com.eltavan.mmoskilltree.config.WhiteLabelConfig;
import com.eltavan.mmoskilltree.config.XpMapsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.LocalizationConfig;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.i18n.StatTooltipLangGenerator;
import com.eltavan.mmoskilltree.pages.quest.MmoQuestHudDeps;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.player.PlayerDataRepository;
import com.eltavan.mmoskilltree.service.ServerFirstClaimStore;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.validation.ContentAudit;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hybrid command for managing MMO skill config.
 *
 * Syntax:
 * - /mmoconfig <skill> --args=pattern|xpAmount (direct skill command)
 * - /mmoconfig mining --args=Ore_Diamond_|50
 * - /mmoconfig basexp --args=value
 * - /mmoconfig scale --args=multiplier
 */
@SuppressWarnings("deprecation")
public class MmoConfigCommand extends AbstractPlayerCommand {

    /**
     * The first positional argument, read as a plain string and lowercased in execute; it selects
     * either a skill ID or one of the keyword handlers.
     */
    private final RequiredArg<String> subCommand;
    /**
     * Optional --args value; execute splits it on | so "--args=mining|Ore_Copper_" becomes the
     * array {"mining", "Ore_Copper_"}, which each handler reads by position.
     */
    private final OptionalArg<String> argsString;
    /**
     * Store of the most recent caller, overwritten near the start of every execute call together
     * with the two fields below. Helpers such as validateAllOnlinePlayers, findOnlinePlayer and
     * the achievement handlers read these fields instead of taking parameters, and the fields stay
     * null until an execute call gets past the player check.
     */
    private com.hypixel.hytale.component.Store<com.hypixel.hytale.server.core.universe.world.storage.EntityStore> currentStore;
    /**
     * The caller's own entity ref, read only by getPlayerSkills to look up the caller's skill
     * component.
     */
    private Ref<EntityStore> currentRef;
    /**
     * World whose online players are scanned when rewards are revalidated and when a target player
     * is looked up by name, so players in other worlds are not visited or found.
     */
    private World currentWorld;

    /**
     * Registers the command name, its alias and the two arguments; the required argument's
     * description points users at the help output.
     */
    public MmoConfigCommand() {
        super("mmoconfig", "Configure MMO skill settings.");
        addAliases("skillconfig");

        // Subcommand is the config type: list, basexp, scale, a skill name, etc.
        subCommand = withRequiredArg(
                "configType",
                "Type /mmoconfig help", ArgTypes.STRING
        );

        // Arguments passed with --args, separated by |
        argsString = withOptionalArg(
                "args",
                "Pipe-separated arguments (use | between values)", ArgTypes.STRING
        );
    }

    /**
     * Wrapper used for every reply in this class; it returns whatever PlayerAccess resolves for
     * the player, which the annotation allows to be null.
     */
    @Nullable
    private static PlayerRef playerRefOf(@Nonnull Player p) {
        return PlayerAccess.playerRef(p);
    }

    /**
     * Entry point called by the server's command system for a player sender. It resolves the
     * Player from the PlayerRef, records the caller context in fields, requires admin permission,
     * parses --args and dispatches. Words that match no skill and no keyword fall through to the
     * help text.
     */
    @Override
    protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        // A PlayerRef that does not resolve to a Player entity ends the command here, before any
        // field is updated.
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }

        // Store for lazy access to current player skills
        currentStore = store;
        currentRef = ref;
        currentWorld = world;

        // Require admin permission
        if (!PermissionUtil.hasAdminPermission(player)) {
            getPlayerSkills();
            ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            return;
        }

        // An absent or empty --args yields a zero-length array, so handlers check args.length
        // before indexing. String.split takes a regular expression, hence the escaped pipe, and it
        // drops trailing empty strings: "Ore_Copper_|" gives one element, while "a||b" gives three
        // with an empty middle one.
        String[] args = (argsString == null || argsString.get(ctx) == null || argsString.get(ctx).isEmpty()) ? new String[0] : argsString.get(ctx).split("\\|");
        // Lowercasing with Locale.ROOT keeps keyword matching independent of the server's default
        // locale, so "ReLoad" matches "reload".
        String cmd = subCommand.get(ctx).toLowerCase(Locale.ROOT);

        // Check if it's a known skill name (direct skill command)
        String cmdSkillId = cmd.toUpperCase(Locale.ROOT);
        // Skill IDs are tested before the keyword switch, so a word that is both a registered
        // skill ID and a keyword goes to handleSkillXp. Example: "/mmoconfig Mining" becomes
        // "mining", then "MINING" for the registry lookup.
        if (SkillRegistry.getInstance().isKnownSkill(cmdSkillId)) {
            handleSkillXp(player, cmdSkillId, args);
            return;
        }

        // Each case receives the already split args; "achievement" and "ach" share one handler,
        // and any other word, "help" included, reaches the default branch and shows the help
        // listing.
        switch (cmd) {
            case "list" -> handleList(player, args);
            case "diff" -> handleDiff(player, args);
            case "trim" -> handleTrim(player);
            case "disable" -> handleDisable(player, args);
            case "basexp" -> handleBaseXp(player, args);
            case "scale" -> handleScale(player, args);
            case "remove" -> handleRemove(player, args);
            case "creative" -> handleCreative(player, args);
            case "restedxp" -> handleRestedXp(player, args);
            case "permissions" -> handlePermissions(player, args);
            case "reload" -> handleReload(player);
            case "validate" -> handleValidate(player);
            case "reloaddefaults" -> handleReloadDefaults(player);
            case "reloadlang" -> handleReloadLang(player);
            case "blacklist" -> handleBlacklist(player, args);
            case "resetrewards" -> handleResetRewards(player, args);
            case "formula" -> handleFormula(player, args);
            case "language" -> handleLanguage(player, args);
            case "resetpermcache" -> handleResetPermCache(player);
            case "achievement", "ach" -> handleAchievement(player, args);
            case "questhud" -> handleQuestHud(player, args);
            default -> sendHelp(player);
        }
    }

    /** Quest tracker HUD toggle + reposition. */
    private void handleQuestHud(Player player, String[] args) {
        // With no args the handler only reports the enabled flag, the anchor edge and the offsets,
        // followed by usage lines; nothing changes.
        PlayerRef pRef = playerRefOf(player);
        if (args.length == 0) {
            boolean enabled = MmoQuestHudDeps.isEnabled();
            HudPosition cur = MmoQuestHudDeps.position();
            // Green marks an enabled HUD and yellow a disabled one, the same colour choice
            // setQuestHudEnabled uses for its reply.
            pRef.sendMessage(Message.raw("Quest HUD: " + (enabled ? "ENABLED" : "DISABLED"))
                    .color(enabled ? Color.GREEN : Color.YELLOW));
            pRef.sendMessage(Message.raw("Position: " + cur.getAnchorEdge() + " offset ("
                    + cur.getOffsetX() + ", " + cur.getOffsetY() + ")").color(Color.YELLOW));
            pRef.sendMessage(Message.raw("Toggle: /mmoconfig questhud --args=<on|off|toggle>").color(Color.GRAY));
            pRef.sendMessage(Message.raw("Move: /mmoconfig questhud --args=<TOP|BOTTOM|CENTER>|<offsetX>|<offsetY>")
                    .color(Color.GRAY));
            return;
        }
        // The on, off and toggle words are checked first, so only other words are tried as an
        // anchor name. The anchor is trimmed and uppercased, so "top" and " Top " both resolve to
        // TOP.
        switch (args[0].trim().toLowerCase(Locale.ROOT)) {
            case "on", "enable", "true" -> setQuestHudEnabled(pRef, true);
            case "off", "disable", "false" -> setQuestHudEnabled(pRef, false);
            case "toggle" -> setQuestHudEnabled(pRef, !MmoQuestHudDeps.isEnabled());
            default -> {
                // Moving needs the anchor and both offsets; values after the third are ignored.
                // Example: "TOP|700|120" gives anchor TOP, x 700 and y 120.
                if (args.length < 3) {
                    pRef.sendMessage(Message.raw("Usage: /mmoconfig questhud --args=<TOP|BOTTOM|CENTER>|<offsetX>|<offsetY>")
                            .color(Color.RED));
                    return;
                }
                HudPosition.AnchorEdge edge;
                try {
                    // valueOf throws IllegalArgumentException for a name that is not a constant of
                    // the enum; the handler catches it and reports the bad anchor instead of
                    // letting it propagate.
                    edge = HudPosition.AnchorEdge.valueOf(args[0].trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    pRef.sendMessage(Message.raw("Invalid anchor '" + args[0]
                            + "' (use TOP, BOTTOM, or CENTER)").color(Color.RED));
                    return;
                }
                int x;
                int y;
                try {
                    // Both offsets are parsed inside one try, so a bad y means nothing is applied
                    // even if x parsed; negative numbers are accepted.
                    x = Integer.parseInt(args[1].trim());
                    y = Integer.parseInt(args[2].trim());
                } catch (NumberFormatException e) {
                    pRef.sendMessage(Message.raw("Offsets must be integers: <offsetX>|<offsetY>")
                            .color(Color.RED));
                    return;
                }
                // Keep the current horizontal edge; only the anchor and offsets change.
                HudPosition cur = MmoQuestHudDeps.position();
                // The new position goes straight to MmoQuestHudDeps.setPosition; the offsets get
                // no range check in this handler.
                MmoQuestHudDeps.setPosition(new HudPosition(edge, cur.getHorizontalEdge(), x, y));
                pRef.sendMessage(Message.raw("Quest HUD position set to " + edge + " offset (" + x + ", " + y + ")")
                        .color(Color.GREEN));
            }
        }
    }

    /**
     * Shared by the on, off and toggle paths. Toggle passes the negation of the current flag, so
     * the reply always states the resulting state rather than the requested action.
     */
    private void setQuestHudEnabled(PlayerRef pRef, boolean enabled) {
        MmoQuestHudDeps.setEnabled(enabled);
        pRef.sendMessage(Message.raw("Quest HUD " + (enabled ? "enabled" : "disabled"))
                .color(enabled ? Color.GREEN : Color.YELLOW));
    }

    /**
     * Prints the usage of every keyword. Lines that show a "current" value read it from
     * SkillConfig or LocalizationConfig at call time, so the help also serves as a status view.
     */
    private void sendHelp(Player player) {
        SkillConfig config = SkillConfig.getInstance();
        playerRefOf(player).sendMessage(Message.raw("=== MMO Config Commands ===").color(Color.YELLOW));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig list --args=<skill|all>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  List current XP configurations").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig list --args=mining").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig <skill> --args=<pattern|xp>").color(Color.GREEN));
        // The skill list is built at call time by SkillDisplayUtil rather than written into the
        // text.
        playerRefOf(player).sendMessage(Message.raw("  Set XP for block pattern (skills: " + SkillDisplayUtil.getSkillNamesList() + ")").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig mining --args=Ore_Diamond_|50").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig excavation --args=Soil_Clay|5").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig basexp --args=<value>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Set base XP per level (current: " + config.getBaseXpPerLevel() + ")").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig basexp --args=150").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig scale --args=<multiplier>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Set level scale multiplier (current: " + config.getLevelScaleMultiplier() + ")").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  >1.0 = slower leveling, <1.0 = faster leveling").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig scale --args=1.5").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig creative --args=<true|false>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Disable XP gains in creative mode (current: " + config.isDisableXpInCreative() + ")").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig creative --args=false").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig restedxp --args=<off|flat|percent|hybrid>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Set rested XP accrual mode (current: " + config.getRestedXpMode() + ")").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig restedxp --args=hybrid").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig permissions --args=<true|false>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Enable skill permission checks (current: " + config.isSkillPermissionsEnabled() + ")").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  When true, players need mmoskilltree.skill.<name> to gain XP").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig permissions --args=true").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig resetpermcache").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Clear cached level-cap permission lookups (mmoskilltree.levelcap.*)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Run after granting/revoking nodes in your permissions plugin").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig diff --args=<skill|all>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Show overrides vs defaults (what you've customized)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig diff --args=mining").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig remove --args=<skill|pattern>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Reset pattern to default (remove override)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig remove --args=mining|Ore_Copper_").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig disable --args=<skill|pattern>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Disable a default pattern (no XP for this block)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig disable --args=mining|Rock_Stone").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig trim").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Remove redundant overrides that match defaults").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig reload").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Reload config from file (preserves overrides)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig reloaddefaults").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Reset to built-in defaults (clears all overrides)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig reloadlang").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Reload language files from disk").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig blacklist").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Manage entity blacklist for combat XP").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  /mmoconfig blacklist --args=add|<pattern>").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("  /mmoconfig blacklist --args=remove|<pattern>").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("  /mmoconfig blacklist --args=clear").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig resetrewards --args=<player>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Reset claimed item rewards for a player (online only)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig resetrewards --args=PlayerName").color(Color.BLUE));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig formula --args=<hybrid|legacy>").color(Color.GREEN));
        // The formula name is derived from the boolean flag: true prints hybrid and false prints
        // legacy, the same mapping handleFormula uses.
        playerRefOf(player).sendMessage(Message.raw("  Switch leveling formula (current: " + (config.isUseHybridFormula() ? "hybrid" : "legacy") + ")").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  hybrid: OSRS exponential + quadratic (10M at Lv100)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  legacy: simple quadratic (1.5M at Lv100)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig language --args=<langCode>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Set default server language for new players (current: " + config.getDefaultLanguage() + ")").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Available: " + LocalizationConfig.getInstance().getAvailableLanguages()).color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig questhud --args=<on|off|toggle>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Turn the quest tracker HUD on/off (no args = show current state)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig questhud --args=<TOP|BOTTOM|CENTER>|<offsetX>|<offsetY>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Move the quest tracker HUD live").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("  Example: /mmoconfig questhud --args=TOP|700|120").color(Color.BLUE));
    }

    /**
     * Show XP required for milestone levels based on current config.
     */
    private void showMilestoneXp(Player player) {
        // Fixed sample levels. Each one goes through SkillComponent.getXpForLevel, so the figures
        // reflect whatever base, scale and formula the config holds at the moment of the call,
        // which is why handlers call this right after changing them.
        int[] milestones = {10, 25, 50, 80, 100};
        StringBuilder sb = new StringBuilder("XP required: ");
        for (int i = 0; i < milestones.length; i++) {
            int level = milestones[i];
            long xp = SkillComponent.getXpForLevel(level);
            sb.append("Lv").append(level).append("=").append(formatXp(xp));
            // The separator is added only between entries, giving "XP required: Lv10=... |
            // Lv25=... | ... | Lv100=..." with no trailing bar.
            if (i < milestones.length - 1) {
                sb.append(" | ");
            }
        }
        // The whole summary goes out as one cyan message instead of one message per level.
        playerRefOf(player).sendMessage(Message.raw(sb.toString()).color(Color.CYAN));
    }

    /**
     * Format XP value for display (e.g., 1.5M, 500k).
     */
    private String formatXp(long xp) {
        // Values of a million or more are shown in millions with one decimal, values from a
        // thousand up in thousands, and smaller values as plain integers. Examples: 1_500_000
        // gives "1.5M", 12_345 gives "12.3k" and 750 gives "750". Locale.ROOT keeps the decimal
        // separator a dot.
        if (xp >= 1_000_000) {
            return String.format(Locale.ROOT, "%.1fM", xp / 1_000_000.0);
        } else if (xp >= 1_000) {
            return String.format(Locale.ROOT, "%.1fk", xp / 1_000.0);
        }
        return String.valueOf(xp);
    }

    /**
     * Lists each skill's effective XP map and marks the entries that are overrides. It always ends
     * with the global base XP and scale values, whatever the filter.
     */
    private void handleList(Player player, String[] args) {
        // The filter is the first arg lowercased, or "all" when none is given; it is compared
        // case-insensitively with each registered skill ID.
        String category = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "all";
        SkillConfig config = SkillConfig.getInstance();
        XpMapsConfig xpConfig = XpMapsConfig.getInstance();

        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            if (!category.equals("all") && !skillId.equalsIgnoreCase(category)) {
                continue;
            }

            // The full map and the override map are both fetched by skill ID; an entry counts as
            // an override when its pattern key is also present in the override map.
            Map<String, Double> xpMap = xpConfig.getXpMapByName(skillId);
            Map<String, Double> overrides = xpConfig.getOverridesByName(skillId);
            String displayName = SkillRegistry.getInstance().getDisplayName(skillId);

            // With the "all" filter, skills whose map is empty are skipped silently. When a skill
            // is named explicitly it still gets a header, followed by "(no entries)" below.
            if (xpMap.isEmpty() && !skillId.equalsIgnoreCase(category)) {
                continue;
            }

            int overrideCount = overrides.size();
            String header = "=== " + displayName + " XP Map ===";
            if (overrideCount > 0) {
                // The count is pluralised only above one: 1 gives "(1 override)" and 3 gives "(3
                // overrides)".
                header += " (" + overrideCount + " override" + (overrideCount > 1 ? "s" : "") + ")";
            }
            playerRefOf(player).sendMessage(Message.raw(header).color(Color.YELLOW));

            if (xpMap.isEmpty()) {
                playerRefOf(player).sendMessage(Message.raw("  (no entries)").color(Color.GRAY));
                continue;
            }

            // Entries print in the iteration order of the map XpMapsConfig returns; this handler
            // does not sort them.
            for (Map.Entry<String, Double> entry : xpMap.entrySet()) {
                String pattern = entry.getKey();
                Double value = entry.getValue();
                boolean isOverride = overrides.containsKey(pattern);

                String line = "  " + pattern + " -> " + value + " XP";
                if (isOverride) {
                    // For an override the default is looked up. A non-null default means a
                    // built-in value was changed and is shown next to it. Null means the pattern
                    // exists only as an override and is labelled custom. Overrides print in cyan
                    // and untouched defaults in green.
                    Double defaultVal = xpConfig.getDefaultValueByName(skillId, pattern);
                    if (defaultVal != null) {
                        line += " [override, default: " + defaultVal + "]";
                    } else {
                        line += " [custom]";
                    }
                    playerRefOf(player).sendMessage(Message.raw(line).color(Color.CYAN));
                } else {
                    playerRefOf(player).sendMessage(Message.raw(line).color(Color.GREEN));
                }
            }
        }

        playerRefOf(player).sendMessage(Message.raw("Base XP per Level: " + config.getBaseXpPerLevel()).color(Color.CYAN));
        playerRefOf(player).sendMessage(Message.raw("Level Scale Multiplier: " + config.getLevelScaleMultiplier()).color(Color.CYAN));
        playerRefOf(player).sendMessage(Message.raw("Tip: Use /mmoconfig diff to see only overrides").color(Color.GRAY));
    }

    /**
     * Sets one pattern's XP for a skill ID that execute has already confirmed is registered. The
     * pattern is stored with the case the caller typed while the skill ID is uppercase, and args
     * after the second are ignored.
     */
    private void handleSkillXp(Player player, String skillId, String[] args) {
        if (args.length < 2) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig " + skillId.toLowerCase(Locale.ROOT) + " --args=<pattern|xp>").color(Color.RED));
            return;
        }
        
        String pattern = args[0];
        try {
            // Double.parseDouble accepts forms such as "50", "12.5" or "1e2"; anything else is
            // reported as an invalid value and nothing is written.
            double xp = Double.parseDouble(args[1]);
            XpMapsConfig.getInstance().setXpByName(skillId, pattern, xp);
            String displayName = SkillRegistry.getInstance().getDisplayName(skillId);
            playerRefOf(player).sendMessage(Message.raw("Set " + displayName + " XP for '" + pattern + "' to " + xp).color(Color.GREEN));
        } catch (NumberFormatException e) {
            playerRefOf(player).sendMessage(Message.raw("Invalid XP value: " + args[1]).color(Color.RED));
        }
    }

    /**
     * Changes the base XP per level, shows the new milestone figures, flags the config as changed
     * and rechecks every online player's rewards.
     */
    private void handleBaseXp(Player player, String[] args) {
        if (args.length < 1) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig basexp --args=<value>").color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Current value: " + SkillConfig.getInstance().getBaseXpPerLevel()).color(Color.GRAY));
            return;
        }

        try {
            // Only whole numbers parse: "150" is accepted and "150.5" lands in the
            // NumberFormatException branch. Zero and negative values are rejected before anything
            // is stored.
            int value = Integer.parseInt(args[0]);
            if (value <= 0) {
                playerRefOf(player).sendMessage(Message.raw("Base XP must be positive").color(Color.RED));
                return;
            }

            // The setter runs before showMilestoneXp, so the milestone line describes the new
            // curve rather than the old one.
            SkillConfig.getInstance().setBaseXpPerLevel(value);
            playerRefOf(player).sendMessage(Message.raw("Set base XP per level to " + value).color(Color.GREEN));
            showMilestoneXp(player);

            // Mark config as changed
            SkillService.setConfigChanged(true);

            // Validate all online players and revoke rewards they no longer qualify for
            int revokedTotal = validateAllOnlinePlayers();
            // Only a positive revoke count produces a message; a result of zero stays silent.
            if (revokedTotal > 0) {
                playerRefOf(player).sendMessage(Message.raw("Revoked " + revokedTotal + " reward(s) from online players (level requirements no longer met)").color(Color.ORANGE));
            }
        } catch (NumberFormatException e) {
            playerRefOf(player).sendMessage(Message.raw("Invalid value: " + args[0]).color(Color.RED));
        }
    }

    /**
     * Same flow as handleBaseXp, but the multiplier is a double, so "1.5" is valid while "0" and
     * "-2" are rejected as not positive.
     */
    private void handleScale(Player player, String[] args) {
        if (args.length < 1) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig scale --args=<multiplier>").color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Current value: " + SkillConfig.getInstance().getLevelScaleMultiplier()).color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw(">1.0 = slower leveling, <1.0 = faster leveling").color(Color.GRAY));
            return;
        }

        try {
            double value = Double.parseDouble(args[0]);
            // Values between 0 and 1 pass this check; the help text describes them as faster
            // leveling.
            if (value <= 0) {
                playerRefOf(player).sendMessage(Message.raw("Scale multiplier must be positive").color(Color.RED));
                return;
            }

            SkillConfig.getInstance().setLevelScaleMultiplier(value);
            playerRefOf(player).sendMessage(Message.raw("Set level scale multiplier to " + value).color(Color.GREEN));
            showMilestoneXp(player);

            // Mark config as changed
            SkillService.setConfigChanged(true);

            // Validate all online players and revoke rewards they no longer qualify for
            int revokedTotal = validateAllOnlinePlayers();
            if (revokedTotal > 0) {
                playerRefOf(player).sendMessage(Message.raw("Revoked " + revokedTotal + " reward(s) from online players (level requirements no longer met)").color(Color.ORANGE));
            }
        } catch (NumberFormatException e) {
            playerRefOf(player).sendMessage(Message.raw("Invalid value: " + args[0]).color(Color.RED));
        }
    }
    
    /**
     * Removes a pattern's override so the default applies again. The first arg is the skill ID,
     * uppercased, and the second is the pattern, used as typed.
     */
    private void handleRemove(Player player, String[] args) {
        getPlayerSkills(); // Preload skills
        
        if (args.length < 2) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig remove --args=<skill|pattern>").color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Resets pattern to default value (removes override)").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("Skills: " + SkillDisplayUtil.getSkillNamesList()).color(Color.GRAY));
            return;
        }
        
        String removeSkillId = args[0].toUpperCase(Locale.ROOT);
        String pattern = args[1];
        XpMapsConfig config = XpMapsConfig.getInstance();

        if (SkillRegistry.getInstance().isKnownSkill(removeSkillId)) {
            // The default is read before the reset so the reply can name the value that now
            // applies. A null default means the pattern had no built-in entry; the reply then uses
            // the "removed" message key instead of "to_default".
            Double defaultValue = config.getDefaultValueByName(removeSkillId, pattern);
            config.resetToDefaultByName(removeSkillId, pattern);
            Message displayName = Messages.skillNameMsg(removeSkillId);
            if (defaultValue != null) {
                playerRefOf(player).sendMessage(Msg.tr("cmd.config.reset.to_default", displayName, pattern, defaultValue + " XP").color(Color.GREEN));
            } else {
                playerRefOf(player).sendMessage(Msg.tr("cmd.config.reset.removed", displayName, pattern).color(Color.GREEN));
            }
        } else {
            // An unknown skill is reported with the spelling the caller typed, followed by the
            // list of valid skills.
            playerRefOf(player).sendMessage(Message.raw("Unknown skill: " + args[0]).color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Available skills: " + SkillDisplayUtil.getSkillNamesList()).color(Color.GRAY));
        }
    }
    
    /**
     * Prints only the overrides, grouped by skill, using localized message keys. Bonus drop
     * overrides are added when the filter allows them.
     */
    private void handleDiff(Player player, String[] args) {
        getPlayerSkills(); // Preload skills
        
        String category = args.length > 0 ? args[0].toLowerCase(Locale.ROOT) : "all";
        XpMapsConfig xpConfig = XpMapsConfig.getInstance();
        
        boolean foundOverrides = false;
        
        playerRefOf(player).sendMessage(Msg.tr("cmd.config.header_xp_overrides").color(Color.YELLOW));

        for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
            if (!category.equals("all") && !skillId.equalsIgnoreCase(category)) {
                continue;
            }

            Map<String, Double> overrides = xpConfig.getOverridesByName(skillId);
            if (!overrides.isEmpty()) {
                foundOverrides = true;
                Message displayName = Messages.skillNameMsg(skillId);
                playerRefOf(player).sendMessage(Msg.join(Msg.raw("--- "), displayName, Msg.raw(" ---")).color(Color.CYAN));

                for (Map.Entry<String, Double> entry : overrides.entrySet()) {
                    String pattern = entry.getKey();
                    Double value = entry.getValue();
                    Double defaultValue = xpConfig.getDefaultValueByName(skillId, pattern);

                    // The Double is unboxed for the comparison, and only exactly -1.0 counts as
                    // disabled. Any other number, negatives included, is shown as a change when a
                    // default exists and as a custom pattern when it does not.
                    if (value == -1.0) {
                        // Disabled pattern
                        Message line = Msg.join(Msg.raw("  "), Msg.tr("cmd.config.diff.pattern_disabled", pattern));
                        if (defaultValue != null) {
                            line = Msg.join(line, Msg.raw(" "), Msg.tr("cmd.config.default_was", defaultValue));
                        }
                        playerRefOf(player).sendMessage(line.color(Color.RED));
                    } else if (defaultValue != null) {
                        // Modified existing pattern
                        playerRefOf(player).sendMessage(Msg.join(Msg.raw("  "), Msg.tr("cmd.config.diff.pattern_override", pattern, value, defaultValue)).color(Color.GREEN));
                    } else {
                        // New custom pattern
                        playerRefOf(player).sendMessage(Msg.join(Msg.raw("  "), Msg.tr("cmd.config.diff.pattern_custom", pattern, value)).color(Color.BLUE));
                    }
                }
            }
        }

        // Bonus drop overrides are listed as well
        if (category.equals("all") || category.equals("luck") || category.equals("drops")) {
            // Drop overrides are shown for the "all" filter and for the words "luck" and "drops";
            // each entry prints its key and the JSON object's text form.
            Map<String, JsonObject> dropOverrides =
                BonusDropOverridesConfig.getInstance().rawOverrides();
            if (!dropOverrides.isEmpty()) {
                foundOverrides = true;
                playerRefOf(player).sendMessage(Msg.tr("cmd.config.header_bonus_drop_overrides").color(Color.YELLOW));
                for (Map.Entry<String, JsonObject> entry : dropOverrides.entrySet()) {
                    playerRefOf(player).sendMessage(Msg.join(Msg.raw("  "),
                        Msg.tr("cmd.config.diff.drop_override", entry.getKey(), entry.getValue().toString()))
                        .color(Color.BLUE));
                }
            }
        }

        // Either section can set foundOverrides, so the "no overrides" notice appears only when
        // neither skill overrides nor drop overrides matched the filter.
        if (!foundOverrides) {
            playerRefOf(player).sendMessage(Msg.join(Msg.raw("  "), Msg.tr("cmd.config.no_overrides")).color(Color.GRAY));
            playerRefOf(player).sendMessage(Msg.join(Msg.raw("  "), Msg.tr("cmd.config.see_reference")).color(Color.GRAY));
        }
    }
    
    /**
     * Leaves the search for redundant overrides to XpMapsConfig.trimRedundantOverrides and reports
     * the count it returns; zero gets the "clean" message.
     */
    private void handleTrim(Player player) {
        getPlayerSkills(); // Preload skills
        
        XpMapsConfig xpConfig = XpMapsConfig.getInstance();
        int totalRemoved = xpConfig.trimRedundantOverrides();
        
        if (totalRemoved > 0) {
            playerRefOf(player).sendMessage(Msg.tr("cmd.config.trim.removed", totalRemoved).color(Color.GREEN));
        } else {
            playerRefOf(player).sendMessage(Msg.tr("cmd.config.trim.clean").color(Color.GRAY));
        }
    }
    
    /**
     * Takes the same skill and pattern arguments as handleRemove but writes the pattern as
     * disabled through disablePatternByName.
     */
    private void handleDisable(Player player, String[] args) {
        getPlayerSkills(); // Preload skills
        
        if (args.length < 2) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig disable --args=<skill|pattern>").color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Disables a pattern so it gives no XP").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("Skills: " + SkillDisplayUtil.getSkillNamesList()).color(Color.GRAY));
            return;
        }
        
        String disableSkillId = args[0].toUpperCase(Locale.ROOT);
        String pattern = args[1];
        XpMapsConfig config = XpMapsConfig.getInstance();

        if (SkillRegistry.getInstance().isKnownSkill(disableSkillId)) {
            // The default is read before disabling so the reply can show the value being switched
            // off; a null default selects the message for a custom pattern.
            Double defaultValue = config.getDefaultValueByName(disableSkillId, pattern);
            config.disablePatternByName(disableSkillId, pattern);
            Message displayName = Messages.skillNameMsg(disableSkillId);
            if (defaultValue != null) {
                playerRefOf(player).sendMessage(Msg.tr("cmd.config.disable.success", displayName, pattern, defaultValue).color(Color.GREEN));
            } else {
                playerRefOf(player).sendMessage(Msg.tr("cmd.config.disable.success_custom", displayName, pattern).color(Color.GREEN));
            }
            playerRefOf(player).sendMessage(Msg.tr("cmd.config.disable.no_xp").color(Color.GRAY));
        } else {
            playerRefOf(player).sendMessage(Message.raw("Unknown skill: " + args[0]).color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Available skills: " + SkillDisplayUtil.getSkillNamesList()).color(Color.GRAY));
        }
    }

    /**
     * The stored flag disables XP, so its meaning is inverted in the replies: "true" answers
     * DISABLED and "false" answers ENABLED.
     */
    private void handleCreative(Player player, String[] args) {
        SkillConfig config = SkillConfig.getInstance();

        if (args.length < 1) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig creative --args=<true|false>").color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Current value: " + config.isDisableXpInCreative()).color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("When true, players in creative mode will not gain XP").color(Color.GRAY));
            return;
        }

        String value = args[0].toLowerCase(Locale.ROOT);
        // Accepted spellings after lowercasing are true, on and 1, or false, off and 0; anything
        // else changes nothing and is reported as invalid.
        if (value.equals("true") || value.equals("on") || value.equals("1")) {
            config.setDisableXpInCreative(true);
            playerRefOf(player).sendMessage(Message.raw("XP gains in creative mode: DISABLED").color(Color.GREEN));
        } else if (value.equals("false") || value.equals("off") || value.equals("0")) {
            config.setDisableXpInCreative(false);
            playerRefOf(player).sendMessage(Message.raw("XP gains in creative mode: ENABLED").color(Color.GREEN));
        } else {
            playerRefOf(player).sendMessage(Message.raw("Invalid value: " + args[0] + " (use true/false)").color(Color.RED));
        }
    }

    /**
     * Sets the rested XP mode. With no args it prints what each mode does, using the per-hour
     * rates and the offline window read from SkillConfig.
     */
    private void handleRestedXp(Player player, String[] args) {
        SkillConfig config = SkillConfig.getInstance();

        if (args.length < 1) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig restedxp --args=<off|flat|percent|hybrid>")
                .color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Current mode: " + config.getRestedXpMode())
                .color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("  off     - feature disabled").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("  flat    - " + config.getRestedXpPerHour()
                + " XP/hr offline (per skill)").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("  percent - " + config.getRestedXpPercentPerHour()
                + "% of next-level XP/hr (per skill)").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("  hybrid  - flat + percent contributions")
                .color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("Offline window: at least "
                + config.getRestedXpMinOfflineMinutes() + " min away to earn anything, at most "
                + config.getRestedXpMaxOfflineHours() + "h credited").color(Color.GRAY));
            return;
        }

        String value = args[0].toLowerCase(Locale.ROOT);
        // Only the four mode names are accepted, stored in lowercase; the reply reads the mode
        // back from the config after setting it.
        if (value.equals("off") || value.equals("flat") || value.equals("percent") || value.equals("hybrid")) {
            config.setRestedXpMode(value);
            playerRefOf(player).sendMessage(Message.raw("Rested XP mode set to: " + config.getRestedXpMode())
                .color(Color.GREEN));
        } else {
            playerRefOf(player).sendMessage(Message.raw("Invalid mode: " + args[0]
                + " (use off/flat/percent/hybrid)").color(Color.RED));
        }
    }
    
    /**
     * Uses the same true/on/1 and false/off/0 parsing as handleCreative, here to switch per-skill
     * permission checks.
     */
    private void handlePermissions(Player player, String[] args) {
        SkillConfig config = SkillConfig.getInstance();
        
        if (args.length < 1) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig permissions --args=<true|false>").color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Current value: " + config.isSkillPermissionsEnabled()).color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("When true, players need permission nodes to gain XP in skills").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("Permission nodes: mmoskilltree.skill.* or mmoskilltree.skill.<skillname>").color(Color.GRAY));
            return;
        }
        
        String value = args[0].toLowerCase(Locale.ROOT);
        if (value.equals("true") || value.equals("on") || value.equals("1")) {
            // Turning checks on only changes the config flag; the reply names the permission nodes
            // players then need.
            config.setSkillPermissionsEnabled(true);
            playerRefOf(player).sendMessage(Message.raw("Skill permission checks: ENABLED").color(Color.GREEN));
            playerRefOf(player).sendMessage(Message.raw("Players now need mmoskilltree.skill.<name> permissions to gain XP").color(Color.CYAN));
        } else if (value.equals("false") || value.equals("off") || value.equals("0")) {
            config.setSkillPermissionsEnabled(false);
            playerRefOf(player).sendMessage(Message.raw("Skill permission checks: DISABLED").color(Color.GREEN));
            playerRefOf(player).sendMessage(Message.raw("All players can now gain XP in all skills").color(Color.CYAN));
        } else {
            playerRefOf(player).sendMessage(Message.raw("Invalid value: " + args[0] + " (use true/false)").color(Color.RED));
        }
    }
    
    /**
     * Run the full content/config audit and report a summary. Details are logged server-side.
     */
    private void handleValidate(Player player) {
        // runAll returns findings grouped by domain key; each domain gets one yellow summary line,
        // labelled through ContentAudit.labelOf.
        Map<String, List<Finding>> all =
            ContentAudit.runAll();
        int errors = 0;
        int warnings = 0;
        for (Map.Entry<String, List<Finding>> e : all.entrySet()) {
            playerRefOf(player).sendMessage(Message.raw(ValidationReport.summarize(
                ContentAudit.labelOf(e.getKey()), e.getValue())).color(Color.YELLOW));
            for (Finding f : e.getValue()) {
                // Only ERROR and WARNING are counted; findings of any other severity add to
                // neither total.
                switch (f.severity()) {
                    case ERROR -> errors++;
                    case WARNING -> warnings++;
                    default -> { }
                }
            }
        }
        // The total line is red when there is any error, yellow when there are only warnings and
        // green otherwise; for example 0 errors and 2 warnings across 5 domains gives a yellow
        // line. The detailed log write comes after the chat summary.
        playerRefOf(player).sendMessage(Message.raw("Content audit: " + errors + " error(s), "
            + warnings + " warning(s) across " + all.size() + " domain(s) - details in the server log")
            .color(errors > 0 ? Color.RED : warnings > 0 ? Color.YELLOW : Color.GREEN));
        ContentAudit.logAll(all);
    }

    /**
     * Reloads the configs from disk in a fixed order, then revalidates online players so rewards
     * follow the new thresholds.
     */
    private void handleReload(Player player) {
        getPlayerSkills(); // Preload skills

        // Reload custom skills FIRST so dynamic skills are available when loading their XP data
        CustomSkillsConfig.getInstance().load();
        // The registry is rebuilt from the custom skills config that was just loaded, and both run
        // before the XP map load below.
        SkillRegistry.reloadFromConfig();
        // Regenerate the stat tooltip lang layer and re-apply pack-sourced achievement layers
        StatTooltipLangGenerator.regenerate();
        AssetMergeHandlers.reapplyAchievementPackLayers();

        // Reload all configs from file (preserves player overrides)
        SkillConfig.getInstance().load(false);
        XpMapsConfig.getInstance().load(false);
        SkillTreeConfig.getInstance().load(false);
        CommandRewardsConfig.getInstance().load(false);
        MobDropCommandsConfig.getInstance().load(false);
        BonusDropOverridesConfig.getInstance().load(false);
        // These two calls apply an owner layer instead of a load, and they run after the bonus
        // drop overrides have been reloaded.
        BonusDropsConfig.getInstance().applyOwnerLayer();
        AbilityClampOverridesConfig.applyOwnerLayer();
        // Re-read the white-label config
        WhiteLabelConfig.getInstance().reload();

        // The success message goes out before revalidation, so any revoke notice follows it.
        playerRefOf(player).sendMessage(Msg.tr("cmd.config.reload.success").color(Color.GREEN));

        int revokedTotal = validateAllOnlinePlayers();
        if (revokedTotal > 0) {
            playerRefOf(player).sendMessage(Msg.tr("cmd.config.reload.revoked", revokedTotal).color(Color.ORANGE));
        }
    }

    /**
     * Resets SkillConfig, SkillTreeConfig and CommandRewardsConfig only; this method does not
     * touch XP maps or drop configs. It then revalidates the way handleReload does.
     */
    private void handleReloadDefaults(Player player) {
        getPlayerSkills(); // Preload skills

        // Reset SkillConfig/SkillTree/CommandRewards to built-in defaults
        SkillConfig.getInstance().reloadDefaults();
        SkillTreeConfig.getInstance().reloadDefaults();
        CommandRewardsConfig.getInstance().reloadDefaults();

        playerRefOf(player).sendMessage(Msg.tr("cmd.config.reload.defaults").color(Color.GREEN));

        // Defaults can change level thresholds, so the same reward revalidation as after a reload
        // runs here.
        int revokedTotal = validateAllOnlinePlayers();
        if (revokedTotal > 0) {
            playerRefOf(player).sendMessage(Msg.tr("cmd.config.reload.revoked", revokedTotal).color(Color.ORANGE));
        }
    }

    private void handleReloadLang(Player player) {
        // Reload language files from disk
        LocalizationConfig.getInstance().reload();

        playerRefOf(player).sendMessage(Message.raw("Language files reloaded").color(Color.GREEN));
        // The list is read after the reload, so it shows the languages now found on disk.
        playerRefOf(player).sendMessage(Message.raw("Available languages: " + LocalizationConfig.getInstance().getAvailableLanguages()).color(Color.CYAN));
    }

    /**
     * Validate and revoke qualifications for all online players.
     * Called after config changes that affect level requirements.
     * @return total number of revoked rewards across all players
     */
    private int validateAllOnlinePlayers() {
        // With no stored world or store the method returns 0 at once and does not set the changed
        // flags.
        int totalRevoked = 0;

        if (currentWorld == null || currentStore == null) {
            return 0;
        }

        // Only players in the stored world are checked; a player whose ref is missing or invalid,
        // or who has no skill data, is skipped.
        for (PlayerRef playerRef : currentWorld.getPlayerRefs()) {
            Ref<EntityStore> ref = playerRef.getReference();
            if (ref == null || !ref.isValid()) {
                continue;
            }

            if (!MMOSkillTreeAPI.hasSkillData(currentStore, ref)) {
                continue;
            }

            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(currentStore, ref);
            if (skills == null) {
                continue;
            }

            // First remove all stat modifiers, then validate rewards, then re-apply
            SkillTreeService.removeAllStatModifiers(currentStore, ref, skills);
            // Validation sits between the strip and the re-apply, so the re-apply step sees the
            // reward state after any revocation; each player's revoke count is added to the total.
            int revokedCount = SkillTreeService.validateAllRewards(currentStore, ref, skills);
            totalRevoked += revokedCount;
            SkillTreeService.reapplyStatRewards(currentStore, ref, skills);
        }

        // Mark config and skill tree config as changed after validation
        SkillService.setConfigChanged(true);
        // Both changed flags are set even when no player was checked, as long as the world and
        // store were present.
        SkillService.setSkillTreeConfigChanged(true);
        return totalRevoked;
    }

    /**
     * With no args it lists the combat XP entity blacklist; otherwise the first arg picks add,
     * remove or clear.
     */
    private void handleBlacklist(Player player, String[] args) {
        SkillConfig config = SkillConfig.getInstance();

        if (args.length == 0) {
            // List blacklisted patterns
            List<String> blacklist = config.getCombatXpEntityBlacklist();
            playerRefOf(player).sendMessage(Message.raw("=== Combat XP Entity Blacklist ===").color(Color.YELLOW));
            // An empty list prints a note that all entities give combat XP.
            if (blacklist.isEmpty()) {
                playerRefOf(player).sendMessage(Message.raw("  (no entries - all entities give combat XP)").color(Color.GRAY));
            } else {
                for (String pattern : blacklist) {
                    playerRefOf(player).sendMessage(Message.raw("  - " + pattern).color(Color.GREEN));
                }
            }
            playerRefOf(player).sendMessage(Message.raw("Use substring patterns (e.g., 'Dummy' matches 'Training_Dummy')").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("Add: /mmoconfig blacklist --args=add|<pattern>").color(Color.CYAN));
            playerRefOf(player).sendMessage(Message.raw("Remove: /mmoconfig blacklist --args=remove|<pattern>").color(Color.CYAN));
            return;
        }

        String action = args[0].toLowerCase(Locale.ROOT);
        switch (action) {
            case "add" -> {
                if (args.length < 2) {
                    playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig blacklist --args=add|<pattern>").color(Color.RED));
                    return;
                }
                String pattern = args[1];
                // The pattern is passed on as typed, with no case change; whether a duplicate is
                // kept is up to SkillConfig.addEntityBlacklist.
                config.addEntityBlacklist(pattern);
                playerRefOf(player).sendMessage(Message.raw("Added to blacklist: " + pattern).color(Color.GREEN));
                playerRefOf(player).sendMessage(Message.raw("Entities matching this pattern will not give combat XP").color(Color.GRAY));
            }
            case "remove" -> {
                if (args.length < 2) {
                    playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig blacklist --args=remove|<pattern>").color(Color.RED));
                    return;
                }
                String pattern = args[1];
                config.removeEntityBlacklist(pattern);
                playerRefOf(player).sendMessage(Message.raw("Removed from blacklist: " + pattern).color(Color.GREEN));
            }
            case "clear" -> {
                // Clears the list by passing each listed pattern in turn to removeEntityBlacklist.
                List<String> blacklist = config.getCombatXpEntityBlacklist();
                for (String pattern : blacklist) {
                    config.removeEntityBlacklist(pattern);
                }
                playerRefOf(player).sendMessage(Message.raw("Cleared all blacklist entries").color(Color.GREEN));
            }
            default -> {
                // The unknown action is echoed in lowercase, the form it was compared in.
                playerRefOf(player).sendMessage(Message.raw("Unknown action: " + action).color(Color.RED));
                playerRefOf(player).sendMessage(Message.raw("Use: add, remove, or clear").color(Color.GRAY));
            }
        }
    }

    /**
     * Clears the claimed command reward IDs of an online player named in the first arg, so those
     * rewards can be claimed again.
     */
    private void handleResetRewards(Player player, String[] args) {
        if (args.length < 1) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig resetrewards --args=<player>").color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("  Resets all claimed item rewards for a player").color(Color.GRAY));
            return;
        }

        String targetName = args[0];

        // Without a stored world or store no lookup is possible, so the command stops here.
        if (currentWorld == null || currentStore == null) {
            playerRefOf(player).sendMessage(Message.raw("Error: World not available").color(Color.RED));
            return;
        }

        // Find player by name among online players
        Player targetPlayer = findOnlinePlayer(targetName);
        // findOnlinePlayer matches names without regard to case but only in the stored world, so a
        // player elsewhere counts as not online.
        if (targetPlayer == null) {
            playerRefOf(player).sendMessage(Message.raw("Player not found or not online: " + targetName).color(Color.RED));
            return;
        }

        PlayerRef targetRef = playerRefOf(targetPlayer);
        Ref<EntityStore> ref = targetPlayer.getReference();

        // The presence check and a null component give the same "no skill data" message.
        if (!MMOSkillTreeAPI.hasSkillData(currentStore, ref)) {
            playerRefOf(player).sendMessage(Message.raw("Player has no skill data: " + targetName).color(Color.RED));
            return;
        }

        SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(currentStore, ref);
        if (skills == null) {
            playerRefOf(player).sendMessage(Message.raw("Player has no skill data: " + targetName).color(Color.RED));
            return;
        }

        // The count is taken before the reset so the reply reports how many entries were cleared;
        // for example 3 claimed IDs give "Reset 3 claimed item reward(s)".
        int rewardCount = skills.getClaimedCommandRewardIds().size();
        skills.resetCommandRewards();
        // The name in the reply comes from the target's PlayerRef username, which keeps its stored
        // case even when the caller typed it differently.
        playerRefOf(player).sendMessage(Message.raw("Reset " + rewardCount + " claimed item reward(s) for " + targetRef.getUsername()).color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("Player can now re-claim item rewards at their current level milestones").color(Color.CYAN));
    }

    /**
     * Switches the leveling formula, overwrites base XP and scale with that formula's preset pair,
     * then revalidates online players.
     */
    private void handleFormula(Player player, String[] args) {
        SkillConfig config = SkillConfig.getInstance();

        if (args.length < 1) {
            // Show current formula and usage
            String current = config.isUseHybridFormula() ? "hybrid" : "legacy";
            playerRefOf(player).sendMessage(Message.raw("Current formula: " + current).color(Color.YELLOW));
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig formula --args=<hybrid|legacy>").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("  hybrid: OSRS exponential + quadratic (default, 10M at Lv100)").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("  legacy: simple quadratic (1.5M at Lv100 with base=150, scale=2)").color(Color.GRAY));
            return;
        }

        String formula = args[0].toLowerCase(Locale.ROOT);
        // The aliases osrs and new select hybrid, and quadratic and old select legacy. The preset
        // is written together with the flag, so this command always leaves the flag with its own
        // parameter pair.
        if (formula.equals("hybrid") || formula.equals("osrs") || formula.equals("new")) {
            config.setUseHybridFormula(true);
            // Set defaults for hybrid formula
            config.setBaseXpPerLevel(300);
            config.setLevelScaleMultiplier(200.0);
            playerRefOf(player).sendMessage(Message.raw("Formula set to: hybrid (OSRS exponential + quadratic)").color(Color.GREEN));
            playerRefOf(player).sendMessage(Message.raw("Defaults applied: base=300, scale=200").color(Color.CYAN));
            showMilestoneXp(player);
            SkillService.setConfigChanged(true);
            validateAllOnlinePlayers();
            playerRefOf(player).sendMessage(Message.raw("Player levels recalculated.").color(Color.YELLOW));
        } else if (formula.equals("legacy") || formula.equals("quadratic") || formula.equals("old")) {
            config.setUseHybridFormula(false);
            // Set defaults for legacy formula
            config.setBaseXpPerLevel(150);
            config.setLevelScaleMultiplier(2.0);
            playerRefOf(player).sendMessage(Message.raw("Formula set to: legacy (simple quadratic)").color(Color.GREEN));
            playerRefOf(player).sendMessage(Message.raw("Defaults applied: base=150, scale=2").color(Color.CYAN));
            showMilestoneXp(player);
            SkillService.setConfigChanged(true);
            validateAllOnlinePlayers();
            playerRefOf(player).sendMessage(Message.raw("Player levels recalculated.").color(Color.YELLOW));
        } else {
            playerRefOf(player).sendMessage(Message.raw("Unknown formula: " + formula).color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Use: hybrid or legacy").color(Color.GRAY));
        }
    }

    /**
     * Sets the default language for new players after checking the code against the languages
     * LocalizationConfig knows.
     */
    private void handleLanguage(Player player, String[] args) {
        SkillConfig config = SkillConfig.getInstance();
        LocalizationConfig langConfig = LocalizationConfig.getInstance();

        if (args.length < 1) {
            // Show current language and available options
            playerRefOf(player).sendMessage(Message.raw("Current default language: " + config.getDefaultLanguage()).color(Color.YELLOW));
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig language --args=<langCode>").color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("Available languages: " + langConfig.getAvailableLanguages()).color(Color.CYAN));
            return;
        }

        // Codes are lowercased before the check, so "EN" and "en" are handled alike and the
        // lowercase form is stored.
        String langCode = args[0].toLowerCase(Locale.ROOT);
        if (!langConfig.hasLanguage(langCode)) {
            playerRefOf(player).sendMessage(Message.raw("Unknown language: " + langCode).color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Available languages: " + langConfig.getAvailableLanguages()).color(Color.CYAN));
            return;
        }

        // Only the default for new players is set here; the reply says so, and existing players
        // are not changed by this handler.
        config.setDefaultLanguage(langCode);
        String langName = langConfig.getLanguageName(langCode);
        playerRefOf(player).sendMessage(Message.raw("Default server language set to: " + langCode + " (" + langName + ")").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("New players will use this language by default").color(Color.CYAN));
    }

    /**
     * Clears the cached level-cap permission lookups, so nodes granted or revoked in a permissions
     * plugin are looked up again the next time they are needed.
     */
    private void handleResetPermCache(Player player) {
        PermissionUtil.clearAllLevelCapCache();
        getPlayerSkills();
        playerRefOf(player).sendMessage(Msg.tr("cmd.resetpermcache.success").color(Color.GREEN));
    }

    /**
     * Reads the caller's skill component through the stored store and ref, and returns null when
     * either has not been set.
     */
    private SkillComponent getPlayerSkills() {
        if (currentStore != null && currentRef != null) {
            return MMOSkillTreeAPI.getSkillComponent(currentStore, currentRef);
        }
        return null;
    }

    // ==================== Achievement admin ====================

    /**
     * {@code /mmoconfig achievement ...}: admin surface for the achievement system. Uses the same
     * positional pipe-args as the rest of this command (subcommand then args separated by
     * {@code |}).
     */
    private void handleAchievement(Player player, String[] args) {
        // With no sub-action the achievement help is shown; the first arg names the action and the
        // remaining values follow in the positions listed there.
        if (args.length < 1) {
            sendAchievementHelp(player);
            return;
        }
        // The sub-action is lowercased, but later values such as player names and ids are passed
        // on as typed.
        String sub = args[0].toLowerCase(Locale.ROOT);
        switch (sub) {
            case "award" -> achAward(player, args);
            case "revoke" -> achRevoke(player, args);
            case "reset" -> achReset(player, args);
            case "progress" -> achProgress(player, args);
            case "reload" -> achReload(player);
            case "list" -> achList(player, args);
            case "pin" -> achPinOrUnpin(player, args, true);
            case "unpin" -> achPinOrUnpin(player, args, false);
            default -> sendAchievementHelp(player);
        }
    }

    /**
     * Each line shows one action's pipe layout; square brackets mark optional positions.
     */
    private void sendAchievementHelp(Player player) {
        playerRefOf(player).sendMessage(Message.raw("=== Achievement Admin ===").color(Color.YELLOW));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig achievement --args=award|<player>|<id>[|--force]").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig achievement --args=revoke|<player>|<id>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig achievement --args=reset|<player>|[id|all]").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig achievement --args=progress|<player>|<id>|<amount>[|criterionIndex]").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig achievement --args=reload").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig achievement --args=list|[category|all]").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig achievement --args=pin|<player>|<id>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("/mmoconfig achievement --args=unpin|<player>|<id>").color(Color.GREEN));
    }

    /** Resolve an online player by name, or null. Offline players are not supported here. */
    @Nullable
    private Player findOnlinePlayer(String username) {
        // Matches the username without regard to case and returns the first match in the stored
        // world; with no world nobody is found.
        if (currentWorld == null) return null;
        for (PlayerRef pRef : currentWorld.getPlayerRefs()) {
            if (pRef.getUsername().equalsIgnoreCase(username)) {
                return PermissionUtil.resolvePlayer(pRef);
            }
        }
        return null;
    }

    /**
     * Grants an achievement to an online player. The id must exist in AchievementConfig, and a
     * server-first achievement needs --force as the fourth value, for example
     * "award|Name|some_id|--force".
     */
    private void achAward(Player player, String[] args) {
        if (args.length < 3) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig achievement --args=award|<player>|<id>[|--force]").color(Color.RED));
            return;
        }
        String targetName = args[1];
        String achId = args[2];
        // --force is compared without regard to case and only at the fourth position; any other
        // fourth value leaves force false.
        boolean force = args.length >= 4 && args[3].equalsIgnoreCase("--force");

        AchievementDefinition def = AchievementConfig.getInstance().getAchievement(achId);
        if (def == null) {
            playerRefOf(player).sendMessage(Message.raw("Unknown achievement id: " + achId).color(Color.RED));
            return;
        }
        // The server-first check runs before the player lookup, so it applies whether or not the
        // target is online.
        if (def.isServerFirst() && !force) {
            playerRefOf(player).sendMessage(Message.raw("Achievement '" + achId + "' is server-first. Add --force to override existing claim.").color(Color.RED));
            return;
        }

        // The target is looked up only after the definition and the force rule pass.
        Player target = findOnlinePlayer(targetName);
        if (target == null) {
            playerRefOf(player).sendMessage(Message.raw("Player not online: " + targetName).color(Color.RED));
            return;
        }
        Ref<EntityStore> tref = target.getReference();
        if (tref == null || currentStore == null) {
            playerRefOf(player).sendMessage(Message.raw("Cannot resolve player reference").color(Color.RED));
            return;
        }
        PlayerDataRepository players = MMOSkillTreePlugin.getInstance().players();
        // The progress component is read from the stored store; a missing progress component stops
        // the award, while the skill component is passed to award even if it is null.
        ZigProgressComponent comp = players.peekComponent(currentStore, tref, ZigProgressComponent.TYPE);
        if (comp == null) {
            playerRefOf(player).sendMessage(Message.raw("Player has no achievement component").color(Color.RED));
            return;
        }
        SkillComponent tskills = players.peekComponent(currentStore, tref, SkillComponent.TYPE);
        PlayerRef tPlayerRef = playerRefOf(target);
        AchievementService.UnlockResult res = AchievementService.getInstance()
            .award(comp, tskills, currentStore, tref, def, force, true);
        // Only a successful unlock marks the PROGRESS domain dirty and flushes it; otherwise the
        // caller gets the blocked message and nothing is flushed.
        if (res.unlocked) {
            players.markDirtyAndFlush(tPlayerRef, PlayerDataDomain.PROGRESS);
            playerRefOf(player).sendMessage(Message.raw("Awarded '" + def.getDisplayName() + "' to " + targetName).color(Color.GREEN));
        } else {
            playerRefOf(player).sendMessage(Message.raw("Award blocked (server-first lost)").color(Color.YELLOW));
        }
    }

    /**
     * Takes an achievement away from an online player. The target's UUID is resolved because
     * AchievementService.revoke takes it along with the component and definition.
     */
    private void achRevoke(Player player, String[] args) {
        if (args.length < 3) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig achievement --args=revoke|<player>|<id>").color(Color.RED));
            return;
        }
        String targetName = args[1];
        String achId = args[2];
        AchievementDefinition def = AchievementConfig.getInstance().getAchievement(achId);
        if (def == null) {
            playerRefOf(player).sendMessage(Message.raw("Unknown achievement id: " + achId).color(Color.RED));
            return;
        }
        Player target = findOnlinePlayer(targetName);
        if (target == null) {
            playerRefOf(player).sendMessage(Message.raw("Player not online: " + targetName).color(Color.RED));
            return;
        }
        Ref<EntityStore> tref = target.getReference();
        // These checks return without any reply when the ref, store, component or UUID is missing.
        if (tref == null || currentStore == null) return;
        ZigProgressComponent comp = MMOSkillTreePlugin.getInstance().players().peekComponent(currentStore, tref, ZigProgressComponent.TYPE);
        if (comp == null) return;
        UUID pid = playerRefOf(target).getUuid();
        if (pid == null) return;

        AchievementService.getInstance().revoke(comp, def, pid);
        // The PROGRESS domain is marked dirty and flushed right after the revoke.
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(playerRefOf(target), PlayerDataDomain.PROGRESS);
        playerRefOf(player).sendMessage(Message.raw("Revoked '" + def.getDisplayName() + "' from " + targetName).color(Color.GREEN));
    }

    /**
     * Resets one achievement or all of them; the third value defaults to "all", so "reset|Name"
     * clears everything.
     */
    private void achReset(Player player, String[] args) {
        if (args.length < 2) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig achievement --args=reset|<player>|[id|all]").color(Color.RED));
            return;
        }
        String targetName = args[1];
        String target = args.length >= 3 ? args[2] : "all";
        // The target must be online; the id is checked only later, and only when a single
        // achievement is being reset.
        Player tp = findOnlinePlayer(targetName);
        if (tp == null) {
            playerRefOf(player).sendMessage(Message.raw("Player not online: " + targetName).color(Color.RED));
            return;
        }
        Ref<EntityStore> tref = tp.getReference();
        if (tref == null || currentStore == null) return;
        ZigProgressComponent comp = MMOSkillTreePlugin.getInstance().players().peekComponent(currentStore, tref, ZigProgressComponent.TYPE);
        if (comp == null) return;
        UUID pid = playerRefOf(tp).getUuid();
        if (pid == null) return;
        PlayerDataRepository players = MMOSkillTreePlugin.getInstance().players();

        if ("all".equalsIgnoreCase(target)) {
            // The count is read before resetAll, so the reply reports how many achievement IDs the
            // component listed before the reset.
            int n = comp.knownAchievementIds().size();
            AchievementService.getInstance().resetAll(comp, pid);
            players.markDirtyAndFlush(playerRefOf(tp), PlayerDataDomain.PROGRESS);
            playerRefOf(player).sendMessage(Message.raw("Reset all achievements (" + n + ") for " + targetName).color(Color.GREEN));
        } else {
            // Resetting a single id goes through the same revoke call as achRevoke.
            AchievementDefinition def = AchievementConfig.getInstance().getAchievement(target);
            if (def == null) {
                playerRefOf(player).sendMessage(Message.raw("Unknown achievement id: " + target).color(Color.RED));
                return;
            }
            AchievementService.getInstance().revoke(comp, def, pid);
            players.markDirtyAndFlush(playerRefOf(tp), PlayerDataDomain.PROGRESS);
            playerRefOf(player).sendMessage(Message.raw("Reset '" + def.getDisplayName() + "' for " + targetName).color(Color.GREEN));
        }
    }

    /**
     * Writes a progress value for one criterion of an achievement for an online player.
     */
    private void achProgress(Player player, String[] args) {
        if (args.length < 4) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig achievement --args=progress|<player>|<id>|<amount>[|criterionIndex]").color(Color.RED));
            return;
        }
        String targetName = args[1];
        String achId = args[2];
        long amount;
        try {
            // The amount must parse as a long; a value such as "12.5" is rejected before any
            // lookup.
            amount = Long.parseLong(args[3]);
        } catch (NumberFormatException e) {
            playerRefOf(player).sendMessage(Message.raw("Invalid amount: " + args[3]).color(Color.RED));
            return;
        }
        // A missing or non-numeric fifth value becomes criterion 0, the first criterion.
        int criterionIndex = args.length >= 5 ? parseIntOrDefault(args[4], 0) : 0;

        // The player lookup comes after the amount parses but before the achievement id is
        // checked.
        Player tp = findOnlinePlayer(targetName);
        if (tp == null) {
            playerRefOf(player).sendMessage(Message.raw("Player not online: " + targetName).color(Color.RED));
            return;
        }
        Ref<EntityStore> tref = tp.getReference();
        if (tref == null || currentStore == null) return;
        ZigProgressComponent comp = MMOSkillTreePlugin.getInstance().players().peekComponent(currentStore, tref, ZigProgressComponent.TYPE);
        if (comp == null) return;

        AchievementDefinition def = AchievementConfig.getInstance().getAchievement(achId);
        if (def == null) {
            playerRefOf(player).sendMessage(Message.raw("Unknown achievement id: " + achId).color(Color.RED));
            return;
        }
        // The criteria count gives the upper bound for the index check below; an achievement with
        // an empty list stops here.
        int criterionCount = def.getCriteria().size();
        if (criterionCount == 0) {
            playerRefOf(player).sendMessage(Message.raw("Achievement '" + achId + "' has no criteria of its own (it is earned through "
                + "its MetaChildren), so there is no progress to set.").color(Color.RED));
            return;
        }
        // Reject an out-of-range index instead of writing progress no criterion reads.
        // The valid range is 0..criterionCount-1 (parseIntOrDefault defaults an absent/garbage arg to 0).
        if (criterionIndex < 0 || criterionIndex >= criterionCount) {
            // Example: with 3 criteria the valid indexes are 0 to 2, so index 5 is reported as
            // outside "0-2" and nothing is written.
            playerRefOf(player).sendMessage(Message.raw("Achievement '" + achId + "' has " + criterionCount
                + " criteria (criterionIndex 0-" + (criterionCount - 1) + "); nothing was written for index "
                + criterionIndex + ".").color(Color.RED));
            return;
        }
        // The key comes from AchievementService.progressKeyOf for the id and index. The amount is
        // handed to ZigAchievementStore.setCriterionProgress for the component's subject, and the
        // reply reports it as the new value.
        String progressKey = AchievementService.progressKeyOf(achId, criterionIndex);
        ZigAchievementStore.INSTANCE.setCriterionProgress(MmoAchievementSubject.of(comp).toSubject(), achId, progressKey, amount);
        // The PROGRESS domain is flushed after the write, as in the other achievement edits.
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(playerRefOf(tp), PlayerDataDomain.PROGRESS);
        playerRefOf(player).sendMessage(Message.raw("Set progress for " + achId + "#" + progressKey + " to " + amount
            + " for " + targetName).color(Color.GREEN));
    }

    private void achReload(Player player) {
        // Re-apply any loaded pack-sourced achievement layers before reloading from disk.
        AssetMergeHandlers.reapplyAchievementPackLayers();
        AchievementConfig.getInstance().load();
        // The server-first claim store is reloaded after the definitions, and the reported count
        // is read after both loads.
        ServerFirstClaimStore.getInstance().load();
        playerRefOf(player).sendMessage(Message.raw("Achievement config reloaded ("
            + AchievementConfig.getInstance().getAchievementCount() + " achievements)").color(Color.GREEN));
    }

    /**
     * Lists achievement definitions filtered by category, compared without regard to case; "all",
     * or no second value, lists every category.
     */
    private void achList(Player player, String[] args) {
        String filter = args.length >= 2 ? args[1].toLowerCase(Locale.ROOT) : "all";
        int shown = 0;
        // Definitions are printed in the iteration order of the map AchievementConfig returns.
        for (AchievementDefinition def : AchievementConfig.getInstance().getAllAchievements().values()) {
            if (!"all".equals(filter) && !def.getCategory().equalsIgnoreCase(filter)) continue;
            // Flags are joined in a fixed order with no spaces, for example
            // "[meta][server-first]".
            String flags = "";
            if (def.isMeta()) flags += "[meta]";
            if (def.isServerFirst()) flags += "[server-first]";
            if (def.isFeatOfStrength()) flags += "[feat]";
            if (!def.isEnabled()) flags += "[disabled]";
            playerRefOf(player).sendMessage(Message.raw(" - " + def.getId() + " (" + def.getCategory() + ", "
                + def.getPoints() + " pts) " + flags).color(Color.GRAY));
            shown++;
            // The check runs right after the 40th line is sent, so the truncation notice appears
            // once 40 entries have been shown, whether or not more remain.
            if (shown >= 40) {
                playerRefOf(player).sendMessage(Message.raw("(truncated at 40; use a category filter)").color(Color.YELLOW));
                break;
            }
        }
        // The "no match" line appears only when the filter matched no definition at all.
        if (shown == 0) {
            playerRefOf(player).sendMessage(Message.raw("No achievements matched filter: " + filter).color(Color.YELLOW));
        }
    }

    /**
     * Pins or unpins an achievement for an online player; the boolean picks the service call and
     * the wording of the replies.
     */
    private void achPinOrUnpin(Player player, String[] args, boolean pinning) {
        if (args.length < 3) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /mmoconfig achievement --args=" + (pinning ? "pin" : "unpin")
                + "|<player>|<id>").color(Color.RED));
            return;
        }
        String targetName = args[1];
        String achId = args[2];
        Player tp = findOnlinePlayer(targetName);
        if (tp == null) {
            playerRefOf(player).sendMessage(Message.raw("Player not online: " + targetName).color(Color.RED));
            return;
        }
        Ref<EntityStore> tref = tp.getReference();
        if (tref == null || currentStore == null) return;
        PlayerDataRepository players = MMOSkillTreePlugin.getInstance().players();
        ZigProgressComponent comp = players.peekComponent(currentStore, tref, ZigProgressComponent.TYPE);
        if (comp == null) return;

        boolean ok;
        if (pinning) {
            // The failure texts read a false result from pin as a full cap or an unknown id, and a
            // false result from unpin as not pinned.
            ok = AchievementService.getInstance().pin(comp, achId);
            playerRefOf(player).sendMessage(Message.raw(ok ? "Pinned '" + achId + "' for " + targetName
                : "Pin failed (cap reached or unknown id)").color(ok ? Color.GREEN : Color.YELLOW));
        } else {
            ok = AchievementService.getInstance().unpin(comp, achId);
            playerRefOf(player).sendMessage(Message.raw(ok ? "Unpinned '" + achId + "' for " + targetName
                : "Was not pinned").color(ok ? Color.GREEN : Color.YELLOW));
        }
        // Data is flushed only when the service call reported a change.
        if (ok) {
            players.markDirtyAndFlush(playerRefOf(tp), PlayerDataDomain.PROGRESS);
        }
    }

    /**
     * Parses an int and returns the fallback instead of throwing; "3" gives 3, while "abc" or ""
     * gives the fallback.
     */
    private static int parseIntOrDefault(String s, int fallback) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
