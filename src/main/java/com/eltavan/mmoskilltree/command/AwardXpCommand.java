/*
 * Grants XP to one player, on request from the console or from an admin player, and returns a
 * future that is already completed. The skill argument is expanded into a list of skill ids, and
 * the amount is validated and rolled once. PlayerLookupUtil.runForTarget then runs one of three
 * callbacks. An online target with skill data gains XP through SkillService, an offline target's
 * saved SkillComponent is edited directly with a level cap, and an unknown username gets an error.
 * Every resolved skill receives the same rolled amount.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.console.ConsoleSender;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

/**
 * Command: Award XP directly to a player (by username).
 * Usage: /mmoawardxp <player> <skill> <amount> [--amountMax=N]
 * /mmoawardxp <player> all <amount>
 * /mmoawardxp <player> GATHERING <amount>   (category token)
 */
public class AwardXpCommand extends AbstractAsyncCommand {

    private final RequiredArg<String> playerArg;
    private final RequiredArg<String> skillArg;
    private final RequiredArg<Integer> amountArg;
    private final OptionalArg<Integer> amountMaxArg;

    /**
     * Accepted but ignored.
     */
    @SuppressWarnings("unused")
    private final OptionalArg<String> worldArg;

    public AwardXpCommand() {
        super("mmoawardxp", "Award XP to a player. Usage: /mmoawardxp <player> <skill> <amount> [--amountMax=N]");

        playerArg = withRequiredArg("player", "Target player username", ArgTypes.STRING);
        skillArg = withRequiredArg("skill", "Skill name", ArgTypes.STRING);
        amountArg = withRequiredArg("amount", "XP amount to add", ArgTypes.INTEGER);
        amountMaxArg = withOptionalArg("amountMax",
                "Inclusive upper bound; a value above amount is rolled once, uniformly, between them",
                ArgTypes.INTEGER);
        worldArg = withOptionalArg("world", "here for backwards compat", ArgTypes.STRING);
    }

    @Nonnull
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        boolean isConsole = ctx.sender() instanceof ConsoleSender;
        PlayerRef senderRef = ctx.sender() instanceof PlayerRef pr ? pr : null;

        // The console skips the admin check entirely; any other sender must be a PlayerRef, and
        // anything else is turned away here.
        if (!isConsole && senderRef == null) {
            ctx.sendMessage(Message.raw("Only players or console can use this command."));
            return CompletableFuture.completedFuture(null);
        }

        // senderRef is non-null at this point, because a non-console sender without a PlayerRef
        // has already returned above.
        if (!isConsole && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String targetUsername = this.playerArg.get(ctx);
        String skillName = this.skillArg.get(ctx);
        // The Integer argument is widened to long, so the roll and the XP sums below use long
        // arithmetic.
        long authoredAmount = this.amountArg.get(ctx);
        // Expand "all" or a category token into the matching skill ids
        String skillToken = skillName.toUpperCase(Locale.ROOT);
        SkillRegistry registry = SkillRegistry.getInstance();
        List<String> resolvedSkillIds;
        // Order matters: ALL is checked first, then an exact skill id, then a category name, so a
        // token that is both a skill id and a category name awards only that one skill.
        if (skillToken.equals("ALL")) {
            resolvedSkillIds = registry.allSkillIds();
        } else if (registry.isKnownSkill(skillToken)) {
            resolvedSkillIds = List.of(skillToken);
        } else if (isCategoryToken(skillToken)) {
            resolvedSkillIds = registry.allSkillIdsByCategory(skillToken);
            if (resolvedSkillIds.isEmpty()) {
                ctx.sendMessage(Message.raw("No skills in category: " + skillName)
                        .color(Color.RED));
                return CompletableFuture.completedFuture(null);
            }
        } else {
            ctx.sendMessage(Message.raw("Unknown skill: " + skillName).color(Color.RED));
            ctx.sendMessage(Message.raw("Use 'all', a category (GATHERING, COMBAT, MISC), or a skill: "
                    + SkillDisplayUtil.getSkillNamesList())
                    .color(Color.GRAY));
            return CompletableFuture.completedFuture(null);
        }

        // This check comes after skill resolution, so a bad skill name is reported before a
        // non-positive amount; zero is rejected as well as negatives.
        if (authoredAmount <= 0) {
            ctx.sendMessage(Message.raw("Amount must be positive.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        // The roll happens once here, not per skill, so with amount 10 and --amountMax=20 a single
        // rolled value such as 14 is added to every resolved skill.
        long amount = RewardSpecs.rollAmount(
                authoredAmount, this.amountMaxArg.get(ctx), () -> ThreadLocalRandom.current().nextDouble());

        // resolvedSkillIds is assigned in several branches and so is not effectively final; this
        // copy lets the lambdas below capture it.
        final List<String> finalSkillIds = resolvedSkillIds;
        // Online targets gain XP through the skill service; offline targets get it saved,
        // capped at each skill's max level.
        PlayerLookupUtil.runForTarget(targetUsername,
                PlayerDataDomain.SKILLS, target -> {
            Store<EntityStore> store = target.entityRef.getStore();
            // An online target without a skill component gets this error and no XP in any skill.
            if (!MMOSkillTreeAPI.hasSkillData(store, target.entityRef)) {
                ctx.sendMessage(Message.raw("No skill data for: " + targetUsername).color(Color.RED));
                return;
            }
            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, target.entityRef);
            for (String resolvedId : finalSkillIds) {
                // One call is made per skill id, so "all" or a category awards each skill
                // separately through the service.
                SkillService.addXpByName(
                        store, target.entityRef, skills, resolvedId, amount);
            }
        }, sc -> {
            CustomSkillsConfig cfg =
                    CustomSkillsConfig.getInstance();
            for (String resolvedId : finalSkillIds) {
                // The cap is the XP needed for the skill's configured max level. For example, with
                // a cap of 1000, 900 already saved and 300 awarded, 1000 is stored rather than
                // 1200.
                long maxXp = SkillComponent.getXpForLevel(cfg.getMaxLevel(resolvedId));
                long current = sc.getXpByName(resolvedId);
                sc.setXpByName(resolvedId, Math.min(maxXp, current + amount));
            }
            ctx.sendMessage(Message.raw("Saved " + amount + " XP for offline player " + targetUsername
                    + " (applies on next login).").color(Color.GREEN));
        }, () -> ctx.sendMessage(Message.raw("Player not found: " + targetUsername).color(Color.RED)));

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Compares exactly against the enum constant names, so it relies on the caller passing the
     * already uppercased token.
     */
    private static boolean isCategoryToken(String upper) {
        for (SkillCategory cat :
                SkillCategory.values()) {
            if (cat.name().equals(upper)) return true;
        }
        return false;
    }
}
