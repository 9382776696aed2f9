package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.content.reward.PendingRewards;
import com.eltavan.mmoskilltree.lamp.SkillLampMeta;
import com.eltavan.mmoskilltree.lamp.SkillLampPool;
import com.eltavan.mmoskilltree.lamp.SkillLampService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Give Skill Lamps, e.g.
 * {@code /mmolamp give PlayerName 100 --picks=1 --skills=COMBAT}.
 *
 * <p><b>Who can run this.</b> The console runs it freely; a player needs
 * <em>admin</em> permission.
 *
 * <p><b>Offline targets.</b> An online target receives the lamp immediately; an
 * offline one has it queued to be granted at their next login. A name no player
 * has ever connected with is refused.
 *
 * <p><b>Validation.</b> A lamp whose skill filter the pool refuses, or that names
 * skills not on this server, is not given.
 */
public class SkillLampCommand extends AbstractAsyncCommand {

    private final RequiredArg<String> subcommandArg;
    private final RequiredArg<String> playerArg;
    private final RequiredArg<Integer> amountArg;
    private final OptionalArg<Integer> picksArg;
    private final OptionalArg<String> skillsArg;

    /** What to show when the command is run without the {@code give} subcommand. */
    private static final String USAGE =
            "Usage: /mmolamp give <player> <amount> [--picks=N] [--skills=ALL|<category>|<id,id>]";

    public SkillLampCommand() {
        super("mmolamp", "Give Skill Lamps (admin / console). " + USAGE);
        // The verb is matched by name in execute; anything other than "give"
        // (in any case) gets the usage reply.
        this.subcommandArg = withRequiredArg("subcommand", "give", ArgTypes.STRING);
        this.playerArg = withRequiredArg("player", "Target player username", ArgTypes.STRING);
        this.amountArg = withRequiredArg("amount", "XP each chosen skill gets", ArgTypes.INTEGER);
        this.picksArg = withOptionalArg("picks", "How many skills the player chooses (1 to 10, default 1)", ArgTypes.INTEGER);
        this.skillsArg = withOptionalArg("skills",
                "The skills to choose from: ALL (default), a category, or skill ids separated by commas", ArgTypes.STRING);
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // The console runs freely; a player needs admin.
        if (ctx.sender() instanceof PlayerRef senderRef && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String subcommand = subcommandArg.get(ctx);
        // The verb is lowercased with the root locale, so GIVE and Give are accepted too.
        if (subcommand == null || !"give".equals(subcommand.toLowerCase(Locale.ROOT))) {
            ctx.sendMessage(Message.raw(USAGE).color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        String targetName = playerArg.get(ctx);
        Integer amount = amountArg.get(ctx);
        Integer picksArg = this.picksArg.get(ctx);
        // An omitted --picks means a single pick.
        int picks = picksArg == null ? 1 : picksArg;
        String skills = skillsArg.get(ctx);

        // Amount must be positive; zero and negatives stop here before any lamp is built.
        if (amount == null || amount < 1) {
            ctx.sendMessage(Message.raw("The amount must be at least 1.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        // Picks are held to 1 through 10 before the pool is asked whether it can serve them.
        if (picks < SkillLampMeta.MIN_PICKS || picks > SkillLampMeta.MAX_PICKS) {
            ctx.sendMessage(Message.raw("--picks must be between 1 and 10.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // Refuse a lamp whose skill pool can't serve the picks or that names
        // unknown skills; nothing is given in that case.
        SkillLampMeta lamp = new SkillLampMeta(amount, picks, skills);
        SkillLampPool pool = lamp.pool();
        // A non-null refusal is a sentence without final punctuation; the period is added when
        // sending.
        String refusal = pool.refusal(picks);
        if (refusal != null) {
            ctx.sendMessage(Message.raw(refusal + ".").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        // Unknown skill ids are checked only after the pool accepts the pick count, so a lamp
        // failing both shows only the refusal.
        List<String> unknown = pool.unknownSkills();
        if (!unknown.isEmpty()) {
            ctx.sendMessage(Message.raw("No skill on this server is called " + String.join(", ", unknown) + ".")
                    .color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // The replay line is built before lookup so the offline branch can queue the exact same
        // lamp.
        final String line = lineFor(targetName, lamp);

        // Resolve the player. An online target takes the lamp now; an offline
        // one queues it for their next login; only a name no player has ever
        // used is refused, since there would be no one to send it to.
        PlayerLookupUtil.runForOnlineTarget(
                targetName,
                found -> {
                    // A found target without a Player entity is reported and gets nothing, and is
                    // not queued either.
                    if (found.player == null) {
                        ctx.sendMessage(Message.raw("Player not ready: " + targetName).color(Color.RED));
                        return;
                    }
                    SkillLampService.Handed handed = SkillLampService.give(found.player, found.entityRef, lamp);
                    if (handed == SkillLampService.Handed.LOST) {
                        // Never reported as a success: the lamp fit nowhere and
                        // could not be dropped, so it was not given.
                        ctx.sendMessage(Message.raw("The Skill Lamp for " + found.getUsername()
                                + " fit nowhere and could not be dropped, so it was not given (see the log).")
                                .color(Color.RED));
                        return;
                    }
                    ctx.sendMessage(Message.raw("Gave " + found.getUsername() + " a Skill Lamp ("
                            + lamp.getAmount() + " XP to each of " + lamp.getPicks() + " skill(s) from "
                            + lamp.getSkills() + ")"
                            + (handed == SkillLampService.Handed.FEET ? ", dropped at their feet." : "."))
                            .color(Color.GREEN));
                },
                () -> {
                    // Offline: park the grant line for their next login, if the
                    // name is one the server remembers at all.
                    if (PendingRewards.queueFor(null, targetName, line)) {
                        ctx.sendMessage(Message.raw(targetName + " is offline; the Skill Lamp waits for their next login.")
                                .color(Color.YELLOW));
                    } else {
                        ctx.sendMessage(Message.raw("No player named '" + targetName
                                + "' has ever connected to this server, so no lamp was given.").color(Color.RED));
                    }
                });
        // The future completes at once; replies from the lookup callbacks may arrive after it.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The command line that grants this lamp, queued for an offline target.
     */
    @Nonnull
    private static String lineFor(@Nonnull String player, @Nonnull SkillLampMeta lamp) {
        // The line omits the leading slash and repeats every option explicitly, so a replay does
        // not depend on defaults; a skills value with spaces would split into separate arguments.
        return "mmolamp give " + player + " " + lamp.getAmount()
                + " --picks=" + lamp.getPicks() + " --skills=" + lamp.getSkills();
    }
}
