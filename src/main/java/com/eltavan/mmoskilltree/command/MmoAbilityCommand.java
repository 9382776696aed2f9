/*
 * Implements the /mmoability chat command, which takes a verb and up to two optional string
 * arguments and hands each verb to its own handler. The verbs use, bind, unbind, input and list
 * need the "mmoability" command permission; every other verb checks admin permission inside its
 * handler. Handlers check their arguments on the calling thread. They then read or change the
 * caller's or target's SkillComponent, on the world thread for the caller's own verbs, mark the
 * SKILLS domain dirty where data changed, and reply by chat or notification. Reload runs
 * off-thread and sends its reply back through the world, and grantmod alone is also accepted from
 * a non-player sender.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.asset.AssetStoreWriter;
import com.eltavan.common.interaction.ChainNode;
import com.eltavan.common.interaction.ChainWalk;
import com.eltavan.common.interaction.ChainWalker;
import com.eltavan.common.validation.Finding;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.ability.cast.AbilityResult;
import com.eltavan.mmoskilltree.ability.cast.AbilitySpec;
import com.eltavan.mmoskilltree.ability.cast.ActiveAbilityService;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.ability.catalog.AbilityValidator;
import com.eltavan.mmoskilltree.ability.catalog.ImplicitAnchorWrappers;
import com.eltavan.mmoskilltree.ability.input.AbilitySlotBindingService;
import com.eltavan.mmoskilltree.ability.input.AbilityStance;
import com.eltavan.mmoskilltree.ability.input.InputChoice;
import com.eltavan.mmoskilltree.ability.input.MmoSlot;
import com.eltavan.mmoskilltree.ability.input.TriggerKey;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModCatalog;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModGrants;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifierService;
import com.eltavan.mmoskilltree.ability.modifier.ModifierContext;
import com.eltavan.mmoskilltree.ability.modifier.ParamFoldTable;
import com.eltavan.mmoskilltree.asset.AssetMergeHandlers;
import com.eltavan.mmoskilltree.asset.type.AbilityAsset;
import com.eltavan.mmoskilltree.asset.type.AbilityModAsset;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.interaction.MmoDescribable;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.skilltree.SkillTreeService;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The AbstractPlayerCommand base hands execute the sender's store, entity ref, PlayerRef and
 * World. So each handler works on the caller's own entity unless it looks up a named target by
 * name.
 */
public class MmoAbilityCommand extends AbstractPlayerCommand {

    /**
     * The verb; execute lowercases it with Locale.ROOT before matching, so "LIST" and "list" pick
     * the same handler.
     */
    private final RequiredArg<String> actionArg;
    /**
     * Meaning depends on the verb: ability id for use and explain, slot label for bind, unbind and
     * input, scope for unlockall, and target player name for grantmod and revokemod.
     */
    private final OptionalArg<String> arg1;
    /**
     * Ability id for bind, input label for input, and modifier id for grantmod and revokemod;
     * other verbs ignore it.
     */
    private final OptionalArg<String> arg2;

    public MmoAbilityCommand() {
        super("mmoability", "Manage active abilities. /mmoability use|bind|unbind|input|list|reload|grantmod|revokemod|explain|unlockall|lockall [args]");
        setPermissionGroups(new String[]{"hytale:Adventurer"});
        this.actionArg = withRequiredArg("action", "use | bind | unbind | input | list | reload | grantmod | revokemod | explain | unlockall | lockall", ArgTypes.STRING);
        this.arg1 = withOptionalArg("arg1", "abilityId, slot, slot for input, or unlockall scope", ArgTypes.STRING);
        this.arg2 = withOptionalArg("arg2", "abilityId (for bind) or input label (for input)", ArgTypes.STRING);
    }

    // The console may run grantmod (a modifier reward is paid as this command); every other verb
    // needs a player.
    @Nonnull
    @Override
    protected CompletableFuture<Void> executeCommand(@Nonnull CommandContext ctx) {
        // The verb test here is case-insensitive, like the lowercased dispatch in execute. A null
        // caller makes handleGrantMod skip its admin check and send every reply over the command
        // context.
        if (!(ctx.sender() instanceof PlayerRef) && "grantmod".equalsIgnoreCase(actionArg.get(ctx))) {
            handleGrantMod(ctx, null, arg1.get(ctx), arg2.get(ctx));
            return CompletableFuture.completedFuture(null);
        }
        // Player senders, and any other verb from a non-player, go through the base class path
        // that ends in execute.
        return super.executeCommand(ctx);
    }

    @Override
    protected void execute(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store,
                           @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        String action = actionArg.get(ctx);
        String a1 = arg1.get(ctx);
        String a2 = arg2.get(ctx);
        if (action == null) {
            sendUsage(ctx, store, ref);
            return;
        }
        // Locale.ROOT keeps the lowercasing independent of the server's default locale, so the
        // verb strings in the switch and in PLAYER_ACTIONS match the same way everywhere.
        String verb = action.toLowerCase(Locale.ROOT);
        // Gate player verbs on "mmoability"; admin verbs self-gate via hasAdminPermission.
        if (PLAYER_ACTIONS.contains(verb)
                && !PermissionUtil.requireCommandPermission(ctx, PermissionUtil.resolvePlayer(playerRef), "mmoability")) return;
        // Unknown verbs fall to the usage message. From a player, grantmod passes the real
        // PlayerRef, so its admin check applies.
        switch (verb) {
            case "use" -> handleUse(ctx, ref, playerRef, world, a1);
            case "bind" -> handleBind(ctx, ref, playerRef, world, a1, a2);
            case "unbind" -> handleUnbind(ctx, ref, playerRef, world, a1);
            case "input" -> handleInput(ctx, ref, playerRef, world, a1, a2);
            case "list" -> handleList(ctx, ref, playerRef, world);
            case "reload" -> handleReload(ctx, playerRef, world);
            case "grantmod" -> handleGrantMod(ctx, playerRef, a1, a2);
            case "revokemod" -> handleRevokeMod(ctx, playerRef, a1, a2);
            case "explain" -> handleExplain(ctx, ref, playerRef, world, a1);
            case "unlockall" -> handleUnlockAll(ctx, ref, playerRef, world, a1);
            case "lockall" -> handleLockAll(ctx, ref, playerRef, world);
            default -> sendUsage(ctx, store, ref);
        }
    }

    // ---- Ability pack reload ----
    //
    // Re-applies the ability pack layer and re-validates the catalog off the world thread via
    // AssetStoreWriter; the result message is hopped back onto the caller's world.
    private void handleReload(@Nonnull CommandContext ctx, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!PermissionUtil.hasAdminPermission(playerRef)) {
            ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            return;
        }
        // The reload job re-applies the pack layer first and only then validates, so the problem
        // count describes the freshly merged catalog, not the previous one.
        AssetStoreWriter.offThread("/mmoability reload", () -> {
            // The returned map's size is the ability count shown in the done message.
            Map<String, AbilityAsset> catalog = AssetMergeHandlers.reapplyAbilityPackLayer();
            List<Finding> findings = AbilityValidator.validate();
            int problems = AbilityValidator.problemCount(findings);
            reply(world, ctx, Msg.tr("cmd.ability.reload.done", catalog.size(), problems).color(new Color(0xAAFFAA)));
        }).exceptionally(t -> {
            reply(world, ctx, Msg.tr("cmd.ability.reload.failed").color(Color.RED));
            return null;
        });
    }

    // Dispatches the chat reply onto the player's world thread. Best-effort: a failed dispatch is
    // logged and dropped.
    private static void reply(@Nonnull World world, @Nonnull CommandContext ctx, @Nonnull Message message) {
        // If the world rejects the task, the throwable is caught here and only logged at fine
        // level, so neither reload outcome can throw back into the caller.
        try {
            world.execute(() -> ctx.sendMessage(message));
        } catch (Throwable t) {
            SafeLog.fine("MmoAbilityCommand reload reply dropped: " + t.getMessage());
        }
    }

    // Single-word scope selector for /mmoability unlockall. Omitted = ALL.
    private enum UnlockScope {
        /**
         * Only parseUserLabel turns user text into a scope, and accepts is the only test applied
         * per asset.
         */
        ALL, ACTIVES, PASSIVES;

        /**
         * Null or blank gives ALL, singular and plural spellings both work, and anything else
         * gives null. For example, "Passive" lowercases to "passive" and yields PASSIVES, while
         * "spells" yields null and the usage message.
         */
        static @Nullable UnlockScope parseUserLabel(@Nullable String label) {
            if (label == null || label.isBlank()) return ALL;
            return switch (label.toLowerCase(Locale.ROOT)) {
                case "all" -> ALL;
                case "active", "actives" -> ACTIVES;
                case "passive", "passives" -> PASSIVES;
                default -> null;
            };
        }

        /**
         * ACTIVES is defined as not passive, so ALL is exactly ACTIVES plus PASSIVES and no asset
         * falls outside both.
         */
        boolean accepts(@Nonnull AbilityAsset asset) {
            return switch (this) {
                case ALL -> true;
                case ACTIVES -> !asset.isPassive();
                case PASSIVES -> asset.isPassive();
            };
        }
    }

    // Adds every catalog ability in scope to the caller's unlock set. Already-unlocked abilities are
    // skipped and counted separately from the newly unlocked ones.
    private void handleUnlockAll(@Nonnull CommandContext ctx, @Nonnull Ref<EntityStore> ref,
                                 @Nonnull PlayerRef playerRef, @Nonnull World world, @Nullable String scopeStr) {
        if (!PermissionUtil.hasAdminPermission(playerRef)) {
            ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            return;
        }
        // A null scope only comes from an unrecognized label, since an omitted label already
        // parsed to ALL.
        UnlockScope scope = UnlockScope.parseUserLabel(scopeStr);
        if (scope == null) {
            ctx.sendMessage(Msg.tr("cmd.ability.unlockall.usage"));
            return;
        }
        // Reading and unlocking abilities happens on the world thread, because the SkillComponent
        // belongs to the entity store there.
        world.execute(() -> {
            try {
                // The store is fetched from the ref inside the task rather than reusing the one
                // execute received.
                Store<EntityStore> wStore = ref.getStore();
                SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                        .peekComponent(wStore, ref, SkillComponent.TYPE);
                // A player with no SkillComponent gets no notification at all; the task simply
                // ends.
                if (skills == null) return;
                int unlocked = 0;
                int already = 0;
                // Assets that are null, out of scope, or have a null or empty id count in neither
                // tally. With 10 in-scope assets of which 3 are already unlocked, the report reads
                // 7 unlocked and 3 already.
                for (AbilityAsset asset : AbilityCatalog.getInstance().all().values()) {
                    if (asset == null || !scope.accepts(asset)) continue;
                    String abilityId = asset.getId();
                    if (abilityId == null || abilityId.isEmpty()) continue;
                    if (skills.hasUnlockedAbility(abilityId)) {
                        already++;
                        continue;
                    }
                    skills.unlockAbility(abilityId);
                    unlocked++;
                }
                // The flush runs once after the loop, even when nothing new was unlocked.
                MMOSkillTreePlugin.getInstance().players()
                        .markDirtyAndFlush(playerRef, PlayerDataDomain.SKILLS);
                notify(playerRef,
                       Msg.tr("cmd.ability.unlockall.done", unlocked, already),
                       0xAAFFAA);
            } catch (Throwable t) {
                SafeLog.warn("MmoAbilityCommand unlockall world.execute failed: " + t.getMessage());
            }
        });
    }

    // Reverse of unlockall: runs the skill-tree reconciler over the caller's abilities and reports how
    // many were removed and how many remain unlocked.
    private void handleLockAll(@Nonnull CommandContext ctx, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world) {
        if (!PermissionUtil.hasAdminPermission(playerRef)) {
            ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            return;
        }
        world.execute(() -> {
            try {
                Store<EntityStore> wStore = ref.getStore();
                SkillComponent skills = MMOSkillTreePlugin.getInstance().players()
                        .peekComponent(wStore, ref, SkillComponent.TYPE);
                if (skills == null) return;
                // Both sizes are taken around the reconcile call, and the removed figure is their
                // difference. For example, 12 before and 5 kept reports 7 removed and 5 kept.
                int before = skills.getUnlockedAbilities().size();
                SkillTreeService.reconcileAbilityState(skills);
                int kept = skills.getUnlockedAbilities().size();
                MMOSkillTreePlugin.getInstance().players()
                        .markDirtyAndFlush(playerRef, PlayerDataDomain.SKILLS);
                notify(playerRef,
                        Msg.tr("cmd.ability.lockall.done", before - kept, kept),
                        0xFFCC66);
            } catch (Throwable t) {
                SafeLog.warn("MmoAbilityCommand lockall world.execute failed: " + t.getMessage());
            }
        });
    }

    // ---- Chain diagnostic ----
    //
    // Walks the named ability's Body chain via ChainWalker and renders one line per node, flagging an
    // implicit anchor wrapper and anchor splice sites. Reports structure only.
    private void handleExplain(@Nonnull CommandContext ctx, @Nonnull Ref<EntityStore> ref,
                               @Nonnull PlayerRef playerRef, @Nonnull World world, @Nullable String abilityId) {
        if (!PermissionUtil.hasAdminPermission(playerRef)) {
            ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            return;
        }
        // The id is checked and looked up on the calling thread, so an unknown ability is reported
        // without queueing world work.
        if (abilityId == null || abilityId.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.ability.explain.usage"));
            return;
        }
        AbilityAsset asset =
                AbilityCatalog.getInstance().getAbility(abilityId);
        if (asset == null) {
            notify(playerRef, Msg.tr("ability.unknown", abilityId), 0xFF7777);
            return;
        }
        world.execute(() -> {
            try {
                Store<EntityStore> wStore = ref.getStore();
                // getSkills never returns null, so the report is still built for a player without
                // stored skill data, folding against an empty component.
                SkillComponent skills = getSkills(wStore, ref);
                notify(playerRef, buildExplainReport(asset, skills), 0xFFFFFF);
            } catch (Throwable t) {
                SafeLog.warn("MmoAbilityCommand explain world.execute failed: " + t.getMessage());
            }
        });
    }

    // Bounds on the ChainWalker's descent for the explain report, so cyclic or oversized chains stay bounded.
    private static final int EXPLAIN_MAX_DEPTH = 64;
    /**
     * When either cap is hit, the walk sets depthExceeded or nodeLimitExceeded and the report adds
     * a trailing note that quotes the cap value.
     */
    private static final int EXPLAIN_MAX_NODES = 512;

    // Renders an ability's Body chain as a header line plus one line per reachable node, with node
    // descriptions using the viewer's modifier fold. Read-only.
    @Nonnull
    private static Message buildExplainReport(@Nonnull AbilityAsset asset,
                                              @Nullable SkillComponent skills) {
        String abilityId = asset.getId();
        // The wrapper lookup and the header both use the lowercased id, for example "Fireball"
        // becomes "fireball".
        String nameId = abilityId.toLowerCase(Locale.ROOT);
        String topBodyId = asset.getBody();

        // A null result means no implicit anchor wrapper; a non-null one adds the bracketed note
        // to the header.
        String wrapperId = ImplicitAnchorWrappers.getInstance().wrapperFor(nameId);

        List<Message> lines = new ArrayList<>();
        lines.add(Msg.raw("Ability '" + nameId + "' Body='" + (topBodyId != null ? topBodyId : "<none>") + "'" +
                (wrapperId != null ? " [fires through implicit anchor wrapper '" + wrapperId + "']" : "")));

        // With no Body there is nothing to walk, so the reply is just the header line.
        if (topBodyId == null || topBodyId.isBlank()) return Msg.join(lines.toArray(new Message[0]));

        ChainWalk walk;
        try {
            // Any throwable from the walk is turned into a null walk, so the player still gets the
            // header plus an "unavailable" note.
            walk = ChainWalker.walk(topBodyId, InteractionType.Dodge,
                    EXPLAIN_MAX_DEPTH, EXPLAIN_MAX_NODES);
        } catch (Throwable t) {
            walk = null;
        }

        if (walk == null) {
            lines.add(Msg.raw("\n(chain walk unavailable)"));
            return Msg.join(lines.toArray(new Message[0]));
        }
        // An unresolved root ends the report after the header, since there are no nodes to list.
        if (!walk.rootResolved()) {
            lines.add(Msg.raw("\n(Body did not resolve in the RootInteraction store)"));
            return Msg.join(lines.toArray(new Message[0]));
        }

        // The fold table is built once and shared by every node's description.
        ParamFoldTable fold = viewerFoldFor(skills, asset);
        // Each node line is preceded by its own newline message, so Msg.join produces one line per
        // node under the header.
        for (ChainNode node : walk.nodes()) {
            lines.add(Msg.raw("\n"));
            lines.add(renderExplainNode(node, fold));
        }

        // These notes are independent checks, so several can appear together, for example a cycle
        // note and a node-limit note in the same report.
        if (walk.cycleDetected()) lines.add(Msg.raw("\n(cycle detected at " + walk.cycleAt() + ")"));
        if (walk.depthExceeded()) lines.add(Msg.raw("\n(max depth " + EXPLAIN_MAX_DEPTH + " exceeded)"));
        if (walk.nodeLimitExceeded()) lines.add(Msg.raw("\n(max node count " + EXPLAIN_MAX_NODES + " exceeded)"));
        if (walk.aborted()) lines.add(Msg.raw("\n(walk aborted: " + walk.abortReason() + ")"));

        return Msg.join(lines.toArray(new Message[0]));
    }

    // Builds a viewer ParamFoldTable from the player's current skill state and the ability's spec,
    // using the DEFAULT modifier context. Returns the empty table if skills is null or the build
    // fails, so descriptions still render base values.
    @Nonnull
    private static ParamFoldTable viewerFoldFor(@Nullable SkillComponent skills,
                                                @Nonnull AbilityAsset asset) {
        // A null skills yields the empty table at once; from handleExplain this never happens
        // because getSkills substitutes an empty component.
        if (skills == null) return ParamFoldTable.empty();
        try {
            // Any throwable from building the spec or the fold table falls back to the empty
            // table, so one bad ability spec cannot block the report.
            AbilitySpec spec =
                    AbilitySpec.fromAsset(asset);
            return AbilityModifierService.getInstance()
                    .foldTable(skills, spec,
                            ModifierContext.DEFAULT,
                            List.of());
        } catch (Throwable t) {
            return ParamFoldTable.empty();
        }
    }

    // Single-line per-node render for the explain report. MMO-type interactions append their
    // MmoDescribable description with the viewer fold applied. A node with a non-blank Anchor is
    // tagged " (splice site)".
    @Nonnull
    private static Message renderExplainNode(@Nonnull ChainNode node, @Nonnull ParamFoldTable fold) {
        // Two spaces per depth level, for example a node at depth 3 is indented by six spaces.
        String indent = "  ".repeat(node.depth());
        Interaction interaction = node.interaction();
        // A node whose interaction did not resolve still gets a line, showing its raw id and tag
        // instead of a class name.
        if (interaction == null) {
            return Msg.raw(indent + "- <unresolved:" + node.id() + "> [" + node.tag() + "]");
        }
        String simpleName = interaction.getClass().getSimpleName();
        // The package names are compared by exact equality, so a class in a subpackage of
        // MMO_TYPE_PACKAGE is not treated as an MMO type.
        boolean mmoType = MMO_TYPE_PACKAGE.equals(interaction.getClass().getPackageName());

        StringBuilder header = new StringBuilder();
        header.append(indent).append("- ").append(simpleName)
              .append(" [").append(node.tag()).append(']');

        // The Anchor is read reflectively; if the getter is missing or fails, the annotation is
        // simply omitted.
        String anchor = invokeString(interaction, "getAnchor");
        if (anchor != null && !anchor.isBlank()) {
            header.append(" Anchor=").append(anchor).append(" (splice site)");
        }

        // Non-MMO interactions get only the header, even if they have an Anchor.
        if (!mmoType) return Msg.raw(header.toString());
        // An MMO-package interaction that is not MmoDescribable also falls back to the plain
        // header below.
        if (interaction instanceof MmoDescribable d) {
            try {
                return Msg.join(Msg.raw(header + ": "), d.describe(fold));
            } catch (Throwable ignored) {
                // Fall through to simple-name render so the rest of the chain stays renderable.
            }
        }
        return Msg.raw(header.toString());
    }

    /**
     * Looks up a public no-argument method by name, including inherited ones, and invokes it. A
     * missing method, an invocation failure, or a non-String return value all give null.
     */
    @Nullable
    private static String invokeString(@Nonnull Object o, @Nonnull String methodName) {
        try {
            Object v = o.getClass().getMethod(methodName).invoke(o);
            return v instanceof String s ? s : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // Grants an ability modifier (by id) to an online player. Re-granting reports "already".
    // The id is validated against the live catalog so a typo is reported.
    private void handleGrantMod(@Nonnull CommandContext ctx, @Nullable PlayerRef callerRef,
                                @Nullable String targetName, @Nullable String modId) {
        // Only a non-null caller is checked; the console path passes null and goes straight on to
        // argument checks.
        if (callerRef != null && !PermissionUtil.hasAdminPermission(callerRef)) {
            ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            return;
        }
        if (targetName == null || targetName.isEmpty() || modId == null || modId.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.ability.grantmod.usage"));
            return;
        }
        // The modifier id is checked against the catalog before any player lookup, so a mistyped
        // id is reported even when the target is offline.
        AbilityModAsset asset = AbilityModCatalog.getInstance().get(modId);
        if (asset == null) {
            ctx.sendMessage(Msg.tr("cmd.ability.mod.unknown_mod", modId).color(Color.RED));
            return;
        }
        // The first callback runs with the online target; the second runs when no online player
        // matches the name. Both reply over the command context, which also works for a console
        // sender.
        PlayerLookupUtil.runForOnlineTarget(targetName, tp -> {
            SkillComponent prof = MMOSkillTreePlugin.getInstance().players().peekComponent(tp.entityRef.getStore(), tp.entityRef, SkillComponent.TYPE);
            if (prof == null) {
                ctx.sendMessage(Msg.tr("cmd.ability.mod.no_skill_data", targetName).color(Color.RED));
                return;
            }
            // grant reports whether the held set actually changed; that flag alone picks the
            // "done" or "already" message.
            boolean changed = AbilityModGrants.grant(prof, modId);
            // The flush happens whether or not the grant changed anything.
            MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(tp.playerRef, PlayerDataDomain.SKILLS);
            if (changed) {
                ctx.sendMessage(Msg.tr("cmd.ability.grantmod.done", targetName, modId).color(new Color(0xAAFFAA)));
            } else {
                ctx.sendMessage(Msg.tr("cmd.ability.grantmod.already", targetName, modId).color(Color.YELLOW));
            }
        }, () -> ctx.sendMessage(Msg.tr("cmd.ability.mod.player_offline", targetName).color(Color.RED)));
    }

    // Revokes an ability modifier from an online player. Revoking a modifier the player does not hold
    // reports "absent" rather than erroring.
    private void handleRevokeMod(@Nonnull CommandContext ctx, @Nonnull PlayerRef callerRef,
                                 @Nullable String targetName, @Nullable String modId) {
        if (!PermissionUtil.hasAdminPermission(callerRef)) {
            ctx.sendMessage(Msg.tr("cmd.no_permission").color(Color.RED));
            return;
        }
        if (targetName == null || targetName.isEmpty() || modId == null || modId.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.ability.revokemod.usage"));
            return;
        }
        AbilityModAsset asset = AbilityModCatalog.getInstance().get(modId);
        if (asset == null) {
            ctx.sendMessage(Msg.tr("cmd.ability.mod.unknown_mod", modId).color(Color.RED));
            return;
        }
        PlayerLookupUtil.runForOnlineTarget(targetName, tp -> {
            SkillComponent prof = MMOSkillTreePlugin.getInstance().players().peekComponent(tp.entityRef.getStore(), tp.entityRef, SkillComponent.TYPE);
            if (prof == null) {
                ctx.sendMessage(Msg.tr("cmd.ability.mod.no_skill_data", targetName).color(Color.RED));
                return;
            }
            // As with grant, revoke's return value picks the message, and the flush below runs in
            // both cases.
            boolean changed = AbilityModGrants.revoke(prof, modId);
            MMOSkillTreePlugin.getInstance().players().markDirtyAndFlush(tp.playerRef, PlayerDataDomain.SKILLS);
            if (changed) {
                ctx.sendMessage(Msg.tr("cmd.ability.revokemod.done", targetName, modId).color(new Color(0xAAFFAA)));
            } else {
                ctx.sendMessage(Msg.tr("cmd.ability.revokemod.absent", targetName, modId).color(Color.YELLOW));
            }
        }, () -> ctx.sendMessage(Msg.tr("cmd.ability.mod.player_offline", targetName).color(Color.RED)));
    }

    /**
     * No catalog lookup happens here; the id goes to tryActivate exactly as typed, and
     * notifyResult turns the returned result into the player's feedback.
     */
    private void handleUse(@Nonnull CommandContext ctx, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world, @Nullable String abilityId) {
        if (abilityId == null || abilityId.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.ability.usage"));
            return;
        }
        world.execute(() -> {
            try {
                Store<EntityStore> wStore = ref.getStore();
                SkillComponent skills = MMOSkillTreePlugin.getInstance().players().peekComponent(wStore, ref, SkillComponent.TYPE);
                if (skills == null) return;
                AbilityResult result = ActiveAbilityService.getInstance().tryActivate(wStore, ref, skills, abilityId);
                ActiveAbilityService.notifyResult(playerRef, skills, abilityId, result);
            } catch (Throwable t) {
                SafeLog.warn("MmoAbilityCommand use world.execute failed: " + t.getMessage());
            }
        });
    }

    private void handleBind(@Nonnull CommandContext ctx, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world, @Nullable String slotStr, @Nullable String abilityId) {
        // An empty slot label is not rejected here; it goes on to MmoSlot.parseUserLabel.
        if (slotStr == null || abilityId == null || abilityId.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.ability.bind.usage"));
            return;
        }
        MmoSlot slot = MmoSlot.parseUserLabel(slotStr);
        if (slot == null) {
            notify(playerRef, Msg.tr("ability.slot_invalid"), 0xFF7777);
            return;
        }
        AbilityAsset asset = AbilityCatalog.getInstance().getAbility(abilityId);
        if (asset == null) {
            notify(playerRef, Msg.tr("ability.unknown", abilityId), 0xFF7777);
            return;
        }
        // Passive abilities are refused before any world work is queued.
        if (asset.isPassive()) {
            notify(playerRef, Msg.tr("ability.bind_failed.passive", Messages.abilityNameMsg(asset)), 0xFF7777);
            return;
        }
        // The id stored by the binding is the catalog asset's own id lowercased, not the text the
        // player typed.
        final String abilityIdFinal = asset.getId().toLowerCase(Locale.ROOT);
        world.execute(() -> {
            try {
                Store<EntityStore> wStore = ref.getStore();
                SkillComponent skills = MMOSkillTreePlugin.getInstance().players().peekComponent(wStore, ref, SkillComponent.TYPE);
                if (skills == null) return;
                // The success notification comes after bind, so an exception from bind skips it
                // and is only logged.
                AbilitySlotBindingService.bind(wStore, ref, skills, slot, abilityIdFinal);
                notify(playerRef, Msg.tr("ability.bound", Messages.abilityNameMsg(asset), slotDisplayLabelMsg(slot)), 0xAAFFAA);
            } catch (Throwable t) {
                SafeLog.warn("MmoAbilityCommand bind world.execute failed: " + t.getMessage());
            }
        });
    }

    private void handleUnbind(@Nonnull CommandContext ctx, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world, @Nullable String slotStr) {
        getSkills(ref.getStore(), ref);
        if (slotStr == null) {
            ctx.sendMessage(Msg.tr("cmd.ability.unbind.usage"));
            return;
        }
        MmoSlot slot = MmoSlot.parseUserLabel(slotStr);
        if (slot == null) {
            notify(playerRef, Msg.tr("ability.slot_invalid"), 0xFF7777);
            return;
        }
        world.execute(() -> {
            try {
                Store<EntityStore> wStore = ref.getStore();
                // The SkillComponent is read again on the world thread, and that live copy is the
                // one unbind mutates.
                SkillComponent liveSkills = MMOSkillTreePlugin.getInstance().players().peekComponent(wStore, ref, SkillComponent.TYPE);
                if (liveSkills == null) return;
                AbilitySlotBindingService.unbind(wStore, ref, liveSkills, slot);
                notify(playerRef, Msg.tr("ability.unbound", slotDisplayLabelMsg(slot)), 0xAAFFAA);
            } catch (Throwable t) {
                SafeLog.warn("MmoAbilityCommand unbind world.execute failed: " + t.getMessage());
            }
        });
    }

    private void handleInput(@Nonnull CommandContext ctx, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world, @Nullable String slotStr, @Nullable String inputStr) {
        getSkills(ref.getStore(), ref);
        if (slotStr == null || inputStr == null || inputStr.isEmpty()) {
            ctx.sendMessage(Msg.tr("cmd.ability.input.usage"));
            return;
        }
        MmoSlot slot = MmoSlot.parseUserLabel(slotStr);
        if (slot == null) {
            notify(playerRef, Msg.tr("ability.slot_invalid"), 0xFF7777);
            return;
        }
        // A null key means the label was not recognized; the typed text is echoed in the error.
        TriggerKey input = TriggerKey.parseUserLabel(inputStr);
        if (input == null) {
            notify(playerRef, Msg.tr("ability.input_invalid", inputStr), 0xFF7777);
            return;
        }
        world.execute(() -> {
            try {
                Store<EntityStore> wStore = ref.getStore();
                SkillComponent liveSkills = MMOSkillTreePlugin.getInstance().players().peekComponent(wStore, ref, SkillComponent.TYPE);
                if (liveSkills == null) return;
                // The stance comes from the live skills on the world thread. A non-null result is
                // a message key, which is formatted with the input's label, and null means the
                // input is allowed.
                String refusal = InputChoice.refusalKey(input, AbilityStance.of(liveSkills));
                if (refusal != null) {
                    notify(playerRef, Msg.tr(refusal, inputDisplayLabelMsg(input)), 0xFF7777);
                    return;
                }
                // setInput runs only after the refusal check passes.
                AbilitySlotBindingService.setInput(wStore, ref, liveSkills, slot, input);
                notify(playerRef, Msg.tr("ability.input_changed", slotDisplayLabelMsg(slot), inputDisplayLabelMsg(input)), 0xB380FF);
            } catch (Throwable t) {
                SafeLog.warn("MmoAbilityCommand input world.execute failed: " + t.getMessage());
            }
        });
    }

    /**
     * Builds one row per slot returned by MmoSlot.all(). A row is unbound, bound and unlocked, or
     * bound but locked, and every row shows the slot's input label.
     */
    private void handleList(@Nonnull CommandContext ctx, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world) {
        world.execute(() -> {
            try {
                Store<EntityStore> wStore = ref.getStore();
                SkillComponent skills = MMOSkillTreePlugin.getInstance().players().peekComponent(wStore, ref, SkillComponent.TYPE);
                if (skills == null) return;
                AbilityCatalog catalog = AbilityCatalog.getInstance();
                List<Message> parts = new ArrayList<>();
                parts.add(Msg.tr("cmd.ability.list.header"));
                for (MmoSlot slot : MmoSlot.all()) {
                    Message label = slotDisplayLabelMsg(slot);
                    // A slot with no input mapping gives null here, which inputDisplayLabelMsg
                    // renders as "-".
                    TriggerKey input = skills.getInputForSlot(slot);
                    Message inputLabel = inputDisplayLabelMsg(input);
                    String bound = skills.getAbilityForSlot(slot);
                    Message row;
                    if (bound == null || bound.isEmpty()) {
                        row = Msg.tr("cmd.ability.list.row_unbound", label, inputLabel);
                    } else {
                        AbilityAsset boundAsset = catalog.getAbility(bound);
                        // A bound id that is no longer in the catalog is shown as its raw id text.
                        Message display = boundAsset != null ? Messages.abilityNameMsg(boundAsset) : Msg.raw(bound);
                        // The lock check uses the stored bound id, so an ability that was bound
                        // and later locked shows as a locked row.
                        if (skills.hasUnlockedAbility(bound)) {
                            row = Msg.tr("cmd.ability.list.row", label, display, inputLabel);
                        } else {
                            row = Msg.tr("cmd.ability.list.row_locked", label, display, inputLabel);
                        }
                    }
                    // Every row is preceded by a newline, so the header stays on its own line.
                    parts.add(Msg.raw("\n"));
                    parts.add(row);
                }
                notify(playerRef, Msg.join(parts.toArray(new Message[0])), 0xFFFFFF);
            } catch (Throwable t) {
                SafeLog.warn("MmoAbilityCommand list world.execute failed: " + t.getMessage());
            }
        });
    }

    /**
     * Never returns null. When the player has no SkillComponent, a new one is returned, but this
     * method does not add it to the store.
     */
    @Nonnull
    private static SkillComponent getSkills(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        SkillComponent s = MMOSkillTreePlugin.getInstance().players().peekComponent(store, ref, SkillComponent.TYPE);
        return s != null ? s : new SkillComponent();
    }

    private void sendUsage(@Nonnull CommandContext ctx, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        ctx.sendMessage(Msg.tr("cmd.ability.usage"));
    }

    @Nonnull
    private static Message slotDisplayLabelMsg(@Nonnull MmoSlot slot) {
        // Slot indexes are zero-based but shown one-based, so index 0 is displayed as slot 1.
        return Msg.tr("ability.bind_page.slot_label", slot.index() + 1);
    }

    // Unmapped input renders as a plain "-" (not a key name).
    @Nonnull
    private static Message inputDisplayLabelMsg(@Nullable TriggerKey input) {
        return input == null ? Msg.raw("-") : Msg.tr(input.labelKey());
    }

    /**
     * rgb is a packed 0xRRGGBB value passed to java.awt.Color. The message goes out as a
     * notification over the player's packet handler, not as chat.
     */
    private static void notify(@Nonnull PlayerRef playerRef, @Nonnull Message text, int rgb) {
        NotificationUtil.sendNotification(playerRef.getPacketHandler(), text.color(new Color(rgb)));
    }

    // Player verbs gated by the "mmoability" command permission; every other verb self-gates via
    // hasAdminPermission.
    private static final Set<String> PLAYER_ACTIONS = Set.of("use", "bind", "unbind", "input", "list");

    // Package of the MMO interaction types; used to tell them apart from vanilla interactions that
    // appear inside an MMO chain.
    private static final String MMO_TYPE_PACKAGE = "com.eltavan.mmoskilltree.interaction";
}
