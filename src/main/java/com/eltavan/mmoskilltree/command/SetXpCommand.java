/*
 * Handles the /setmmoxp command (alias setxp), which overwrites a player's XP in one skill or in
 * every registered skill. execute checks, in order, that the sender is a player, holds the command
 * permission and meets the configured game-mode requirement. It then validates the value and, when
 * --target is given, resolves another player. Each value written is capped at the XP for that
 * skill's configured max level. Skill-tree and command rewards are then revalidated so the number
 * revoked can be reported, and the target's skill gauges are republished through
 * updateLeaderboard.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.GameMode;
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
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.commandreward.CommandRewardService;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.skill.SkillGauges;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;
import com.eltavan.mmoskilltree.util.TargetPlayer;

import java.awt.Color;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Set XP for a skill or all skills.
 * Permission and required GameMode configured via setXpRequiredGameMode in SkillConfig.
 * Requires --target=<player> to modify another player's XP (OP only).
 * Usage: /setmmoxp <skill|all> <value> [--target=<player>]
 */
public class SetXpCommand extends AbstractPlayerCommand {

    /**
     * The skill argument is a skill name matched case-insensitively, or 'all' for every registered
     * skill.
     */
    @Nonnull
    private final RequiredArg<String> skillArg;
    /**
     * Parsed as an int and widened to long in execute; negative values are refused there.
     */
    @Nonnull
    private final RequiredArg<Integer> valueArg;
    /**
     * Username of another player; when absent or empty, the caller's own XP is changed.
     */
    @Nonnull
    private final OptionalArg<String> targetArg;

    public SetXpCommand() {
        // The two required arguments follow the usage order skill then value, while the target is
        // passed as the named option --target=<player>.
        super("setmmoxp", "Set XP for a skill or all skills. Use --target=<player> for others (OP only).");
        addAliases("setxp");
        this.skillArg = withRequiredArg("skill", "Skill name or 'all'", ArgTypes.STRING);
        this.valueArg = withRequiredArg("value", "XP value to set", ArgTypes.INTEGER);
        this.targetArg = withOptionalArg("target", "Target player username (OP only)", ArgTypes.STRING);
    }

    /**
     * Each refusal sends one message to the caller and returns before any XP is written; writes
     * start only once the target and skill name have been validated.
     */
    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, 
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        
        // A null result means no Player entity could be resolved, so the command stops without
        // touching any skill data.
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }

        // Check permission
        MMOSkillTreeAPI.getSkillComponent(store, ref);
        if (!PermissionUtil.requireCommandPermission(ctx, player, "setmmoxp")) {
            return;
        }

        // Check required GameMode permission (configured in SkillConfig)
        if (!hasRequiredPermission(player)) {
            // The configured mode name is read again here only to word the refusal message.
            String required = SkillConfig.getInstance().getSetXpRequiredGameMode();
            PermissionUtil.playerRefOf(player).sendMessage(
                    Message.raw("You need " + required + " permission to use this command.").color(Color.RED));
            return;
        }

        String skillName = skillArg.get(ctx);
        // Because the value comes from an int argument it never exceeds Integer.MAX_VALUE, and the
        // comparisons against maxXp below are done in long.
        long value = valueArg.get(ctx);
        String targetUsername = targetArg.get(ctx);

        // Zero passes this check and is written as is, leaving the skill or skills with no XP.
        if (value < 0) {
            PermissionUtil.playerRefOf(player).sendMessage(Msg.tr("cmd.setxp.xp_negative").color(Color.RED));
            return;
        }
        
        // These default to the caller; a --target lookup replaces the ref, PlayerRef and display
        // name but keeps the caller's store.
        Store<EntityStore> targetStore = store;
        Ref<EntityStore> targetRef = ref;
        PlayerRef targetPlayerRef = playerRef;
        String targetName = playerRef.getUsername();

        // If targeting another player, require permission and look them up
        if (targetUsername != null && !targetUsername.isEmpty()) {
            // The separate setxp.others permission is checked before the lookup, so a caller
            // without it gets the same refusal whether or not the name exists.
            if (!PermissionUtil.hasCommandPermission(player, "setxp.others")) {
                PermissionUtil.playerRefOf(player).sendMessage(
                        Msg.tr("cmd.setxp.no_permission_others").color(Color.RED));
                return;
            }
            // The lookup is given the caller's world; a null result ends the command with a
            // not-found message.
            TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetUsername);
            if (found == null) {
                PermissionUtil.playerRefOf(player).sendMessage(
                        Msg.tr("cmd.setxp.player_not_found", targetUsername).color(Color.RED));
                return;
            }
            targetRef = found.entityRef;
            targetPlayerRef = found.playerRef;
            targetName = targetUsername; // Use the provided username for display
        }

        // A target without skill data is refused here, so targetSkills below is only fetched for
        // players that have it.
        if (!MMOSkillTreeAPI.hasSkillData(targetStore, targetRef)) {
            PermissionUtil.playerRefOf(player).sendMessage(Msg.tr("cmd.setxp.no_skill_data", targetName).color(Color.RED));
            return;
        }

        SkillComponent targetSkills = MMOSkillTreeAPI.getSkillComponent(targetStore, targetRef);
        
        // Handle "all" case
        if (skillName.equalsIgnoreCase("all")) {
            CustomSkillsConfig customConfig = CustomSkillsConfig.getInstance();
            // Example: value 1,000,000 with a skill whose max level maps to 500,000 XP stores
            // 500,000 for that skill, while a skill with a higher cap stores the full 1,000,000.
            for (String skillId : SkillRegistry.getInstance().allSkillIds()) {
                int maxLevel = customConfig.getMaxLevel(skillId);
                long maxXp = SkillComponent.getXpForLevel(maxLevel);
                targetSkills.setXpByName(skillId, Math.min(value, maxXp));
            }
            
            // Rewards are validated only after every skill has been written; each service returns
            // how many rewards it revoked, and the sum decides whether the orange notice is sent.
            int revoked = 0;
            // Check all active rewards for all skills
            revoked += SkillTreeService.validateAllRewards(targetStore, targetRef, targetSkills);
            revoked += CommandRewardService.validateAllCommandRewards(targetSkills);
            
            // Republishes the target's skill gauges after the reward checks, under the name used
            // in the messages.
            updateLeaderboard(targetStore, targetRef, targetName, targetSkills);
            if (targetUsername != null) {
                PermissionUtil.playerRefOf(player).sendMessage(
                        Msg.tr("cmd.setxp.success_all_target", value, targetName).color(Color.GREEN));
            } else {
                PermissionUtil.playerRefOf(player).sendMessage(
                        Msg.tr("cmd.setxp.success_all", value).color(Color.GREEN));
            }

            if (revoked > 0) {
                PermissionUtil.playerRefOf(player).sendMessage(
                        Msg.tr("cmd.setxp.rewards_revoked", revoked).color(Color.ORANGE));
            }

            return;
        }

        // Uppercased with Locale.ROOT so the registry id is the same under any server locale, for
        // example no dotless i on a Turkish locale.
        String skillId = skillName.toUpperCase(Locale.ROOT);
        
        // An unknown name gets two messages: the refusal and the list of available skill names.
        if (!SkillRegistry.getInstance().isKnownSkill(skillId)) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("cmd.setxp.unknown_skill", skillName).color(Color.RED));
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("cmd.setxp.available_skills", SkillDisplayUtil.getSkillNamesList()).color(Color.GRAY));
            return;
        }

        CustomSkillsConfig customConfig = CustomSkillsConfig.getInstance();
        int maxLevel = customConfig.getMaxLevel(skillId);
        long maxXp = SkillComponent.getXpForLevel(maxLevel);
        // Example: value 9,000 with a cap of 7,500 stores 7,500; the success messages below still
        // show the 9,000 the caller typed.
        long clampedValue = Math.min(value, maxXp);

        MMOSkillTreeAPI.setXp(targetStore, targetRef, skillId, clampedValue);
        
        // Only rewards tied to this one skill are rechecked, unlike the 'all' branch, which
        // validates every reward.
        int revoked = 0;
        // Check active rewards for this skill
        revoked += SkillTreeService.validateAndRevokeRewardsByName(targetStore, targetRef, targetSkills, skillId);
        revoked += CommandRewardService.validateCommandRewardsByName(targetSkills, skillId);

        updateLeaderboard(targetStore, targetRef, targetName, targetSkills);
        
        // The skill's localized display name is passed into the success message in place of the
        // raw id.
        Message skillNameDisplay = Messages.skillNameMsg(skillId);

        if (targetUsername != null) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("cmd.setxp.success_skill_target", skillNameDisplay, value, targetName).color(Color.GREEN));
        } else {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("cmd.setxp.success_skill", skillNameDisplay, value).color(Color.GREEN));
        }

        if (revoked > 0) {
            PermissionUtil.playerRefOf(player).sendMessage(
                    Msg.tr("cmd.setxp.rewards_revoked", revoked).color(Color.ORANGE));
        }
    }

    /** Check if player has the required GameMode (configured via setXpRequiredGameMode). */
    private boolean hasRequiredPermission(Player player) {
        // Requirement semantics: null or empty allows everyone, OP means a permission check, and
        // any other value names a game mode that passes directly or else is checked as a
        // permission.
        String required = SkillConfig.getInstance().getSetXpRequiredGameMode();
        
        if (required == null || required.isEmpty()) {
            return true; // No requirement, allow
        }
        
        // Check if it's OP level which uses permission
        if (required.equalsIgnoreCase("OP")) {
            // The configured text itself, such as OP, is used as the permission node passed to
            // hasPermission.
            return PermissionUtil.playerRefOf(player).hasPermission(required);
        }
        
        // Check GameMode
        GameMode playerMode = player.getGameMode();
        // Example: with Creative configured, a player in creative mode passes here; a player in
        // adventure mode falls through to hasPermission("Creative").
        if (playerMode != null && playerMode.name().equalsIgnoreCase(required)) {
            return true;
        }
        
        // Fallback to permission check
        return PermissionUtil.playerRefOf(player).hasPermission(required);
    }

    /**
     * Publishes the target's current skills to SkillGauges, keyed by the UUID of the PlayerRef
     * found from the store and ref.
     */
    private static void updateLeaderboard(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nullable String displayName, @Nonnull SkillComponent skills) {
        // Resolve the UUID from engine-side data, never from a caller-supplied name (the targeted
        // gauge is keyed by the resolved player's real UUID).
        PlayerRef targetPlayerRef = PlayerAccess.playerRef(store, ref);
        // Without a PlayerRef or UUID there is no gauge key, so nothing is published and no
        // message is sent.
        if (targetPlayerRef == null || targetPlayerRef.getUuid() == null) {
            return;
        }
        // The given display name is used when present; otherwise the resolved player's username is
        // used.
        SkillGauges.publish(targetPlayerRef.getUuid(),
                displayName != null ? displayName : targetPlayerRef.getUsername(), skills);
    }
}
