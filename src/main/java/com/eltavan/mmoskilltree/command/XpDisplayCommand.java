/*
 * Handles a player command that turns XP gain messages on or off and sets a minimum XP gain below
 * which gains are not shown. execute resolves the calling Player, checks command permission and
 * loads the SkillComponent holding both preferences. It then dispatches on the lowercased first
 * argument, and any unknown word is tried as a bare number before help is shown. Every change
 * writes into the component, then persistDisplayPrefs marks the skills domain dirty and flushes
 * it. Replies go through playerRefOf, which looks the PlayerRef up again on each call.
 */
package com.eltavan.mmoskilltree.command;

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
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Command configuring personal XP display preferences
 */
public class XpDisplayCommand extends AbstractPlayerCommand {

    /**
     * First positional argument, lowercased with Locale.ROOT before matching so "ON" and "on"
     * behave alike; it also carries the bare number in the shortcut form "/xpd 25".
     */
    private final RequiredArg<String> subCommand;
    /**
     * Optional value read only by the threshold subcommand; it is null when omitted, which
     * handleThreshold answers with usage text.
     */
    private final OptionalArg<String> value;

    /**
     * Registers the command name, the "xpd" alias and the Adventurer permission group, then
     * declares the two arguments in positional order.
     */
    public XpDisplayCommand() {
        super("xpdisplay", "Configure your XP display preferences.");
        addAliases("xpd");
        setPermissionGroups("hytale:Adventurer");

        subCommand = this.withRequiredArg("setting", "Type /xpdisplay help", ArgTypes.STRING);
        value = this.withOptionalArg("value", "Value to set", ArgTypes.STRING);
    }

    /**
     * Looks the PlayerRef up through PlayerAccess on each call rather than caching it; the result
     * is used for replies and as the persistence key.
     */
    @Nullable
    private static PlayerRef playerRefOf(@Nonnull Player p) {
        return PlayerAccess.playerRef(p);
    }

    @Override
    protected void execute(
            @Nonnull CommandContext ctx,
            @Nonnull Store<EntityStore> store,
            @Nonnull Ref<EntityStore> ref,
            @Nonnull PlayerRef playerRef,
            @Nonnull World world
    ) {
        // A Player is needed because the permission check and persistence take a Player rather
        // than the PlayerRef passed in.
        final Player player = PermissionUtil.resolvePlayer(playerRef);

        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }

        // On a false result the command stops here and sends nothing further itself.
        if (!PermissionUtil.requireCommandPermission(ctx, player, "xpdisplay")) {
            return;
        }

        // Fetches the component that stores both the show flag and the threshold; without it no
        // setting can be read or changed.
        SkillComponent skills = MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, SkillComponent.TYPE);

        if (skills == null) {
            ctx.sendMessage(Message.raw("Could not find your skill data.").color(Color.RED));
            return;
        }

        // Read before the switch although only the threshold branch uses it.
        String valueStr = value.get(ctx);
        String subCmd = subCommand.get(ctx).toLowerCase(Locale.ROOT);

        switch (subCmd) {
            case "on" -> {
                skills.setShowXpGains(true);
                // Persist after the setter so the flushed data already contains the new flag.
                persistDisplayPrefs(player);
                playerRefOf(player).sendMessage(Message.raw("XP gain messages enabled.").color(Color.GREEN));
            }
            case "off" -> {
                skills.setShowXpGains(false);
                persistDisplayPrefs(player);
                playerRefOf(player).sendMessage(Message.raw("XP gain messages disabled.").color(Color.GREEN));
            }
            case "threshold" -> {
                handleThreshold(player, skills, valueStr);
            }
            case "status" -> showStatus(player, skills);
            default -> {
                // Shortcut path: "/xpd 25" stores 25 and ends here, while "/xpd -5" or "/xpd help"
                // fails in trySetThreshold and falls through to the help listing, not to an error
                // message.
                if (trySetThreshold(player, skills, subCmd)) {
                    return;
                }
                sendHelp(player, skills);
            }
        }
    }

    /**
     * Marks only the SKILLS data domain dirty and flushes it right away, keyed by the player's
     * PlayerRef.
     */
    private void persistDisplayPrefs(@Nonnull Player player) {
        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(
                playerRefOf(player), PlayerDataDomain.SKILLS);
    }

    /**
     * Parses value as a long and returns true only when a non-negative number was stored,
     * persisted and confirmed. Zero clears the filter, so every gain is shown; a negative number
     * or non-numeric text returns false with nothing changed, leaving the caller to pick the
     * reply.
     */
    private boolean trySetThreshold(Player player, SkillComponent skills, String value) {
        try {
            long threshold = Long.parseLong(value);
            if (threshold < 0) {
                return false;
            }
            skills.setXpGainThreshold(threshold);
            persistDisplayPrefs(player);
            
            if (threshold == 0) {
                playerRefOf(player).sendMessage(Message.raw("XP threshold removed. All XP gains will be shown.").color(Color.GREEN));
            } else {
                playerRefOf(player).sendMessage(Message.raw("XP threshold set to " + threshold + ". Only gains >= " + threshold + " will be shown.").color(Color.GREEN));
            }
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * Serves "/xpd threshold --value=N". A missing or empty value prints usage plus the current
     * threshold; a rejected value such as "abc" or "-3" produces "Invalid value: abc".
     */
    private void handleThreshold(Player player, SkillComponent skills, String valueStr) {
        if (valueStr == null || valueStr.isEmpty()) {
            playerRefOf(player).sendMessage(Message.raw("Usage: /xpd <number> or /xpd threshold --value=<number>").color(Color.RED));
            playerRefOf(player).sendMessage(Message.raw("Current threshold: " + skills.getXpGainThreshold()).color(Color.GRAY));
            playerRefOf(player).sendMessage(Message.raw("Set to 0 to show all XP gains.").color(Color.GRAY));
            return;
        }

        if (!trySetThreshold(player, skills, valueStr)) {
            playerRefOf(player).sendMessage(Message.raw("Invalid value: " + valueStr).color(Color.RED));
        }
    }

    /**
     * Sends three lines, plus a fourth explanation line only when the threshold is above zero,
     * because zero means every gain is shown.
     */
    private void showStatus(Player player, SkillComponent skills) {
        playerRefOf(player).sendMessage(Message.raw("=== XP Display Settings ===").color(Color.YELLOW));
        playerRefOf(player).sendMessage(Message.raw("Show XP Gains: " + (skills.getShowXpGains() ? "ON" : "OFF")).color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("XP Threshold: " + skills.getXpGainThreshold()).color(Color.GREEN));
        if (skills.getXpGainThreshold() > 0) {
            playerRefOf(player).sendMessage(Message.raw("  (Only gains >= " + skills.getXpGainThreshold() + " XP will be shown)").color(Color.GRAY));
        }
    }

    /**
     * Reached for "help" and any word that is neither a subcommand nor a non-negative number;
     * after the usage lines it appends the current flag and threshold.
     */
    private void sendHelp(Player player, SkillComponent skills) {
        playerRefOf(player).sendMessage(Message.raw("=== XP Display Commands ===").color(Color.YELLOW));
        playerRefOf(player).sendMessage(Message.raw("/xpd on").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Enable XP gain messages").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/xpd off").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Disable XP gain messages").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/xpd <number>").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Set threshold (e.g. /xpd 10, /xpd 20, /xpd 0)").color(Color.GRAY));
        playerRefOf(player).sendMessage(Message.raw("/xpd status").color(Color.GREEN));
        playerRefOf(player).sendMessage(Message.raw("  Show current settings").color(Color.GRAY));

        playerRefOf(player).sendMessage(Message.raw("--- Current Settings ---").color(Color.CYAN));
        playerRefOf(player).sendMessage(Message.raw("Show XP: " + (skills.getShowXpGains() ? "ON" : "OFF") + " | Threshold: " + skills.getXpGainThreshold()).color(Color.CYAN));
    }
}
