/*
 * Implements an admin chat command that reads and changes NPC placements through the shared
 * placement services. executeAsync checks permission, lowercases the action, resolves the sender's
 * world and hands off to one handler per action, and each handler reads its own optional arguments
 * from the same context. Work that touches a world's entity store is queued with world.execute and
 * reports from there: scanning markers, listing placements, sweeping and reading the player's
 * transform. Config, override, registry and sightings reads run on the calling thread. Enable,
 * disable and reconcile share one pattern: clear the reconciler's debounce, then sweep a world so
 * the result can be reported at once.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.npc.NpcDestinations;
import com.eltavan.common.npc.NpcIdentities;
import com.eltavan.common.npc.placement.anchor.PlacementMarkerSystem;
import com.eltavan.common.npc.placement.anchor.StructureMarkerSightings;
import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.npc.placement.asset.NpcPlacementAuthoring;
import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;
import com.eltavan.common.npc.placement.asset.NpcPlacementOverrides;
import com.eltavan.common.npc.placement.registry.AnchorResolverRegistry;
import com.eltavan.common.npc.placement.registry.PlacementFactorRegistry;
import com.eltavan.common.npc.placement.registry.PlacementGate;
import com.eltavan.common.npc.placement.registry.PlacementGates;
import com.eltavan.common.npc.placement.runtime.NpcPlacementLedger;
import com.eltavan.common.npc.placement.runtime.NpcPlacementPositionCache;
import com.eltavan.common.npc.placement.runtime.NpcPlacementReconciler;
import com.eltavan.common.npc.placement.runtime.NpcPlacementService;
import com.eltavan.common.registry.RegistryLedger;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.Destinations;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * {@code /mmonpc} - inspect the NPC placements in the world the sender is
 * standing in, and gate them on and off.
 *
 * <p>{@code /mmonpc list} shows the loaded placements and whether each
 * one is standing. {@code enable} and {@code disable} write an override, fire a
 * sweep so this world takes the effect at once, and say so plainly, because the
 * override is server-wide and other worlds only reconcile as they are next entered.
 */
public class MmoNpcCommand extends AbstractAsyncCommand {

    /**
     * This required first word selects the handler. executeAsync trims and lowercases it, so "
     * List" is handled as "list".
     */
    private final RequiredArg<String> actionArg =
            withRequiredArg("action", "list | place | enable | disable | reconcile", ArgTypes.STRING);

    /** {@code list} noun, the placement id / {@code *} the toggles take, or the world reconcile takes. */
    private final OptionalArg<String> arg1 = withOptionalArg("arg1",
            "list: placements|structures|markers|channels ; enable/disable: <placementId>|* ; reconcile: <world>", ArgTypes.STRING);

    /** {@code place}: the role the placed NPC stands as. */
    private final OptionalArg<String> roleArg = withOptionalArg("role",
            "place: the NPC role to stand here", ArgTypes.STRING);

    /** {@code place}: the placement id to write. Defaults to the role. */
    private final OptionalArg<String> idArg = withOptionalArg("id",
            "place: the placement id to write (defaults to the role)", ArgTypes.STRING);

    /** {@code place}: the conversation pressing F opens. */
    private final OptionalArg<String> dialogueArg = withOptionalArg("dialogue",
            "place: the conversation pressing F opens", ArgTypes.STRING);

    /** {@code place}: the world the placement applies to. Defaults to the one you are in. */
    private final OptionalArg<String> worldArg = withOptionalArg("world",
            "place: the world the placement applies to (defaults to the one you are in)", ArgTypes.STRING);

    /**
     * Registers under the single name "mmonpc". Every action shares this one command and is chosen
     * by actionArg rather than by subcommands.
     */
    public MmoNpcCommand() {
        super("mmonpc", "Inspect and gate the NPC placements in a world (admin)");
    }

    @Override
    @Nonnull
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // The console or any other non-player sender leaves senderRef null. That null is what
        // resolveWorld receives, and it makes handlePlace refuse.
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;

        // Only player senders face the admin check; a non-player sender reaches the dispatch
        // without it.
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
            return done();
        }

        // A missing or empty action shows usage and returns before any world lookup.
        String action = lower(actionArg.get(ctx));
        if (action == null || action.isEmpty()) {
            usage(ctx);
            return done();
        }

        // The world is resolved once and passed to every handler, so each action runs in this
        // world unless reconcile names another. If no world is found, nothing runs.
        World world = PlayerLookupUtil.resolveWorld(senderRef);
        if (world == null) {
            ctx.sendMessage(Message.raw("No world available.").color(Color.RED));
            return done();
        }

        // An unknown action falls through to usage. Each handler sends its own messages, so the
        // switch needs no result.
        switch (action) {
            case "list" -> handleListDispatch(ctx, world);
            case "enable" -> handleToggle(ctx, world, true);
            case "disable" -> handleToggle(ctx, world, false);
            case "place" -> handlePlace(ctx, world, senderRef);
            case "reconcile" -> handleReconcile(ctx, world);
            default -> usage(ctx);
        }
        // Completes at once. Anything a handler queued with world.execute still runs afterwards
        // and sends its messages to ctx from the world thread.
        return done();
    }

    /**
     * Dispatch the {@code list} noun: {@code placements} (default), {@code structures}
     * (the markers seen arriving), {@code markers} (the live spawn-marker entities), or
     * {@code channels} (what is plugged in to place against and from).
     */
    private void handleListDispatch(@Nonnull CommandContext ctx, @Nonnull World world) {
        // The noun is lowercased, so "Markers" matches; a missing or empty noun means placements.
        String noun = lower(arg1.get(ctx));
        if (noun == null || noun.isEmpty() || noun.equals("placements")) {
            handleList(ctx, world);
        } else if (noun.equals("structures")) {
            handleStructures(ctx, world);
        } else if (noun.equals("markers")) {
            handleMarkers(ctx, world);
        } else if (noun.equals("channels")) {
            handleChannels(ctx);
        } else {
            ctx.sendMessage(Message.raw("Usage: /mmonpc list [--arg1=placements|structures|markers|channels]")
                    .color(Color.YELLOW));
        }
    }

    /**
     * {@code list markers} - the spawn-marker entities resident right now in this
     * world. A marker only exists while its chunk is loaded.
     */
    private void handleMarkers(@Nonnull CommandContext ctx, @Nonnull World world) {
        // The scan reads the world's entity store, so it runs on the world thread and replies from
        // there.
        world.execute(() -> {
            List<String> lines = PlacementMarkerSystem.scanLive(world, world.getEntityStore().getStore());

            String worldName = NpcPlacementService.worldName(world);
            // An empty scan may only mean the relevant chunks are unloaded, not that no markers
            // exist, which is why the reply suggests standing nearby.
            if (lines.isEmpty()) {
                ctx.sendMessage(Message.raw("No spawn-marker entities are resident in '" + worldName + "'. A marker"
                        + " only exists while its chunk is loaded - stand near the structure and re-run.")
                        .color(Color.YELLOW));
                return;
            }

            ctx.sendMessage(Message.raw("Live spawn-marker entities in '" + worldName + "':").color(Color.CYAN));
            for (String line : lines) {
                ctx.sendMessage(Message.raw("  " + line).color(Color.GRAY));
            }
        });
    }

    private void handleList(@Nonnull CommandContext ctx, @Nonnull World world) {
        // Read before queuing the world task, so an empty config is reported without touching the
        // world thread; the map is then iterated inside the task.
        Map<String, NpcPlacementAsset> placements = NpcPlacementConfig.getInstance().all();
        if (placements.isEmpty()) {
            ctx.sendMessage(Message.raw("No NPC placements are loaded. Author one at "
                    + "Server/EltavanCommon/NpcPlacements/<id>.json, or install a pack that ships some.")
                    .color(Color.YELLOW));
            return;
        }
        String worldName = NpcPlacementService.worldName(world);
        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            NpcPlacementLedger ledger = NpcPlacementLedger.getInstance();

            ctx.sendMessage(Message.raw("NPC placements for '" + worldName + "':").color(Color.CYAN));
            // Counts only placements that pass the world filter, so the closing note can tell
            // "none target this world" apart from "none loaded".
            int shown = 0;
            for (NpcPlacementAsset placement : placements.values()) {
                // Null entries and entries without an id are skipped silently and not counted.
                if (placement == null || placement.getId() == null) {
                    continue;
                }
                String id = placement.getId();
                if (!NpcPlacementReconciler.matchesWorld(placement, world)) {
                    continue;
                }
                shown++;
                // The gate verdict is decided fresh for each placement against this world and
                // store, independent of what the ledger holds.
                PlacementGate.GateVerdict verdict =
                        PlacementGates.decide(new PlacementGate.GateContext(placement, world, store));

                // The ledger's rows for the whole world are filtered by placement id, ignoring
                // case. With two matching rows the state reads "standing x2".
                List<NpcPlacementLedger.Row> rows = ledger.rowsInWorld(worldName).stream()
                        .filter(r -> r.placementId().equalsIgnoreCase(id))
                        .toList();

                String state;
                Color color;
                // A denied verdict wins even when rows still exist. Otherwise no rows means
                // pending, and any rows mean standing with the row count.
                if (verdict.isDenied()) {
                    state = "denied (" + verdict.reasonKey() + ")";
                    color = Color.ORANGE;
                } else if (rows.isEmpty()) {
                    state = "pending";
                    color = Color.GRAY;
                } else {
                    state = "standing x" + rows.size();
                    color = Color.GREEN;
                }

                String npcId = NpcIdentities.npcIdOfPlacement(id);
                // A placement without an interact block yields a null destination, which is passed
                // to typeIdOf as is.
                Destination opens = placement.getInteract() == null
                        ? null : placement.getInteract().destination();
                String openType = Destinations.typeIdOf(opens);

                StringBuilder line = new StringBuilder("  " + id + " - " + state);
                line.append(" [role=").append(NpcPlacementService.roleFor(placement)).append(']');
                // A dialogue destination with a named conversation prints that id. Any other
                // destination prints its type id instead, and the line carries neither when
                // typeIdOf returns null.
                if (opens instanceof NpcDestinations.Dialogue conversation && conversation.getDialogue() != null) {
                    line.append(" dialogue=").append(conversation.getDialogue());
                } else if (openType != null) {
                    line.append(" opens=").append(openType);
                }
                if (npcId != null) {
                    line.append(" npc=").append(npcId);
                }
                ctx.sendMessage(Message.raw(line.toString()).color(color));

                for (NpcPlacementLedger.Row row : rows) {
                    // The position is looked up per ledger row by world, placement id and the
                    // row's anchor key; a null entry means the cache has no coordinates for that
                    // row.
                    NpcPlacementPositionCache.Entry pos =
                            NpcPlacementPositionCache.get(worldName, id, row.anchorKey());
                    // Locale.ROOT keeps a dot as the decimal separator. A cached (10.25, 64,
                    // -3.333) prints as "(10.3, 64.0, -3.3)".
                    String where = pos == null
                            ? "position unknown (not loaded yet)"
                            : String.format(Locale.ROOT, "(%.1f, %.1f, %.1f)", pos.x(), pos.y(), pos.z());
                    ctx.sendMessage(Message.raw("      " + row.anchorKey() + " " + where + " uuid=" + row.uuid())
                            .color(Color.GRAY));
                }
            }
            if (shown == 0) {
                ctx.sendMessage(Message.raw("  None of the " + placements.size()
                        + " loaded placement(s) target this world.").color(Color.GRAY));
            }
        });
    }

    private void handleToggle(@Nonnull CommandContext ctx, @Nonnull World world, boolean enabled) {
        // The key is lowercased before the existence check and before the override is written, so
        // "Guard" and "guard" write the same key.
        String key = lower(arg1.get(ctx));
        if (key == null || key.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmonpc " + (enabled ? "enable" : "disable")
                    + " --arg1=<placementId>|*").color(Color.YELLOW));
            return;
        }
        // A bare "*" or any key ending in "*", such as "camp*", skips the existence check;
        // setEnabled receives the key unchanged.
        boolean wildcard = "*".equals(key) || key.endsWith("*");
        if (!wildcard && !NpcPlacementConfig.getInstance().has(key)) {
            ctx.sendMessage(Message.raw("Unknown placement '" + key + "'. See /mmonpc list.").color(Color.YELLOW));
            return;
        }
        // The override is written before any sweep. If the write fails, no sweep runs and the
        // reply names the override file.
        if (!NpcPlacementOverrides.getInstance().setEnabled(key, enabled)) {
            ctx.sendMessage(Message.raw("Could not write the override file "
                    + "(mods/ziggfreedcommon/npc-placements.json). Check the server log.").color(Color.RED));
            return;
        }

        // Clear the debounce and re-sweep now, so the world this sender is in reflects
        // the change immediately.
        NpcPlacementReconciler.clearDebounce();
        // The sweep reads and changes entities, so it runs on the world thread. The placed and
        // despawned counts come from its summary and cover this world only.
        world.execute(() -> {
            NpcPlacementReconciler.SweepSummary summary =
                    NpcPlacementReconciler.sweep(world, world.getEntityStore().getStore());
            ctx.sendMessage(Message.raw((enabled ? "Enabled '" : "Disabled '") + key + "'. "
                    + "In '" + NpcPlacementService.worldName(world) + "': placed " + summary.placed()
                    + ", despawned " + summary.despawned() + ".").color(Color.GREEN));
            // Only this world is swept here; the others catch up later.
            if (!enabled) {
                ctx.sendMessage(Message.raw("Other worlds reconcile as they are next entered.").color(Color.GRAY));
            }
        });
    }

    private void handleReconcile(@Nonnull CommandContext ctx, @Nonnull World world) {
        // The name is kept raw rather than lowercased and is trimmed before lookup. A name equal
        // to this world's, ignoring case, reuses the current world without a lookup.
        String requested = arg1.get(ctx);
        World target = world;
        if (requested != null && !requested.isBlank()
                && !requested.trim().equalsIgnoreCase(NpcPlacementService.worldName(world))) {
            // A name that finds no world, or finds one that is no longer alive, ends the action
            // before any debounce is cleared.
            World named = Universe.get().getWorld(requested.trim());
            if (named == null || !named.isAlive()) {
                ctx.sendMessage(Message.raw("No loaded world named '" + requested.trim() + "'.").color(Color.YELLOW));
                return;
            }
            target = named;
        }
        // Copied into a final local because the lambda below cannot capture target, which is
        // reassigned above.
        final World targetWorld = target;
        // Enable and disable clear the debounce with no argument. This clears it for the target
        // world only, then sweeps that world.
        NpcPlacementReconciler.clearDebounce(targetWorld);
        targetWorld.execute(() -> {
            NpcPlacementReconciler.SweepSummary summary =
                    NpcPlacementReconciler.sweep(targetWorld, targetWorld.getEntityStore().getStore());
            // The summary's rebound count is reported as "adopted". The scanned count appears only
            // in this reply, not in the toggle reply.
            ctx.sendMessage(Message.raw("Reconciled '" + NpcPlacementService.worldName(targetWorld) + "': scanned "
                    + summary.scanned() + ", placed " + summary.placed() + ", despawned " + summary.despawned()
                    + ", adopted " + summary.rebound() + ".").color(Color.GREEN));
        });
    }

    /**
     * {@code /mmonpc list structures} - the marker ids the world has actually shown
     * us, recorded as chunks loaded, so the ids worth anchoring to are listed here.
     */
    private void handleStructures(@Nonnull CommandContext ctx, @Nonnull World world) {
        // Sightings are read on the calling thread without world.execute; an empty list means
        // nothing was recorded under this world name.
        String worldName = NpcPlacementService.worldName(world);
        List<StructureMarkerSightings.Sighting> sightings =
                StructureMarkerSightings.getInstance()
                        .listForWorld(worldName);
        if (sightings.isEmpty()) {
            ctx.sendMessage(Message.raw("No structure markers seen yet in '" + worldName + "'. Walk near a"
                    + " generated village, camp or dungeon first - a marker is only knowable once its chunk loads.")
                    .color(Color.YELLOW));
            return;
        }
        ctx.sendMessage(Message.raw("Recent structure markers in '" + worldName + "':").color(Color.CYAN));
        for (StructureMarkerSightings.Sighting s : sightings) {
            // Each sighting prints its marker id, block coordinates, block instance id, roles and
            // how many times it was seen.
            ctx.sendMessage(Message.raw("  " + s.markerId() + " @ (" + s.x() + "," + s.y() + "," + s.z() + ")"
                    + " block=" + s.instanceId() + " roles=" + s.roles() + " seen x" + s.count())
                    .color(Color.GRAY));
        }
        ctx.sendMessage(Message.raw("Drop a marker id, a keyContains substring, or a role into a placement's"
                + " Anchor.Structure block to anchor an NPC here.").color(Color.GRAY));
    }

    /**
     * {@code list channels} - the placement factors and anchor resolvers that are
     * registered, with their owners and failure counts.
     */
    private void handleChannels(@Nonnull CommandContext ctx) {
        // Uses translation keys instead of raw English text, and lists placement factors before
        // anchor resolvers.
        ctx.sendMessage(Msg.tr("ui.npc.channels.header").color(Color.CYAN));
        sendChannelSection(ctx, Msg.tr("ui.npc.channels.section.factors"), PlacementFactorRegistry.info());
        sendChannelSection(ctx, Msg.tr("ui.npc.channels.section.anchors"), AnchorResolverRegistry.info());
    }

    private void sendChannelSection(@Nonnull CommandContext ctx, @Nonnull Message sectionHeader,
                                    @Nonnull Map<String, RegistryLedger.RegistrationInfo> entries) {
        ctx.sendMessage(sectionHeader.color(Color.YELLOW));
        if (entries.isEmpty()) {
            ctx.sendMessage(Msg.tr("ui.npc.channels.empty").color(Color.GRAY));
            return;
        }
        // Ids are sorted so the listing keeps a stable order whatever the map's iteration order. A
        // null info for an id is skipped.
        for (String id : entries.keySet().stream().sorted().toList()) {
            RegistryLedger.RegistrationInfo info = entries.get(id);
            if (info == null) {
                continue;
            }
            // Each row shows the owner and failure count; the most recent failure
            // follows when there is one.
            ctx.sendMessage(Msg.tr("ui.npc.channels.row", id, info.owner(), info.failures())
                    .color(Color.GREEN));
            String lastFailure = info.lastFailure();
            // The last-failure line appears only when the failure count is positive and the text
            // is non-blank, so a count of zero hides any leftover text.
            if (info.failures() > 0L && lastFailure != null && !lastFailure.isBlank()) {
                ctx.sendMessage(Msg.tr("ui.npc.channels.row.last_failure", lastFailure).color(Color.RED));
            }
        }
    }

    /**
     * {@code place} - write a stationary placement at the player's feet.
     *
     * <p>The position is read on the world thread, and the result is reported in
     * full, including the file the placement was written to.
     */
    private void handlePlace(@Nonnull CommandContext ctx, @Nonnull World world,
                             @Nullable PlayerRef senderRef) {
        // Checked first because the position comes from the player's entity, and a console sender
        // has no entity reference to read.
        if (senderRef == null) {
            ctx.sendMessage(Message.raw("Run this in game: the placement is written where you are standing,"
                    + " and the console is nowhere.").color(Color.RED));
            return;
        }
        // trimToNull means "--role=  " counts as missing.
        String role = trimToNull(roleArg.get(ctx));
        if (role == null) {
            ctx.sendMessage(Message.raw("Name the role to stand, with --role=<role>.").color(Color.RED));
            return;
        }

        // The reference is checked on the calling thread; the transform itself is read only inside
        // the world task.
        Ref<EntityStore> ref = senderRef.getReference();
        if (ref == null || !ref.isValid()) {
            ctx.sendMessage(Message.raw("Could not read your position.").color(Color.RED));
            return;
        }

        // Optional values are captured into finals for the lambda. A blank id falls back to the
        // role below, and a blank world falls back to the current world's name.
        final String authoredId = trimToNull(idArg.get(ctx));
        final String dialogue = trimToNull(dialogueArg.get(ctx));
        final String authoredWorld = trimToNull(worldArg.get(ctx));

        world.execute(() -> {
            Store<EntityStore> store = world.getEntityStore().getStore();
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (transform == null) {
                ctx.sendMessage(Message.raw("Could not read your position, so there is nowhere to put it.")
                        .color(Color.RED));
                return;
            }
            // Each coordinate goes through round with 2 places, and the yaw goes through
            // capturedYaw from the rotation, before being handed to place.
            Vector3d position = transform.getPosition();
            // An authored world name is used as given, so a placement can be written for a world
            // other than the one the player stands in, while the position still comes from here.
            String worldName = authoredWorld != null ? authoredWorld : NpcPlacementService.worldName(world);

            NpcPlacementAuthoring.Result result = NpcPlacementAuthoring.place(
                    world, store, role, authoredId != null ? authoredId : role, dialogue, worldName,
                    NpcPlacementAuthoring.round(position.x(), 2),
                    NpcPlacementAuthoring.round(position.y(), 2),
                    NpcPlacementAuthoring.round(position.z(), 2),
                    NpcPlacementAuthoring.capturedYaw(transform.getRotation()));

            // Each known outcome gets its own reply. PLACED reports the id, role, world, and the
            // coordinates and yaw taken from the result rather than from the raw position.
            switch (result.outcome()) {
                case ID_TAKEN -> ctx.sendMessage(Message.raw("'" + result.id() + "' already names a placement."
                        + " Choose another with --id=<id>, or edit the existing one.").color(Color.RED));
                case ROLE_NOT_SPAWNABLE -> ctx.sendMessage(Message.raw("'" + result.role() + "' is not a role"
                        + " this server can stand up. It may be misspelled, or an abstract template other"
                        + " roles are built on.").color(Color.RED));
                case WRITE_FAILED -> ctx.sendMessage(Message.raw("Could not write to "
                        + NpcPlacementOverrides.getInstance().getFile() + ". The file was left as it was.")
                        .color(Color.RED));
                case PLACED -> {
                    ctx.sendMessage(Message.raw("Placed '" + result.id() + "' (" + result.role() + ")"
                            + " in '" + result.worldName() + "'.").color(Color.GREEN));
                    ctx.sendMessage(Message.raw(String.format(Locale.ROOT,
                            "  standing at (%.2f, %.2f, %.2f) facing %.1f",
                            result.x(), result.y(), result.z(), result.yaw())).color(Color.GRAY));
                    ctx.sendMessage(Message.raw("  written to " + NpcPlacementOverrides.getInstance().getFile()
                            + ", where you can edit or remove it.").color(Color.GRAY));
                }
                // Any other outcome sends no message.
                default -> {
                }
            }
        });
    }

    @Nullable
    private static String trimToNull(@Nullable String s) {
        // "  guard " becomes "guard", while null, "" and "   " all become null.
        if (s == null) {
            return null;
        }
        String trimmed = s.trim();
        return trimmed.isEmpty() ? null : trimmed;
    }

    private void usage(@Nonnull CommandContext ctx) {
        // Sent for a missing or unknown action. Each handler sends its own narrower usage line
        // when its own argument is missing.
        ctx.sendMessage(Message.raw("Usage: /mmonpc list [--arg1=placements|structures|channels]"
                + " | place --role=<role> [--id=<id>] [--dialogue=<id>] [--world=<name>]"
                + " | enable --arg1=<id|*>"
                + " | disable --arg1=<id|*>"
                + " | reconcile [--arg1=<world>]").color(Color.YELLOW));
    }

    private static CompletableFuture<Void> done() {
        // Shared by every return path of executeAsync; the command never waits on the world tasks
        // it queues.
        return CompletableFuture.completedFuture(null);
    }

    @Nullable
    private static String lower(@Nullable String s) {
        // Unlike trimToNull, this turns a blank input into "" rather than null, so callers check
        // both null and isEmpty.
        return s == null ? null : s.trim().toLowerCase(Locale.ROOT);
    }
}
