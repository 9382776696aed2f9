/*
 * Handles the mastery chat command by reading one subcommand word and routing it to a handler that
 * lists tracks, opens the mastery page, toggles the global bypass flags held by MasteryService, or
 * wipes a target player's mastery progress. Every handler returns an already-completed future.
 * Work that touches entities is handed to a world thread or to PlayerLookupUtil's callbacks, and
 * nothing here waits for it. Admin checks apply only to player senders, so the console passes
 * every gate. The enabled flag in MasteryConfig blocks every subcommand except list.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.config.MasteryConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.mastery.MasteryService;
import com.eltavan.mmoskilltree.mastery.MasteryTrack;
import com.eltavan.mmoskilltree.pages.skill.MasteryPage;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Command: {@code /mmomastery <open|list|respec|bypass> ...}.
 * <ul>
 *   <li>{@code open} — open the Mastery page (players only).</li>
 *   <li>{@code respec --player=<user> [--track=<id>]} — wipe mastery for a track, or
 *       every track when {@code --track} is omitted (admin).</li>
 *   <li>{@code list} — registered mastery tracks.</li>
 *   <li>{@code bypass --flag=cost|req --value=on|off | status | off} — admin flags.</li>
 * </ul>
 */
public class MmoMasteryCommand extends AbstractAsyncCommand {

    /**
     * Registered once in the constructor and read per invocation with get(ctx); each handler
     * checks its optional arguments for null or empty before use.
     */
    private final RequiredArg<String> subcommandArg;
    private final OptionalArg<String> playerArg;
    private final OptionalArg<String> trackArg;
    private final OptionalArg<String> flagArg;
    private final OptionalArg<String> valueArg;

    public MmoMasteryCommand() {
        super("mmomastery", "Ability mastery system. /mmomastery <open|list|respec|bypass> ...");
        addAliases("mastery");
        subcommandArg = withRequiredArg("subcommand", "open|list|respec|bypass", ArgTypes.STRING);
        playerArg = withOptionalArg("player", "Target player username (for respec)", ArgTypes.STRING);
        trackArg = withOptionalArg("track", "Track id (for respec; omit for all)", ArgTypes.STRING);
        flagArg = withOptionalArg("flag", "Bypass flag: cost|req|status|off", ArgTypes.STRING);
        valueArg = withOptionalArg("value", "Bypass value: on|off (for cost/req)", ArgTypes.STRING);
    }

    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // senderRef stays null for non-player senders; open refuses them before runOpenPage, and
        // the admin checks below are skipped for them.
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;

        // A missing subcommand becomes an empty string so the switch falls to the usage message
        // instead of failing; Locale.ROOT keeps case folding independent of the server's default
        // locale.
        String subcommand = subcommandArg.get(ctx);
        if (subcommand == null) subcommand = "";
        subcommand = subcommand.toLowerCase(Locale.ROOT);

        // list is exempt so tracks can be inspected while the system is off; open, bypass and
        // respec all stop here when it is disabled.
        if (!MasteryConfig.getInstance().isEnabled() && !"list".equals(subcommand)) {
            ctx.sendMessage(Message.raw("Mastery system is disabled.").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        switch (subcommand) {
            case "open":
            // page is a second spelling of open.
            case "page":
                if (!isPlayer) {
                    ctx.sendMessage(Message.raw("Only players can open the Mastery page.").color(Color.YELLOW));
                    return CompletableFuture.completedFuture(null);
                }
                return runOpenPage(ctx, senderRef);
            case "list":
                return runList(ctx);
            case "bypass":
                // Only player senders are permission-checked; console senders reach runBypass
                // directly.
                if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
                    ctx.sendMessage(Message.raw("You need admin permission for bypass.").color(Color.RED));
                    return CompletableFuture.completedFuture(null);
                }
                return runBypass(ctx);
            case "respec":
                if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
                    ctx.sendMessage(Message.raw("You need admin permission for respec.").color(Color.RED));
                    return CompletableFuture.completedFuture(null);
                }
                return runRespec(ctx, senderRef);
            default:
                ctx.sendMessage(Message.raw("Usage: /mmomastery <open|list|respec|bypass> ...").color(Color.YELLOW));
                return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * The flag argument picks the action and value is read only for cost and req; for example
     * --flag=cost --value=yes turns cost bypass on, while --flag=status ignores any value.
     */
    private CompletableFuture<Void> runBypass(CommandContext ctx) {
        String which = flagArg.get(ctx);
        String value = valueArg.get(ctx);
        if (which == null || which.isEmpty()) {
            sendBypassUsage(ctx);
            return CompletableFuture.completedFuture(null);
        }
        switch (which.toLowerCase(Locale.ROOT)) {
            case "status":
                ctx.sendMessage(Message.raw("Mastery bypass: cost=" + MasteryService.isBypassCost()
                        + ", req=" + MasteryService.isBypassRequirements()).color(Color.GRAY));
                return CompletableFuture.completedFuture(null);
            case "off":
                MasteryService.setBypassCost(false);
                MasteryService.setBypassRequirements(false);
                ctx.sendMessage(Message.raw("Mastery bypass: all flags cleared.").color(Color.GREEN));
                return CompletableFuture.completedFuture(null);
            case "cost":
            case "req":
            case "requirements": {
                Boolean parsed = parseOnOff(value);
                if (parsed == null) {
                    sendBypassUsage(ctx);
                    return CompletableFuture.completedFuture(null);
                }
                // Both req and requirements take the else branch and set the requirements flag;
                // the reply prints req for either spelling.
                boolean isCost = "cost".equals(which.toLowerCase(Locale.ROOT));
                if (isCost) MasteryService.setBypassCost(parsed);
                else MasteryService.setBypassRequirements(parsed);
                ctx.sendMessage(Message.raw("Mastery bypass " + (isCost ? "cost" : "req") + " -> "
                        + (parsed ? "on" : "off")).color(Color.GREEN));
                return CompletableFuture.completedFuture(null);
            }
            default:
                sendBypassUsage(ctx);
                return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Shared by every invalid bypass input: missing flag, unknown flag and unparseable value.
     */
    private static void sendBypassUsage(CommandContext ctx) {
        ctx.sendMessage(Message.raw("Usage: /mmomastery bypass --flag=<cost|req> --value=<on|off>"
                + "  |  /mmomastery bypass --flag=status  |  /mmomastery bypass --flag=off")
                .color(Color.YELLOW));
    }

    /** Parse on/off-ish values; {@code null} when unrecognized. */
    @Nullable
    private static Boolean parseOnOff(@Nullable String value) {
        // Input is trimmed and lowercased, so " Enabled " gives TRUE; anything unlisted such as
        // "maybe" gives null, which runBypass treats as bad input rather than as off.
        if (value == null) return null;
        String v = value.trim().toLowerCase(Locale.ROOT);
        if (v.isEmpty()) return null;
        switch (v) {
            case "on": case "true": case "1": case "yes": case "enable": case "enabled": return Boolean.TRUE;
            case "off": case "false": case "0": case "no": case "disable": case "disabled": return Boolean.FALSE;
            default: return null;
        }
    }

    /**
     * Prints a header with the track count, then one line per track with its id, target
     * description and node count; it reads the config directly and touches no player data.
     */
    private CompletableFuture<Void> runList(CommandContext ctx) {
        ctx.sendMessage(Message.raw("Mastery tracks (" + MasteryConfig.getInstance().getTracks().size() + "):")
                .color(Color.GRAY));
        for (MasteryTrack t : MasteryConfig.getInstance().getTracks()) {
            String target = t.targetString();
            ctx.sendMessage(Message.raw("  " + t.id + "  (" + target + ", " + t.nodes.size() + " nodes)"));
        }
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> runRespec(CommandContext ctx, PlayerRef senderRef) {
        String target = playerArg.get(ctx);
        // A player name is required; without it nothing is looked up.
        if (target == null || target.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmomastery respec --player=<name> [--track=<trackId>]")
                    .color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        // A missing or empty track id selects the respecAll branch below.
        String trackId = trackArg.get(ctx);

        // The first callback runs with the online target and the second when no such player is
        // found; this method returns its completed future without waiting on either.
        PlayerLookupUtil.runForOnlineTarget(target, tp -> {
            Store<EntityStore> store = tp.entityRef.getStore();
            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, tp.entityRef);
            // Without a skill component nothing is reset and the flush at the end is never
            // reached.
            if (skills == null) {
                ctx.sendMessage(Message.raw("No skill data for: " + target).color(Color.RED));
                return;
            }
            Player targetPlayer = store.getComponent(tp.entityRef, Player.getComponentType());

            if (trackId != null && !trackId.isEmpty()) {
                MasteryTrack track = MasteryConfig.getInstance().getTrack(trackId);
                // An unknown track id aborts before any change, again skipping the flush.
                if (track == null) {
                    ctx.sendMessage(Message.raw("Unknown track: " + trackId).color(Color.RED));
                    return;
                }
                MasteryService.RespecResult r = MasteryService.getInstance()
                        .respecTrack(targetPlayer, skills, track);
                // Msg.join prefixes the service's own result message with the track and player
                // name.
                ctx.sendMessage(Msg.join(Message.raw("Respec " + trackId + " for " + target + ": "), r.message));
            } else {
                MasteryService.RespecResult r = MasteryService.getInstance()
                        .respecAll(targetPlayer, skills);
                ctx.sendMessage(Msg.join(Message.raw("Respec all for " + target + ": "), r.message));
            }
            // Reached only after one of the respec calls, so the SKILLS domain is marked dirty and
            // flushed exactly when a respec was attempted.
            MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(tp.playerRef, PlayerDataDomain.SKILLS);
        }, () -> ctx.sendMessage(Message.raw("Player not found: " + target).color(Color.RED)));

        return CompletableFuture.completedFuture(null);
    }

    /** Open the Mastery page on the executing player's world thread. */
    private CompletableFuture<Void> runOpenPage(CommandContext ctx, PlayerRef senderRef) {
        // A null world means the sender's world could not be resolved, so the page cannot be
        // scheduled.
        World world = PlayerLookupUtil.resolveWorld(senderRef);
        if (world == null) {
            ctx.sendMessage(Message.raw("No world available.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        // The entity store is read on the world's thread; the reference and the Player component
        // are looked up inside the task, and if either is missing by then the task silently does
        // nothing.
        world.execute(() -> {
            var ref = senderRef.getReference();
            if (ref == null) return;
            Store<EntityStore> store = ref.getStore();
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null) return;
            player.getPageManager().openCustomPage(ref, store, new MasteryPage(senderRef));
        });
        return CompletableFuture.completedFuture(null);
    }
}
