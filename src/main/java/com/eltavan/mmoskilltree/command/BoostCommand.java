/*
 * Implements an admin command that reads a subcommand plus one packed argument string and uses it
 * to drive the XpBoostService singleton. executeAsync rejects players without admin permission and
 * splits the argument string on pipe or underscore. It then validates an optional quantity. The
 * global and list subcommands run at once on the calling thread. The give, clear and status
 * subcommands are queued onto a resolved world's thread, because they look up players and their
 * skill components in that world. Each handler checks its own positional values, reports problems
 * to the sender and returns without changing any boosts.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.mmoskilltree.api.MMOSkillTreeAPI;
import com.eltavan.mmoskilltree.boost.ActiveBoost;
import com.eltavan.mmoskilltree.boost.BoostScope;
import com.eltavan.mmoskilltree.boost.BoostTarget;
import com.eltavan.mmoskilltree.boost.BoostToken;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.config.SkillConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;
import com.eltavan.mmoskilltree.util.TargetPlayer;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Admin command for managing XP boosts (tokens and global boosts).
 */
public class BoostCommand extends AbstractAsyncCommand {

    /**
     * Matched case-insensitively with Locale.ROOT, both in the first switch and again inside the
     * world-thread task.
     */
    private final RequiredArg<String> subcommandArg;
    /**
     * Defaults to the empty string, which executeAsync turns into a zero-length array, so each
     * handler falls through to its own usage message.
     */
    private final DefaultArg<String> argsString;      // Pipe or underscore-separated: player|skill|mult|min|scope or skill|mult|min
    /**
     * Read as a string and parsed in executeAsync, so that a non-numeric value or a value below 1
     * gets its own error text. Only handleGive uses the result.
     */
    private final OptionalArg<String> quantityArg;    // Optional quantity override for give command
    private final OptionalArg<String> worldArg;       // Here for backwards compat (ignored)

    /**
     * Registers the primary name mmoboost with the alias boost, then declares the arguments in the
     * order the usage strings show.
     */
    public BoostCommand() {
        super("mmoboost", "Admin command for managing XP boosts");
        addAliases("boost");

        subcommandArg = withRequiredArg("subcommand", "give|global|list|clear|status", ArgTypes.STRING);
        argsString = withDefaultArg("args",
            "Pipe or underscore-separated arguments (use | or _ between values)",
            ArgTypes.STRING, "", "");
        quantityArg = withOptionalArg("quantity",
            "Number of tokens to give (default 1)", ArgTypes.STRING);
        // Here for backwards compatibility - not used
        worldArg = withOptionalArg("world", "here for backwards compat", ArgTypes.STRING);
    }

    /**
     * The returned future is always already completed. For give, clear and status it completes
     * before the queued world task has run, so callers cannot wait on those results.
     */
    @Nonnull
    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // Permission check - allow console or players with admin permission
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        // Null for console or any other non-player sender. Later code passes it to resolveWorld
        // and treats null as "Console" when naming the activator.
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;
        boolean isConsoleLike = !isPlayer;

        // Only player senders are checked, so a non-player sender is always allowed through.
        if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String subcommand = subcommandArg.get(ctx);
        // Console gets plain text and players get yellow text. Both return without touching any
        // boosts.
        if (subcommand == null || subcommand.isEmpty()) {
            if (isConsoleLike) {
                ctx.sendMessage(Message.raw("Usage: /mmoboost <give|global|list|clear|status> --args=<a|b|c> (separate values with | or _)"));
            } else {
                ctx.sendMessage(Message.raw("Usage: /mmoboost <give|global|list|clear|status> --args=<a|b|c>").color(Color.YELLOW));
            }
            return CompletableFuture.completedFuture(null);
        }

        // Parse args - supports both public-style (pipe) and console-style (underscore) separators
        // Priority: pipe > underscore (for multiple args) > single value (if no separators)
        // Special: clear and status subcommands use single --args value (no splitting)
        String argsValue = argsString.get(ctx);
        // Splitting rule by example: "Steve|mining|2|30" gives four values. "Steve_mining_2_30"
        // also gives four. For clear or status, "Old_Steve" stays one value. String.split drops
        // trailing empty pieces, so "a|b|" yields two values, while "a||b" keeps an empty middle
        // value.
        String[] args;
        if (argsValue != null && !argsValue.isEmpty()) {
            if (argsValue.contains("|")) {
                // Pipe separator - use for multiple arguments
                args = argsValue.split("\\|");
            } else if (isSingleArgSubcommand(subcommand)) {
                // Single-arg subcommands (clear, status) - don't split on underscore
                // This handles console where player names may contain underscores
                args = new String[]{argsValue};
            } else {
                // Underscore separator - use for multiple arguments (console-friendly)
                args = argsValue.split("_");
            }
        } else {
            // No --args at all: handlers see length 0. clear then clears global boosts, and status
            // shows the sender's own boosts.
            args = new String[0];
        }

        // Parse optional quantity argument (default 1)
        String quantityStr = quantityArg.get(ctx);
        // Parsed for every subcommand so that an invalid value is rejected early, even though only
        // give uses it.
        int quantity = 1;
        if (quantityStr != null && !quantityStr.isEmpty()) {
            try {
                // "3" gives three tokens per recipient. "0" or "-2" fail the lower bound, and text
                // or values beyond int range land in the NumberFormatException branch.
                quantity = Integer.parseInt(quantityStr);
                if (quantity < 1) {
                    ctx.sendMessage(Message.raw("Quantity must be at least 1.").color(Color.RED));
                    return CompletableFuture.completedFuture(null);
                }
            } catch (NumberFormatException e) {
                ctx.sendMessage(Message.raw("Invalid quantity: " + quantityStr).color(Color.RED));
                return CompletableFuture.completedFuture(null);
            }
        }

        // Resolve world for thread dispatch
        World world = PlayerLookupUtil.resolveWorld(senderRef);

        // Handle global/list separately (no world dispatch needed)
        final int finalQuantity = quantity;

        // global and list do not need any world, so they run before the world-null check and still
        // work when resolveWorld finds nothing.
        switch (subcommand.toLowerCase(Locale.ROOT)) {
            case "global" -> {
                handleGlobal(ctx, senderRef, args, isConsoleLike);
                return CompletableFuture.completedFuture(null);
            }
            case "list" -> {
                handleList(ctx, isConsoleLike);
                return CompletableFuture.completedFuture(null);
            }
            default -> { /* give, clear, status need world dispatch */ }
        }

        // Reached for give, clear, status and also unknown subcommands. An unknown subcommand with
        // no world therefore reports "No world available" instead of the unknown-subcommand text.
        if (world == null) {
            ctx.sendMessage(Message.raw("No world available. Are any players online?").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        // Execute on world thread
        world.execute(() -> {
            // Runs later on the world's thread, which is why player lookups and skill-component
            // reads happen only inside these handlers. The lambda captures args, world and
            // quantity, so it needs the final copies made above.
            switch (subcommand.toLowerCase(Locale.ROOT)) {
                case "give" -> handleGive(ctx, senderRef, world, args, isConsoleLike, finalQuantity);
                case "clear" -> handleClear(ctx, world, args, isConsoleLike);
                case "status" -> handleStatus(ctx, senderRef, world, args, isConsoleLike);
                default -> {
                    if (isConsoleLike) {
                        ctx.sendMessage(Message.raw("Unknown subcommand: " + subcommand));
                    } else {
                        ctx.sendMessage(Message.raw("Unknown subcommand. Use: give|global|list|clear|status").color(Color.RED));
                    }
                }
            }
        });

        return CompletableFuture.completedFuture(null);
    }

    /**
     * Check if subcommand uses single --args value (no splitting on underscore).
     * These subcommands have simple single-value parameters that may contain underscores
     * (e.g., player names), so underscore splitting would break them.
     */
    private boolean isSingleArgSubcommand(String subcommand) {
        // Null counts as multi-value, so an underscore-only string would still be split.
        if (subcommand == null) {
            return false;
        }
        return switch (subcommand.toLowerCase(Locale.ROOT)) {
            case "clear", "status" -> true;
            default -> false;
        };
    }

    /**
     * Get the activator name from sender (player username or "Console").
     */
    private String getActivatorName(@Nullable PlayerRef ref, boolean isConsoleLike) {
        // Console-like senders are named "Console" even if a reference were passed. Otherwise the
        // player's username becomes the activator recorded on the token or boost.
        if (isConsoleLike || ref == null) {
            return "Console";
        }
        return ref.getUsername();
    }

    private void handleGive(CommandContext ctx, @Nullable PlayerRef senderRef, World world,
                            String[] args, boolean isConsole, int quantity) {
        // Needs player, target, multiplier and minutes. Scope and effect are optional extra
        // positions, so three values or fewer only print usage.
        if (args.length < 4) {
            String usage = "Usage: /mmoboost give --args=<player|*>|<skill|category|all>|<multiplier>|<minutes>|[scope]|[effect] [--quantity=<n>]";
            ctx.sendMessage(Message.raw(usage).color(isConsole ? Color.WHITE : Color.YELLOW));
            return;
        }

        String targetName = args[0];
        String targetSkillStr = args[1];
        String multiplierStr = args[2];
        String durationStr = args[3];
        // Any fifth value other than "global" (case-insensitive) gives a personal scope, for
        // example "personal", "self" or a typo.
        String scopeStr = args.length > 4 ? args[4] : "personal";
        // Derived from the whole args array by BoostGiveLine and passed unchanged to every
        // awardToken call, including the all-players path.
        String effect = com.eltavan.mmoskilltree.boost.BoostGiveLine.effect(args);

        // Parse target skill
        BoostTarget target = BoostTarget.fromPermissionValue(targetSkillStr);
        // A null result means the skill, category or "all" text was not recognised, and nothing is
        // awarded.
        if (target == null) {
            ctx.sendMessage(Message.raw("Invalid target: " + targetSkillStr).color(Color.RED));
            return;
        }

        // Parse multiplier (supports underscore for decimals in console: 0_5 = 0.5)
        double multiplier;
        try {
            // Turns "1_5" into 1.5. This only helps when pipes separate the values: under
            // underscore splitting, "1_5" would already have been cut into two values.
            multiplier = Double.parseDouble(multiplierStr.replace('_', '.'));
            // Zero and negatives reuse the catch below, so they report "Invalid multiplier"
            // exactly like unparsable text.
            if (multiplier <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            ctx.sendMessage(Message.raw("Invalid multiplier: " + multiplierStr).color(Color.RED));
            return;
        }

        // Parse duration
        int durationMinutes;
        try {
            // Whole minutes only. "1.5" fails parseInt, and 0 or negatives are rejected through
            // the same catch.
            durationMinutes = Integer.parseInt(durationStr);
            if (durationMinutes <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            ctx.sendMessage(Message.raw("Invalid duration: " + durationStr).color(Color.RED));
            return;
        }

        // Parse scope
        BoostScope scope = "global".equalsIgnoreCase(scopeStr) ? BoostScope.ALL_PLAYERS : BoostScope.SELF;

        // Looked up only after all parsing has succeeded, so invalid input never reaches the
        // service.
        XpBoostService boostService = XpBoostService.getInstance();
        String activatorName = getActivatorName(senderRef, isConsole);

        // A literal "*" targets every player in the resolved world only, not players in other
        // worlds.
        if ("*".equals(targetName)) {
            // Give to all online players
            int count = giveTokenToAllPlayers(world, boostService, target, scope, multiplier, durationMinutes, activatorName, quantity, effect);
            String scopeLabel = scope == BoostScope.ALL_PLAYERS ? "global" : "personal";
            // The all-players message puts the quantity as " (x3)" after "token". The
            // single-player message further down uses " x3" without brackets.
            String quantityLabel = quantity > 1 ? String.format(Locale.ROOT, " (x%d)", quantity) : "";
            String msg = String.format(Locale.ROOT, "Gave %sx %s boost token%s to %d players (%dmin, %s)",
                SkillDisplayUtil.formatMultiplier(multiplier), target.getDisplayName(), quantityLabel, count, durationMinutes, scopeLabel);
            ctx.sendMessage(Message.raw(msg).color(Color.GREEN));
        } else {
            // Give to specific player; awardToken returns null when no token could be queued
            TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetName);
            // Both stay null when the named player is not found in this world. awardToken is then
            // called with only the name, and a null return is reported as that name never having
            // connected.
            SkillComponent targetSkills = null;
            PlayerRef targetRef = null;
            if (found != null) {
                Store<EntityStore> store = found.entityRef.getStore();
                targetSkills = MMOSkillTreeAPI.getSkillComponent(store, found.entityRef);
                targetRef = found.playerRef;
            }

            BoostToken lastToken = null;
            // Each iteration awards one token. If an award returns null partway through, any
            // tokens already awarded in earlier iterations are kept, and no success message is
            // sent.
            for (int i = 0; i < quantity; i++) {
                lastToken = boostService.awardToken(targetSkills, targetRef, targetName,
                    target, scope, multiplier, durationMinutes, activatorName, effect);
                if (lastToken == null) {
                    ctx.sendMessage(Message.raw("No player named '" + targetName + "' has ever connected to this server, so no token was queued. Check the spelling, or have them join once and award it again.").color(Color.RED));
                    return;
                }
            }

            String scopeLabel = scope == BoostScope.ALL_PLAYERS ? "global" : "personal";
            String quantityLabel = quantity > 1 ? String.format(Locale.ROOT, " x%d", quantity) : "";
            String msg = String.format(Locale.ROOT, "Gave %sx %s boost token%s to %s (%dmin, %s)",
                SkillDisplayUtil.formatMultiplier(multiplier), target.getDisplayName(), quantityLabel, targetName,
                durationMinutes, scopeLabel);
            ctx.sendMessage(Message.raw(msg).color(Color.GREEN));

            // Only an online target with loaded skill data gets the in-game notification. Offline
            // awards are confirmed to the sender only.
            if (found != null && targetSkills != null) {
                // Notify if online
                Message notifyMsg = Msg.tr("notify.token_received",
                    SkillDisplayUtil.formatMultiplier(multiplier),
                    com.eltavan.mmoskilltree.i18n.Messages.boostTargetNameMsg(target),
                    durationMinutes);
                if (quantity > 1) {
                    notifyMsg = Msg.join(notifyMsg, Msg.raw(" (x" + quantity + ")"));
                }
                NotificationUtil.sendNotification(found.playerRef.getPacketHandler(), notifyMsg.color(Color.GREEN));
            }
        }
    }

    private void handleGlobal(CommandContext ctx, @Nullable PlayerRef senderRef, String[] args, boolean isConsole) {
        // Takes no player and no scope: the boost is always activated with ALL_PLAYERS scope and
        // starts immediately, not as a token.
        if (args.length < 3) {
            String usage = "Usage: /mmoboost global --args=<skill|category|all>|<multiplier>|<minutes>";
            ctx.sendMessage(Message.raw(usage).color(isConsole ? Color.WHITE : Color.YELLOW));
            return;
        }

        String targetSkillStr = args[0];
        String multiplierStr = args[1];
        String durationStr = args[2];

        // Parse target skill
        BoostTarget target = BoostTarget.fromPermissionValue(targetSkillStr);
        if (target == null) {
            ctx.sendMessage(Message.raw("Invalid target: " + targetSkillStr).color(Color.RED));
            return;
        }

        // Parse multiplier (supports underscore for decimals in console: 0_5 = 0.5)
        double multiplier;
        try {
            multiplier = Double.parseDouble(multiplierStr.replace('_', '.'));
            if (multiplier <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            ctx.sendMessage(Message.raw("Invalid multiplier: " + multiplierStr).color(Color.RED));
            return;
        }

        // Parse duration
        int durationMinutes;
        try {
            durationMinutes = Integer.parseInt(durationStr);
            if (durationMinutes <= 0) throw new NumberFormatException();
        } catch (NumberFormatException e) {
            ctx.sendMessage(Message.raw("Invalid duration: " + durationStr).color(Color.RED));
            return;
        }

        XpBoostService boostService = XpBoostService.getInstance();
        String activatorName = getActivatorName(senderRef, isConsole);

        // The final null is the effect argument, so admin global boosts carry no effect.
        var boost = boostService.activateAdminBoost(
            BoostScope.ALL_PLAYERS, target, multiplier, durationMinutes, activatorName, null);

        // A null boost is reported as the global limit being reached. The message shows the
        // service's current count against the configured maximum, for example "Global boost limit
        // reached (3/3)".
        if (boost == null) {
            int current = boostService.getActiveGlobalBoostCount();
            int max = SkillConfig.getInstance().getMaxGlobalBoosts();
            String errMsg = String.format(Locale.ROOT, "Global boost limit reached (%d/%d)", current, max);
            ctx.sendMessage(Message.raw(errMsg).color(Color.RED));
            return;
        }

        String msg = String.format(Locale.ROOT, "Activated %sx %s global boost for %d minutes",
            SkillDisplayUtil.formatMultiplier(multiplier), target.getDisplayName(), durationMinutes);
        ctx.sendMessage(Message.raw(msg).color(Color.GREEN));
    }

    /**
     * Runs on the calling thread and reads only service-wide global boosts, so no world or player
     * lookup is needed.
     */
    private void handleList(CommandContext ctx, boolean isConsole) {
        XpBoostService boostService = XpBoostService.getInstance();
        List<ActiveBoost> globalBoosts = boostService.getActiveGlobalBoosts();

        if (globalBoosts.isEmpty()) {
            ctx.sendMessage(Message.raw("No active global boosts.").color(Color.GRAY));
            return;
        }

        ctx.sendMessage(Message.raw("=== Active Global Boosts ===").color(Color.YELLOW));
        for (ActiveBoost boost : globalBoosts) {
            // Remaining time is read when the list is built, so each line shows the time left at
            // the moment the command ran.
            String timeRemaining = XpBoostService.formatTimeRemaining(boost.getRemainingMs());
            String msg = String.format(Locale.ROOT, "%sx %s (%s) by %s",
                SkillDisplayUtil.formatMultiplier(boost.getMultiplier()),
                boost.getTarget().getDisplayName(),
                timeRemaining,
                boost.getActivatorUsername());
            ctx.sendMessage(Message.raw(msg).color(Color.WHITE));
        }
    }

    /**
     * A name clears that player's personal boosts and tokens. An absent or empty name clears every
     * global boost instead.
     */
    private void handleClear(CommandContext ctx, World world, String[] args, boolean isConsole) {
        String targetName = args.length > 0 ? args[0] : null;
        XpBoostService boostService = XpBoostService.getInstance();

        if (targetName != null && !targetName.isEmpty()) {
            // Clear for specific player
            TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetName);
            // The player must be found in the resolved world. Unlike give, clear never acts on a
            // player by name alone.
            if (found == null) {
                ctx.sendMessage(Message.raw("Player not found: " + targetName).color(Color.RED));
                return;
            }

            Store<EntityStore> store = found.entityRef.getStore();
            SkillComponent targetSkills = MMOSkillTreeAPI.getSkillComponent(store, found.entityRef);
            // If the player is found but has no skill component, nothing is cleared, but the
            // success message is still sent.
            if (targetSkills != null) {
                boostService.clearPersonalBoosts(targetSkills);
                boostService.clearTokens(targetSkills);
            }
            ctx.sendMessage(Message.raw("Cleared boosts and tokens for " + targetName).color(Color.GREEN));
        } else {
            // Clear global boosts
            boostService.clearGlobalBoosts();
            ctx.sendMessage(Message.raw("Cleared all global boosts.").color(Color.GREEN));
        }
    }

    /**
     * A named target is looked up in the resolved world. With no name, the sender's own entity is
     * used, which console senders cannot do.
     */
    private void handleStatus(CommandContext ctx, @Nullable PlayerRef senderRef, World world, String[] args, boolean isConsole) {
        String targetName = args.length > 0 ? args[0] : null;
        XpBoostService boostService = XpBoostService.getInstance();

        SkillComponent targetSkills;
        String displayName;

        if (targetName != null && !targetName.isEmpty()) {
            TargetPlayer found = PlayerLookupUtil.findByUsername(world, targetName);
            if (found == null) {
                ctx.sendMessage(Message.raw("Player not found: " + targetName).color(Color.RED));
                return;
            }

            Store<EntityStore> store = found.entityRef.getStore();
            targetSkills = MMOSkillTreeAPI.getSkillComponent(store, found.entityRef);
            displayName = targetName;
        } else {
            // Show status for sender (only valid for players)
            if (isConsole) {
                ctx.sendMessage(Message.raw("Usage: /mmoboost status --args=<player>"));
                return;
            }
            // A player whose entity reference is unavailable cannot be read, so the command stops
            // with an error.
            Ref<EntityStore> ref = senderRef != null ? senderRef.getReference() : null;
            if (ref == null) {
                ctx.sendMessage(Message.raw("Cannot get your status.").color(Color.RED));
                return;
            }
            Store<EntityStore> store = ref.getStore();
            targetSkills = MMOSkillTreeAPI.getSkillComponent(store, ref);
            // Passing false forces the username, because this branch is only reached for player
            // senders.
            displayName = getActivatorName(senderRef, false);
        }

        // Covers both branches: a found player or sender without a skill component gets this
        // message and no boost listing.
        if (targetSkills == null) {
            ctx.sendMessage(Message.raw("No skill data for " + displayName).color(Color.RED));
            return;
        }

        // The display name is passed along with the component when fetching active boosts. The
        // header and all lines below use that same name.
        List<ActiveBoost> activeBoosts = boostService.getActiveBoostsForPlayer(targetSkills, displayName);
        List<BoostToken> tokens = boostService.getTokens(targetSkills);

        ctx.sendMessage(Message.raw("=== Boost Status: " + displayName + " ===").color(Color.YELLOW));

        // Boost lines print first and token lines after. Only when both lists are empty does the
        // single "none" line appear.
        if (activeBoosts.isEmpty() && tokens.isEmpty()) {
            ctx.sendMessage(Message.raw("No active boosts or tokens.").color(Color.GRAY));
        } else {
            for (ActiveBoost boost : activeBoosts) {
                String timeRemaining = XpBoostService.formatTimeRemaining(boost.getRemainingMs());
                // Only ALL_PLAYERS boosts get the [Global] tag. Personal boosts print without a
                // suffix.
                String scopeTag = boost.getScope() == BoostScope.ALL_PLAYERS ? " [Global]" : "";
                String msg = String.format(Locale.ROOT, "%sx %s (%s)%s",
                    SkillDisplayUtil.formatMultiplier(boost.getMultiplier()),
                    boost.getTarget().getDisplayName(),
                    timeRemaining,
                    scopeTag);
                ctx.sendMessage(Message.raw(msg).color(Color.WHITE));
            }

            for (BoostToken token : tokens) {
                ctx.sendMessage(Message.raw("Token: " + token.getDisplayDescription()).color(Color.CYAN));
            }
        }
    }

    /**
     * Returns the number of players who received tokens, not the number of tokens. For example, 3
     * eligible players with a quantity of 2 return 3 while 6 tokens are awarded.
     */
    private int giveTokenToAllPlayers(World world, XpBoostService boostService,
                                      BoostTarget target, BoostScope scope,
                                      double multiplier, int durationMinutes, String activatorName,
                                      int quantity, @javax.annotation.Nullable String effect) {
        int count = 0;
        for (PlayerRef worldPlayerRef : world.getPlayerRefs()) {
            Ref<EntityStore> entityRef = worldPlayerRef.getReference();
            // Players without a live entity reference are skipped silently and are not counted.
            if (entityRef == null) continue;

            Store<EntityStore> store = entityRef.getStore();
            SkillComponent playerSkills = MMOSkillTreeAPI.getSkillComponent(store, entityRef);
            String username = worldPlayerRef.getUsername();

            // Only players with loaded skill data receive tokens
            if (playerSkills != null) {
                // awardToken's return value is not checked here, so a player is counted and
                // notified even if an award returned null.
                for (int i = 0; i < quantity; i++) {
                    boostService.awardToken(playerSkills, worldPlayerRef, username,
                        target, scope, multiplier, durationMinutes, activatorName, effect);
                }
                count++;

                // Notify player
                Message notifyMsg = Msg.tr("notify.token_received",
                    SkillDisplayUtil.formatMultiplier(multiplier),
                    com.eltavan.mmoskilltree.i18n.Messages.boostTargetNameMsg(target),
                    durationMinutes);
                if (quantity > 1) {
                    notifyMsg = Msg.join(notifyMsg, Msg.raw(" (x" + quantity + ")"));
                }
                // Each recipient is notified right after their awards, inside the world-thread
                // task that handleGive runs on.
                NotificationUtil.sendNotification(worldPlayerRef.getPacketHandler(), notifyMsg.color(Color.GREEN));
            }
        }
        return count;
    }
}
