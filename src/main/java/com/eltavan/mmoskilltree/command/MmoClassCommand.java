/*
 * Handles the mmoclass command (alias "class"). It reads a required subcommand word and optional
 * id, player and advancement arguments, checks that the class system is available and that the
 * sender is allowed, then dispatches to one handler per subcommand. Handlers that touch player
 * data queue their work on a world thread with World.execute, or reach admin targets through
 * PlayerLookupUtil.runForOnlineTarget with a found callback and a not-found callback. Skill
 * changes are persisted by marking the SKILLS data domain dirty. Every handler returns an
 * already-completed future, so results reach the sender later through ctx.sendMessage.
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
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.classes.ClassAdvancement;
import com.eltavan.mmoskilltree.classes.ClassDefinition;
import com.eltavan.mmoskilltree.classes.ClassService;
import com.eltavan.mmoskilltree.config.ClassesConfig;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.classes.MmoClassPage;
import com.eltavan.mmoskilltree.pages.render.ClassTextUtil;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * /mmoclass command. Subcommands:
 * - /mmoclass open → Open the Class page (player)
 * - /mmoclass list → List available classes
 * - /mmoclass info --id=warrior → Show class details
 * - /mmoclass select --id=warrior → Select a class (player)
 * - /mmoclass advancements → Show advancement progress (player)
 * - /mmoclass set --player=X --id=warrior → Admin set class
 * - /mmoclass unlock --player=X --id=warrior --advancement=basic_training → Admin
 * unlock advancement
 * - /mmoclass reset --player=X → Admin clear class
 * - /mmoclass clearorphans → Admin purge class state for players whose class
 * id no longer exists
 */
public class MmoClassCommand extends AbstractAsyncCommand {

    /**
     * The argument handles are registered once in the constructor and read per invocation with
     * get(ctx). A handle yields null when its argument was not given.
     */
    private final RequiredArg<String> subcommandArg;
    /**
     * The class id is read by info, select, set and unlock.
     */
    private final OptionalArg<String> idArg;
    /**
     * The target username is read only by the admin handlers set, unlock and reset.
     */
    private final OptionalArg<String> playerArg;
    /**
     * The advancement id is read only by the unlock handler.
     */
    private final OptionalArg<String> advancementArg;

    public MmoClassCommand() {
        super("mmoclass", "Class identity system. /mmoclass <open|list|info|select|advancements|set|unlock|reset|clearorphans> ...");
        addAliases("class");

        // Only the subcommand is required. The others are optional for the framework, so each
        // handler checks the ones it needs and prints its own usage line when they are missing.
        this.subcommandArg = withRequiredArg("subcommand",
                "open|list|info|select|advancements|set|unlock|reset|clearorphans", ArgTypes.STRING);
        this.idArg = withOptionalArg("id", "Class id (e.g. warrior)", ArgTypes.STRING);
        this.playerArg = withOptionalArg("player", "Target player username (admin commands)", ArgTypes.STRING);
        this.advancementArg = withOptionalArg("advancement", "Advancement id (admin unlock)", ArgTypes.STRING);
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // senderRef stays null for any non-player sender, such as the console. Handlers that can
        // run for both kinds of sender must null-check it.
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;

        String subcommand = subcommandArg.get(ctx);
        if (subcommand == null)
            subcommand = "";
        subcommand = subcommand.toLowerCase(Locale.ROOT);

        // Class system off: only "list" is let through.
        ClassesConfig gate = ClassesConfig.getInstance();
        // This gate runs before the switch. With the system unavailable, even a misspelled
        // subcommand such as "foo" gets the unavailable message rather than the usage line.
        if (!gate.isAvailable() && !"list".equals(subcommand)) {
            ctx.sendMessage(Message.raw("Class system unavailable: install a class pack first.").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        switch (subcommand) {
            case "open":
            // "page" is a second spelling that takes the same path as "open".
            case "page":
                if (!isPlayer) {
                    ctx.sendMessage(Message.raw("Only players can open the Class page.").color(Color.YELLOW));
                    return CompletableFuture.completedFuture(null);
                }
                return runOpenPage(ctx, senderRef);
            case "list":
                return runList(ctx, senderRef);
            case "info":
                return runInfo(ctx);
            case "select":
                if (!isPlayer) {
                    ctx.sendMessage(Message.raw("Only players can select a class.").color(Color.YELLOW));
                    return CompletableFuture.completedFuture(null);
                }
                return runSelect(ctx, senderRef);
            case "advancements":
                if (!isPlayer) {
                    ctx.sendMessage(Message.raw("Only players can view their own advancements.").color(Color.YELLOW));
                    return CompletableFuture.completedFuture(null);
                }
                return runAdvancements(ctx, senderRef);
            case "set":
                // The permission check applies only to player senders. A non-player sender, such
                // as the console, reaches the admin handler without any permission check. The same
                // pattern repeats for unlock, reset and clearorphans.
                if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
                    ctx.sendMessage(Message.raw("You need admin permission for set.").color(Color.RED));
                    return CompletableFuture.completedFuture(null);
                }
                return runAdminSet(ctx, senderRef);
            case "unlock":
                if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
                    ctx.sendMessage(Message.raw("You need admin permission for unlock.").color(Color.RED));
                    return CompletableFuture.completedFuture(null);
                }
                return runAdminUnlock(ctx, senderRef);
            case "reset":
                if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
                    ctx.sendMessage(Message.raw("You need admin permission for reset.").color(Color.RED));
                    return CompletableFuture.completedFuture(null);
                }
                return runAdminReset(ctx, senderRef);
            case "clearorphans":
                if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
                    ctx.sendMessage(Message.raw("You need admin permission for clearorphans.").color(Color.RED));
                    return CompletableFuture.completedFuture(null);
                }
                return runAdminClearOrphans(ctx, senderRef);
            default:
                ctx.sendMessage(Message.raw(
                        "Usage: /mmoclass <open|list|info|select|advancements|set|unlock|reset|clearorphans> ...")
                        .color(Color.YELLOW));
                return CompletableFuture.completedFuture(null);
        }
    }

    // ---- List ----

    private CompletableFuture<Void> runList(CommandContext ctx, PlayerRef senderRef) {
        // The class lines are sent at once and work without a player. The "Current:" line is read
        // from the sender's store on the world thread, so it arrives after the list.
        ClassesConfig classes = ClassesConfig.getInstance();
        Collection<ClassDefinition> all = classes.getClasses();
        // An empty class collection ends here, so the header never reads "Classes (0):".
        if (all.isEmpty()) {
            ctx.sendMessage(Message.raw("No classes are loaded. Install a class pack to enable the system.")
                    .color(Color.GRAY));
            return CompletableFuture.completedFuture(null);
        }

        ctx.sendMessage(Message.raw("Classes (" + all.size() + "):").color(Color.GRAY));
        for (ClassDefinition def : all) {
            ctx.sendMessage(Msg.join(Msg.raw("  " + def.getId() + "  ("), ClassTextUtil.classNameMsg(def),
                    Msg.raw(", " + def.getAdvancements().size() + " advancements)")));
        }

        // For a non-player sender, senderRef is null and only the static list is shown.
        if (senderRef != null) {
            World world = PlayerLookupUtil.resolveWorld(senderRef);
            if (world != null) {
                world.execute(() -> {
                    // The entity reference can be gone by the time the task runs, for example
                    // after a disconnect. In that case the task quietly does nothing.
                    Ref<EntityStore> ref = senderRef.getReference();
                    if (ref == null)
                        return;
                    Store<EntityStore> store = ref.getStore();
                    SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
                    if (skills != null && skills.hasClass()) {
                        ctx.sendMessage(Message.raw("Current: " + skills.getCurrentClassId()).color(Color.GREEN));
                    }
                });
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    // ---- Info ----

    private CompletableFuture<Void> runInfo(CommandContext ctx) {
        // This handler needs no player and no world access. It reads only the loaded class
        // configuration.
        String id = idArg.get(ctx);
        if (id == null || id.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmoclass info --id=<classId>").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        // An unknown id stops here with an error, before any definition field is read.
        ClassDefinition def = ClassesConfig.getInstance().getClassById(id);
        if (def == null) {
            ctx.sendMessage(Message.raw("Unknown class: " + id).color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        ctx.sendMessage(
                Msg.join(ClassTextUtil.classNameMsg(def), Msg.raw("  (" + def.getId() + ")")).color(Color.GRAY));
        // The flavor line is optional. A null from classFlavorMsg just leaves it out.
        Message flavor = ClassTextUtil.classFlavorMsg(def);
        if (flavor != null) {
            ctx.sendMessage(Msg.join(Msg.raw("  "), flavor));
        }

        // Each grant section is printed only when it is non-empty, using the collection's own
        // string form. A class with no multipliers therefore shows no "XP multipliers" line.
        if (!def.getBaseGrants().getXpMultipliers().isEmpty()) {
            ctx.sendMessage(Message.raw("  XP multipliers: " + def.getBaseGrants().getXpMultipliers()));
        }
        if (!def.getBaseGrants().getAbilityAllow().isEmpty()) {
            ctx.sendMessage(Message.raw("  Allowed abilities: " + def.getBaseGrants().getAbilityAllow()));
        }
        if (!def.getBaseGrants().getAbilityDeny().isEmpty()) {
            ctx.sendMessage(Message.raw("  Restricted abilities: " + def.getBaseGrants().getAbilityDeny()));
        }
        if (!def.getAdvancements().isEmpty()) {
            ctx.sendMessage(Message.raw("  Advancements: " + def.getAdvancements().size()));
            for (ClassAdvancement adv : def.getAdvancements()) {
                ctx.sendMessage(Msg.join(Msg.raw("    - " + adv.getId() + "  ("),
                        ClassTextUtil.advNameMsg(def.getId(), adv), Msg.raw(")")));
            }
        }
        return CompletableFuture.completedFuture(null);
    }

    // ---- Select ----

    private CompletableFuture<Void> runSelect(CommandContext ctx, PlayerRef senderRef) {
        // Only the presence of an id is checked here. Whether the class exists is decided by
        // selectClass and reported as UNKNOWN_CLASS.
        String id = idArg.get(ctx);
        if (id == null || id.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmoclass select --id=<classId>").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        World world = PlayerLookupUtil.resolveWorld(senderRef);
        if (world == null) {
            ctx.sendMessage(Message.raw("No world available.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // All store and component access happens inside this task. The future returned below
        // completes before the task has run.
        world.execute(() -> {
            try {
                Ref<EntityStore> ref = senderRef.getReference();
                if (ref == null)
                    return;
                Store<EntityStore> store = ref.getStore();
                Player senderPlayer = store.getComponent(ref, Player.getComponentType());
                if (senderPlayer == null)
                    return;
                SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
                if (skills == null) {
                    ctx.sendMessage(Message.raw("No skill data.").color(Color.RED));
                    return;
                }

                ClassService cs = ClassService.getInstance();
                // The gate subject is built from the current store, player and skills. selectClass
                // then uses it with the same skills object to check the class requirements.
                GateSubject ec = cs.buildContext(store, ref, senderPlayer, skills);
                // The result status selects exactly one message. Only OK persists anything.
                ClassService.SelectResult result = cs.selectClass(store, ref, skills, ec, senderPlayer, id);
                switch (result.status()) {
                    case OK -> {
                        // Persisting the skills domain right away means a new selection is not
                        // lost if the player disconnects before a later save.
                        MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(senderRef,
                                PlayerDataDomain.SKILLS);
                        ctx.sendMessage(Message.raw("Class selected: " + id).color(Color.GREEN));
                    }
                    case ALREADY_SELECTED -> ctx.sendMessage(Message.raw("Already your class.").color(Color.YELLOW));
                    case SYSTEM_OFF -> ctx.sendMessage(Message.raw("Class system unavailable.").color(Color.RED));
                    case UNKNOWN_CLASS -> ctx.sendMessage(Message.raw("Unknown class: " + id).color(Color.RED));
                    case PERMANENTLY_LOCKED -> ctx.sendMessage(
                            Message.raw("Class locked permanently - admin reset required.").color(Color.RED));
                    case ON_COOLDOWN -> ctx.sendMessage(
                            Message.raw("On cooldown: " + (result.cooldownRemainingMs() / 1000L) + "s remaining.")
                                    .color(Color.YELLOW));
                    case CANNOT_AFFORD -> ctx.sendMessage(
                            Message.raw("Cannot afford: requires " + result.requiredCost() + " "
                                    + result.requiredCurrencyId()).color(Color.YELLOW));
                    case LOCKED -> ctx
                            .sendMessage(Message.raw("Locked: " + result.reason()).color(Color.YELLOW));
                    // Any other status sends nothing to the sender.
                    default -> {
                    }
                }
            } catch (Throwable t) {
                // Any throwable from the task is turned into a chat message instead of escaping
                // the world thread. If the throwable has no message, the text reads "Error: null".
                ctx.sendMessage(Message.raw("Error: " + t.getMessage()).color(Color.RED));
            }
        });
        return CompletableFuture.completedFuture(null);
    }

    // ---- Advancements ----

    private CompletableFuture<Void> runAdvancements(CommandContext ctx, PlayerRef senderRef) {
        // The advancement listing needs the sender's store, so it must run on the sender's world
        // thread.
        World world = PlayerLookupUtil.resolveWorld(senderRef);
        if (world == null) {
            ctx.sendMessage(Message.raw("No world available.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        world.execute(() -> {
            Ref<EntityStore> ref = senderRef.getReference();
            if (ref == null)
                return;
            Store<EntityStore> store = ref.getStore();
            Player senderPlayer = store.getComponent(ref, Player.getComponentType());
            if (senderPlayer == null)
                return;
            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
            // Missing skill data ends the task without any message, unlike the select handler,
            // which reports it.
            if (skills == null)
                return;

            ClassService cs = ClassService.getInstance();
            ClassDefinition def = cs.getCurrentClass(skills);
            if (def == null) {
                ctx.sendMessage(Message.raw("No class selected.").color(Color.YELLOW));
                return;
            }

            // Refresh evaluation against current state before listing
            GateSubject ec = cs.buildContext(store, ref, senderPlayer, skills);
            // Advancements are re-evaluated against the current game state first, so the marks
            // printed below include anything newly earned.
            cs.recheckAdvancements(store, ref, skills, ec);

            ctx.sendMessage(Msg.join(ClassTextUtil.classNameMsg(def),
                    Msg.raw("  (" + def.getId() + ") - advancements:")).color(Color.GRAY));
            // Unlocks are looked up by the current class id. Only advancements of the selected
            // class are shown.
            Set<String> unlocked = skills.getUnlockedAdvancements(def.getId());
            for (ClassAdvancement adv : def.getAdvancements()) {
                // "[OK]" marks an advancement whose id is in the unlocked set; every other
                // advancement shows "[--]".
                String mark = unlocked.contains(adv.getId()) ? "[OK] " : "[--] ";
                ctx.sendMessage(Msg.join(Msg.raw("  " + mark + adv.getId() + "  ("),
                        ClassTextUtil.advNameMsg(def.getId(), adv), Msg.raw(")")));
            }
        });
        return CompletableFuture.completedFuture(null);
    }

    // ---- Admin: set ----

    private CompletableFuture<Void> runAdminSet(CommandContext ctx, PlayerRef senderRef) {
        String target = playerArg.get(ctx);
        String id = idArg.get(ctx);
        // Both the target name and the class id must be non-empty before any player lookup is
        // done.
        if (target == null || target.isEmpty() || id == null || id.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmoclass set --player=<name> --id=<classId>").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        // The first callback runs when the named player is online and found. The second one only
        // reports that no such player was found.
        PlayerLookupUtil.runForOnlineTarget(target, tp -> {
            Store<EntityStore> store = tp.entityRef.getStore();
            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, tp.entityRef);
            // Missing skill data is reported before the class id is checked. A bad id on a player
            // without data therefore shows only the skill-data error.
            if (skills == null) {
                ctx.sendMessage(Message.raw("No skill data for: " + target).color(Color.RED));
                return;
            }
            if (ClassesConfig.getInstance().getClassById(id) == null) {
                ctx.sendMessage(Message.raw("Unknown class: " + id).color(Color.RED));
                return;
            }
            // The class is applied through adminSetClass, with no requirement, cost or cooldown
            // checks of the kind selectClass reports. It is then flushed to storage.
            ClassService.getInstance().adminSetClass(store, tp.entityRef, skills, id);
            MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(tp.playerRef, PlayerDataDomain.SKILLS);
            ctx.sendMessage(Message.raw("Set " + target + " -> " + id).color(Color.GREEN));
        }, () -> ctx.sendMessage(Message.raw("Player not found: " + target).color(Color.RED)));
        return CompletableFuture.completedFuture(null);
    }

    // ---- Admin: unlock ----

    private CompletableFuture<Void> runAdminUnlock(CommandContext ctx, PlayerRef senderRef) {
        String target = playerArg.get(ctx);
        String id = idArg.get(ctx);
        String advancement = advancementArg.get(ctx);
        // All three values must be given. The unlock needs a class id as well as the advancement
        // id, because unlocks are kept per class.
        if (target == null || target.isEmpty() || id == null || id.isEmpty()
                || advancement == null || advancement.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmoclass unlock --player=<name> --id=<classId> --advancement=<advId>")
                    .color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        PlayerLookupUtil.runForOnlineTarget(target, tp -> {
            Store<EntityStore> store = tp.entityRef.getStore();
            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, tp.entityRef);
            // Missing skill data ends the callback without any message to the sender.
            if (skills == null)
                return;
            boolean ok = ClassService.getInstance().adminUnlockAdvancement(skills, id, advancement);
            // The skills data is flushed only on a true result. A false result changes nothing, so
            // there is nothing to persist.
            if (ok) {
                MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(tp.playerRef, PlayerDataDomain.SKILLS);
            }
            // A single message covers both outcomes, and its color follows ok: green for an
            // unlock, yellow for a no-op.
            ctx.sendMessage(Message.raw(ok
                    ? "Unlocked " + id + ":" + advancement + " for " + target
                    : "No-op: unknown class/advancement or already unlocked")
                    .color(ok ? Color.GREEN : Color.YELLOW));
        }, () -> ctx.sendMessage(Message.raw("Player not found: " + target).color(Color.RED)));
        return CompletableFuture.completedFuture(null);
    }

    // ---- Admin: reset ----

    private CompletableFuture<Void> runAdminReset(CommandContext ctx, PlayerRef senderRef) {
        String target = playerArg.get(ctx);
        if (target == null || target.isEmpty()) {
            ctx.sendMessage(Message.raw("Usage: /mmoclass reset --player=<name>").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }

        PlayerLookupUtil.runForOnlineTarget(target, tp -> {
            Store<EntityStore> store = tp.entityRef.getStore();
            SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, tp.entityRef);
            if (skills == null)
                return;
            // The class is cleared first. The unlock map is then emptied for every class id, not
            // just the current one. The null check covers skills data that has no map yet.
            ClassService.getInstance().adminClearClass(store, tp.entityRef, skills);
            // Also wipe advancement unlocks for a clean slate
            if (skills.unlockedClassAdvancements != null) {
                skills.unlockedClassAdvancements.clear();
            }
            // The flush runs after both changes, so the cleared class and the emptied unlocks are
            // saved together.
            MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(tp.playerRef, PlayerDataDomain.SKILLS);
            ctx.sendMessage(Message.raw("Reset class state for " + target).color(Color.GREEN));
        }, () -> ctx.sendMessage(Message.raw("Player not found: " + target).color(Color.RED)));
        return CompletableFuture.completedFuture(null);
    }

    // ---- Admin: clearorphans ----

    /**
     * Clear the class state of every online player whose stored class id no
     * longer exists in the loaded config.
     */
    private CompletableFuture<Void> runAdminClearOrphans(CommandContext ctx, PlayerRef senderRef) {
        // The sender's world is used only as the place where the scan starts. A non-player sender
        // has no senderRef and ends up here.
        World world = PlayerLookupUtil.resolveWorld(senderRef);
        if (world == null) {
            ctx.sendMessage(Message.raw("No world available.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // The scan starts on the sender's world thread, and each player's store is read on that
        // player's own world thread. The count message is sent only after every online player has
        // been visited.
        world.execute(() -> {
            // An atomic counter is used because the increments happen on the world threads of the
            // different players.
            AtomicInteger cleared = new AtomicInteger();
            List<CompletableFuture<Void>> pending = new ArrayList<>();
            // Players with no resolvable world are skipped. They get no future and are never
            // counted.
            for (PlayerRef pRef : Universe.get().getPlayers()) {
                World pWorld = PlayerLookupUtil.resolveWorld(pRef);
                if (pWorld == null)
                    continue;
                // One future per queued player lets the final message wait for every queued check.
                CompletableFuture<Void> done = new CompletableFuture<>();
                pending.add(done);
                pWorld.execute(() -> {
                try {
                    Ref<EntityStore> ref = pRef.getReference();
                    if (ref == null)
                        return;
                    Store<EntityStore> store = ref.getStore();
                    SkillComponent skills = MMOSkillTreeAPI.getSkillComponent(store, ref);
                    // Players without skill data or without a class are left alone and are not
                    // counted.
                    if (skills == null || !skills.hasClass())
                        return;
                    // A class id that still resolves in the loaded config is kept. Only ids
                    // missing from the config are cleared.
                    if (ClassesConfig.getInstance().getClassById(skills.getCurrentClassId()) != null)
                        return; // class still valid

                    ClassService.getInstance().adminClearClass(store, ref, skills);
                    // Here the skills domain is only marked dirty, not flushed, unlike the
                    // single-player admin handlers.
                    MMOSkillTreePlugin.getInstance().players().markDirty(store, ref, PlayerDataDomain.SKILLS);
                    cleared.incrementAndGet();
                } catch (Throwable ignored) {
                } finally {
                    // Completing in finally covers early returns and swallowed exceptions too.
                    // Without it, allOf would never finish and the count message would never be
                    // sent.
                    done.complete(null);
                }
                });
            }
            // With no queued players, allOf completes at once and the message reports 0. For
            // example, with three online players of whom one holds a removed class, it reports 1.
            CompletableFuture.allOf(pending.toArray(new CompletableFuture[0])).thenRun(() -> ctx.sendMessage(
                    Message.raw("Cleared orphan class for " + cleared.get() + " online player(s).").color(Color.GREEN)));
        });
        return CompletableFuture.completedFuture(null);
    }

    // ---- Open page ----

    private CompletableFuture<Void> runOpenPage(CommandContext ctx, PlayerRef senderRef) {
        // The page can only be opened for the sender's own live entity. The lookups below run on
        // that player's world thread.
        World world = PlayerLookupUtil.resolveWorld(senderRef);
        if (world == null) {
            ctx.sendMessage(Message.raw("No world available.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        world.execute(() -> {
            Ref<EntityStore> ref = senderRef.getReference();
            if (ref == null)
                return;
            Store<EntityStore> store = ref.getStore();
            Player player = store.getComponent(ref, Player.getComponentType());
            if (player == null)
                return;
            // The new page is handed to the player's page manager together with the same ref and
            // store that were just checked.
            player.getPageManager().openCustomPage(ref, store, new MmoClassPage(senderRef));
        });
        return CompletableFuture.completedFuture(null);
    }
}
