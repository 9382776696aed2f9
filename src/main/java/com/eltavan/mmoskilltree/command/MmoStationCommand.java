/*
 * Admin command that grants, revokes or lists a player's flair ids. It routes on two required
 * positional arguments: a group that must be "flair", then an action. Grant and revoke share
 * runWrite, which checks the target and a normalized flair id and may warn about ids the stations
 * integration does not know. runWrite then calls FlairUnlocks on the online player and turns the
 * outcome into a reply through answerFor. List reads the unlocked ids through the same player
 * lookup. Every path returns an already-completed future, and replies about the target come from
 * the lookup callbacks.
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
import com.eltavan.common.objectives.flair.FlairUnlocks;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.integration.stations.RpgStationsBridge;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Station admin commands: {@code /mmostation flair ...} grants, revokes or lists a player's
 * unlocked flair ids through the {@link FlairUnlocks} gate.
 *
 * <pre>
 * /mmostation flair grant  --player=&lt;name&gt; --flairId=&lt;id&gt;   unlock a flair
 * /mmostation flair revoke --player=&lt;name&gt; --flairId=&lt;id&gt;   take a flair back
 * /mmostation flair list   --player=&lt;name&gt;                       show a player's unlocked flair ids
 * </pre>
 *
 * All are admin-gated for players ({@link PermissionUtil#hasAdminPermission}).
 */
public class MmoStationCommand extends AbstractAsyncCommand {

    private final RequiredArg<String> groupArg;
    private final RequiredArg<String> actionArg;
    /**
     * Optional when parsed, but every action needs it; each action checks it and answers with its
     * own usage message.
     */
    private final OptionalArg<String> playerArg;
    /**
     * Needed only for grant and revoke; the list action never reads it.
     */
    private final OptionalArg<String> flairIdArg;

    public MmoStationCommand() {
        super("mmostation", "Station admin. /mmostation flair <grant|revoke|list> --player=<name> [--flairId=<id>]");
        // Routes on a required group ({@code flair}) followed by a required action.
        this.groupArg = withRequiredArg("group", "flair", ArgTypes.STRING);
        this.actionArg = withRequiredArg("action", "grant|revoke|list", ArgTypes.STRING);
        this.playerArg = withOptionalArg("player", "Target player username", ArgTypes.STRING);
        this.flairIdArg = withOptionalArg("flairId", "Flair id (required for grant/revoke)", ArgTypes.STRING);
    }

    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;
        // Console senders skip this admin check entirely.
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Msg.tr("ui.station.flair_no_permission").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String group = groupArg.get(ctx);
        String action = actionArg.get(ctx);
        // A null action becomes empty, so the switch below reaches its usage branch instead of
        // failing.
        if (action == null) action = "";
        // The group match ignores case and surrounding spaces, so " FLAIR " is accepted.
        if (group == null || !"flair".equalsIgnoreCase(group.trim())) {
            ctx.sendMessage(Msg.tr("ui.station.usage").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        // The action is trimmed and lower-cased, so "Grant" and " grant" both route to
        // runWrite(ctx, true).
        return switch (action.trim().toLowerCase(Locale.ROOT)) {
            case "grant" -> runWrite(ctx, true);
            case "revoke" -> runWrite(ctx, false);
            case "list" -> runList(ctx);
            default -> {
                ctx.sendMessage(Msg.tr("ui.station.flair_usage").color(Color.YELLOW));
                yield CompletableFuture.completedFuture(null);
            }
        };
    }

    // --- Flair -------------------------------------------------------------

    /** Shared grant/revoke: dispatch to {@link FlairUnlocks} for the online target and reply
     *  with the resulting outcome. */
    private CompletableFuture<Void> runWrite(CommandContext ctx, boolean unlock) {
        String target = playerArg.get(ctx);
        String flairId = normalizeFlairId(flairIdArg.get(ctx));

        // flairId is already null here when the raw value was missing or blank, so this one check
        // covers both cases.
        if (target == null || target.isBlank() || flairId == null) {
            ctx.sendMessage(Msg.tr(unlock ? "ui.station.flair_usage_grant"
                    : "ui.station.flair_usage_revoke").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        // Warn when granting an id the station doesn't know, but still go on with the grant.
        if (unlock && RpgStationsBridge.isPresent() && !RpgStationsBridge.knownFlairIds().contains(flairId)) {
            // The warning is only sent when the stations bridge is present; without it, no id is
            // flagged and the grant goes ahead silently.
            ctx.sendMessage(Msg.tr("ui.station.flair_unknown_id", flairId).color(Color.YELLOW));
        }

        // The lookup only dispatches here; either the outcome reply or the not-found message
        // arrives through one of the two lambdas.
        PlayerLookupUtil.runForOnlineTarget(target, tp -> {
            Store<EntityStore> store = tp.entityRef.getStore();
            // The lower-cased id is what gets unlocked or revoked, so a grant of "Gold" and a
            // revoke of "gold" refer to the same flair.
            FlairUnlocks.Outcome outcome = unlock
                    ? FlairUnlocks.unlock(store, tp.entityRef, tp.playerRef, flairId)
                    : FlairUnlocks.revoke(store, tp.entityRef, tp.playerRef, flairId);
            ctx.sendMessage(answerFor(outcome, flairId, target));
        }, () -> ctx.sendMessage(Msg.tr("ui.station.flair_player_not_found", target).color(Color.RED)));
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> runList(CommandContext ctx) {
        String target = playerArg.get(ctx);
        if (target == null || target.isBlank()) {
            ctx.sendMessage(Msg.tr("ui.station.flair_usage_list").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }
        PlayerLookupUtil.runForOnlineTarget(target, tp -> {
            // The ids are joined in the order FlairUnlocks.unlocked returns them; this method does
            // not reorder them.
            List<String> sorted = FlairUnlocks.unlocked(tp.entityRef.getStore(), tp.entityRef);
            // An empty result gets its own message instead of a count of zero.
            if (sorted.isEmpty()) {
                ctx.sendMessage(Msg.tr("ui.station.flair_list_empty", target).color(Color.GRAY));
                return;
            }
            ctx.sendMessage(Msg.tr("ui.station.flair_list", target, sorted.size(),
                    String.join(", ", sorted)).color(Color.WHITE));
        }, () -> ctx.sendMessage(Msg.tr("ui.station.flair_player_not_found", target).color(Color.RED)));
        return CompletableFuture.completedFuture(null);
    }

    /** Map a {@link FlairUnlocks} outcome to a reply. Exhaustive switch over the enum: adding an
     *  outcome is a compile error here. */
    @Nonnull
    private static Message answerFor(@Nonnull FlairUnlocks.Outcome outcome, @Nonnull String flairId,
                                     @Nonnull String target) {
        // The REFUSED reply carries only the flair id and the NO_RECORD reply only the target
        // name; every other reply carries both.
        return switch (outcome) {
            case UNLOCKED -> Msg.tr("ui.station.flair_granted", flairId, target).color(Color.GREEN);
            case ALREADY_UNLOCKED -> Msg.tr("ui.station.flair_already_unlocked", flairId, target)
                    .color(Color.YELLOW);
            case REVOKED -> Msg.tr("ui.station.flair_revoked", flairId, target).color(Color.GREEN);
            case NOT_UNLOCKED -> Msg.tr("ui.station.flair_not_unlocked", flairId, target).color(Color.YELLOW);
            case REFUSED -> Msg.tr("ui.station.flair_refused", flairId).color(Color.RED);
            case NO_RECORD -> Msg.tr("ui.station.flair_no_station_data", target).color(Color.RED);
        };
    }

    /**
     * Trims, turns blank into null and lower-cases the rest. For example, "  Gold_Crown " becomes
     * "gold_crown", and "   " becomes null, which callers treat as a missing id.
     */
    @Nullable
    private static String normalizeFlairId(@Nullable String raw) {
        if (raw == null) return null;
        String t = raw.trim();
        return t.isEmpty() ? null : t.toLowerCase(Locale.ROOT);
    }
}
