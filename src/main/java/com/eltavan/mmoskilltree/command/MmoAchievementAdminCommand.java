/*
 * Admin command for the console or for players with admin permission. Its one recognised
 * subcommand wipes a named online player's achievement progress. executeAsync gates the sender,
 * lower-cases the subcommand and hands "reset" to runReset. runReset looks up the target and, in
 * the found callback, resolves the achievement subject and notes which server-first achievements
 * are unlocked. It then resets the subject inside its achievement scope and passes each noted id
 * with the player's UUID to AchievementService. Every branch replies through the command context
 * and returns an already completed future.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.achievement.Achievement;
import com.eltavan.common.achievement.AchievementEngine;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Achievement admin: /mmoachadmin reset --player=
 *
 * <p>Resets all achievement progress of an online player (via
 * {@code AchievementEngine.resetAll}) and releases the server-first claims they held (via
 * {@code AchievementService.clearClaimHeldBy}).
 */
public class MmoAchievementAdminCommand extends AbstractAsyncCommand {

    /**
     * Parsed as free text; only "reset" (any case) is acted on and every other value prints usage.
     */
    private final RequiredArg<String> subcommandArg = withRequiredArg("subcommand", "reset", ArgTypes.STRING);
    /**
     * Optional at parse time but enforced in runReset, where null or empty prints usage instead of
     * failing.
     */
    private final OptionalArg<String> playerArg = withOptionalArg("player", "Target player username", ArgTypes.STRING);

    public MmoAchievementAdminCommand() {
        super("mmoachadmin", "Achievement admin. /mmoachadmin reset --player=<name> (an alias over /zigprogress achievement reset)");
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext commandContext) {
        // Only player senders are checked for admin permission; the console is always allowed.
        boolean isPlayer = commandContext.sender() instanceof PlayerRef;
        // The cast is only taken when the sender is a PlayerRef, so senderRef stays null for the
        // console and is never passed on in that case.
        PlayerRef senderRef = isPlayer ? (PlayerRef) commandContext.sender() : null;
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            commandContext.sendMessage(Message.raw("You need admin permission.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String subcommand = subcommandArg.get(commandContext);
        // Null is mapped to an empty string so the lower-casing below cannot throw; the empty
        // string then falls through to the usage message.
        if (subcommand == null) subcommand = "";
        // Locale.ROOT keeps "RESET" matching "reset" regardless of the server's default locale.
        subcommand = subcommand.toLowerCase(Locale.ROOT);

        if ("reset".equals(subcommand)) return runReset(commandContext);
        commandContext.sendMessage(Message.raw("Usage: /mmoachadmin reset --player=<name>").color(Color.YELLOW));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * The found callback needs both entityRef (for store and subject) and playerRef (for the
     * UUID).
     */
    private CompletableFuture<Void> runReset(CommandContext ctx) {
        String target = playerArg.get(ctx);
        if (target == null || target.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmoachadmin reset --player=<name>").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }
        // The first lambda runs with the matched online target; the second runs when no online
        // player matches the name.
        PlayerLookupUtil.runForOnlineTarget(target,
                tp -> {
                    Store<EntityStore> store = tp.entityRef.getStore();
                    Subject subject = ProgressionRuntime.subjects().achievementSubject(store, tp.entityRef);
                    // A null subject stops before any reset, so nothing is cleared for a player
                    // without achievement data.
                    if (subject == null) {
                        ctx.sendMessage(Message.raw("No achievement data for: " + target).color(Color.RED));
                        return;
                    }
                    AchievementEngine engine = ProgressionRuntime.achievements();
                    // Collect current server-first claims BEFORE resetting so the ledger can be
                    // cleared to match.
                    List<String> serverFirstsHeld = new ArrayList<>();
                    for (Achievement achievement : engine.achievements()) {
                        // Only achievements flagged serverFirst that this subject has unlocked are
                        // collected; ordinary unlocks are wiped by resetAll but have no claim to
                        // release.
                        if (achievement.serverFirst() && engine.isUnlocked(subject, achievement.id())) {
                            serverFirstsHeld.add(achievement.id());
                        }
                    }
                    // Reset all progress inside the subject's achievement scope.
                    ProgressionRuntime.achievementScope().around(subject, engine::resetAll);
                    // Clear the ledger claims AFTER the in-engine reset.
                    for (String achievementId : serverFirstsHeld) {
                        // Each collected id is paired with the target's UUID, so two held
                        // server-firsts lead to two separate calls here.
                        AchievementService.clearClaimHeldBy(achievementId, tp.playerRef.getUuid());
                    }
                    ctx.sendMessage(Message.raw("Reset all achievement progress for " + target).color(Color.GREEN));
                },
                () -> ctx.sendMessage(Message.raw("Player not found: " + target).color(Color.RED)));
        // The future is returned without waiting on the lookup; results reach the sender only
        // through the callbacks' messages.
        return CompletableFuture.completedFuture(null);
    }
}
