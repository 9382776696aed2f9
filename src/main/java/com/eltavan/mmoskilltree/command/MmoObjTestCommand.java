package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Objective;
import com.hypixel.hytale.protocol.ObjectiveTask;
import com.hypixel.hytale.protocol.packets.assets.TrackOrUpdateObjective;
import com.hypixel.hytale.protocol.packets.assets.UntrackObjective;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Spike test for the native Hytale objective/quest HUD ({@link TrackOrUpdateObjective}).
 *
 * <p>Sends the protocol packets directly with raw uuids and raw messages; no objective asset is
 * registered.
 *
 * <p>The questions this spike answers:
 * <ul>
 *   <li><b>Q1</b> does {@code start} make a row appear with NO asset registered?</li>
 *   <li><b>Q2</b> does {@code tick} (re-send the SAME uuid) update the row's progress in place
 *       (no duplicate)?</li>
 *   <li><b>Q4</b> does {@code stop} remove the row(s)?</li>
 *   <li><b>Q5</b> how many objectives can track at once, and in what order?</li>
 * </ul>
 *
 * <pre>
 * /mmoobjtest start      track ONE objective ("Spike Test" 0/5) under a fresh uuid
 * /mmoobjtest tick       re-send the SAME uuid at +1 (capped at 5/5)
 * /mmoobjtest multi      track 3 extra objectives at once
 * /mmoobjtest stop       untrack the main objective + the extras
 *
 * Relog after start (without stop) to check whether the row persists.
 * </pre>
 */
public class MmoObjTestCommand extends AbstractPlayerCommand {

    /**
     * Goal of the main objective. Start shows 0/5, and tick stops at 5/5 because it is clamped
     * against this, so the row never shows more than the goal.
     */
    private static final int NEEDED = 5;

    private final OptionalArg<String> action = withOptionalArg("action",
            "start | tick | stop | multi | help", ArgTypes.STRING);

    /** Per-player state: a fresh main objective uuid per {@code start}, its progress, and the
     *  uuids tracked by {@code multi}. */
    private static final class State {
        /**
         * A new State always gets a fresh random uuid. A second start replaces the map entry, so
         * the earlier uuid is no longer held and stop cannot untrack that row.
         */
        UUID objId = UUID.randomUUID();
        int current = 0;
        /**
         * Collects every uuid sent by multi. Repeated multi calls keep adding three each time, and
         * stop untracks all of them together with the main uuid.
         */
        final List<UUID> extra = new ArrayList<>();
    }

    /**
     * Keyed by player uuid. State lives only in memory on this command instance and is dropped by
     * stop.
     */
    private final ConcurrentHashMap<UUID, State> byPlayer = new ConcurrentHashMap<>();

    public MmoObjTestCommand() {
        super("mmoobjtest", "Spike test for the native objective HUD (admin).");
        addAliases("objtest");
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        // Needs a resolved Player because the admin check takes a Player, not a PlayerRef.
        Player player = PermissionUtil.resolvePlayer(playerRef);
        if (player == null) {
            ctx.sendMessage(Message.raw("Only players can use this command."));
            return;
        }
        if (!PermissionUtil.hasAdminPermission(player)) {
            ctx.sendMessage(Message.raw("No permission.").color(Color.RED));
            return;
        }
        // A missing or blank action falls through to help. Any unknown word lands in the default
        // branch as well.
        String sub = action.get(ctx) == null || action.get(ctx).isBlank()
                ? "help" : action.get(ctx).toLowerCase(Locale.ROOT);
        UUID pid = playerRef.getUuid();

        switch (sub) {
            case "start" -> {
                // A fresh uuid each time, so a second start shows whether it stacks as a new row.
                State s = new State();
                byPlayer.put(pid, s);
                track(playerRef, s.objId, "Spike Test", "re-send same uuid to update", s.current, NEEDED);
                ctx.sendMessage(Message.raw("[objtest] tracked objective " + shortId(s.objId)
                        + " (" + s.current + "/" + NEEDED
                        + "). Q1: is it on your HUD with NO asset registered?"));
            }
            case "tick" -> {
                State s = byPlayer.get(pid);
                if (s == null) {
                    ctx.sendMessage(Message.raw("[objtest] nothing tracked; run /mmoobjtest start first.").color(Color.RED));
                    return;
                }
                // Clamps at NEEDED, so ticking at 5/5 sends 5/5 again and does not go past the
                // goal.
                s.current = Math.min(s.current + 1, NEEDED);
                // SAME uuid, so this either updates the one row or (Q2) appends a duplicate.
                track(playerRef, s.objId, "Spike Test", "re-send same uuid to update", s.current, NEEDED);
                ctx.sendMessage(Message.raw("[objtest] re-sent SAME uuid " + shortId(s.objId)
                        + " at " + s.current + "/" + NEEDED + ". Q2: did the counter update in place (not a 2nd row)?"
                        + (s.current >= NEEDED ? " [at max; row still tracked, use stop]" : "")));
            }
            case "multi" -> {
                // multi works without start and creates State on demand. In that case the main
                // objId was never sent, yet stop still counts it and untracks it.
                State s = byPlayer.computeIfAbsent(pid, k -> new State());
                for (int i = 1; i <= 3; i++) {
                    UUID u = UUID.randomUUID();
                    s.extra.add(u);
                    // Each extra row shows progress i of 3, so the three rows show 1/3, 2/3 and
                    // 3/3, and their order on the HUD can be told apart.
                    track(playerRef, u, "Multi #" + i, null, i, 3);
                }
                ctx.sendMessage(Message.raw("[objtest] tracked 3 extra objectives. Q5: how many show at once + in what order?"));
            }
            case "stop" -> {
                // The entry is removed before the packets are sent, so a second stop reports
                // nothing tracked.
                State s = byPlayer.remove(pid);
                if (s == null) {
                    ctx.sendMessage(Message.raw("[objtest] nothing tracked.").color(Color.RED));
                    return;
                }
                untrack(playerRef, s.objId);
                for (UUID u : s.extra) untrack(playerRef, u);
                // The count is always 1 for the main uuid plus the extras. After a start followed
                // by one multi this reports 4.
                ctx.sendMessage(Message.raw("[objtest] untracked " + (1 + s.extra.size())
                        + " objective(s). Q4: did the row(s) disappear?"));
            }
            default -> ctx.sendMessage(Message.raw("[objtest] /mmoobjtest start|tick|stop|multi"
                    + " - start: track w/ no asset (Q1); tick: re-send same uuid +1 (Q2 update-in-place);"
                    + " multi: 3 at once (Q5 caps/order); stop: untrack (Q4)."
                    + " Relog after start (no stop) to check it does NOT persist."));
        }
    }

    /**
     * Track/update an objective: one task titled "Test Progress" carrying {@code current} of
     * {@code needed}, plus the title and optional description. Re-sending a
     * {@link TrackOrUpdateObjective} with the same uuid is the update path (Q2).
     */
    private static void track(@Nonnull PlayerRef playerRef, @Nonnull UUID id, @Nonnull String title,
                              String desc, int current, int needed) {
        // Every objective carries exactly one task, and its label is the same in all of them.
        ObjectiveTask task = new ObjectiveTask(
                Message.raw("Test Progress").getFormattedMessage(), current, needed);
        Objective objective = new Objective(id, Message.raw(title).getFormattedMessage(),
                desc != null ? Message.raw(desc).getFormattedMessage() : null, null,
                new ObjectiveTask[]{task});
        // writeNoCache sends the packet straight to this player's connection. Sending it again
        // with the same uuid is the update being tested.
        playerRef.getPacketHandler().writeNoCache(new TrackOrUpdateObjective(objective));
    }

    private static void untrack(@Nonnull PlayerRef playerRef, @Nonnull UUID id) {
        playerRef.getPacketHandler().writeNoCache(new UntrackObjective(id));
    }

    /**
     * Returns the first 8 characters of the canonical uuid text, which is the first hyphen-free
     * group. It is used only in chat replies.
     */
    private static String shortId(@Nonnull UUID id) {
        return id.toString().substring(0, 8);
    }
}
