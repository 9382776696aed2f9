/*
 * Runs the wallet admin command: executeAsync lowercases the required subcommand and hands it to
 * runList, runBalance or runMutation, checking admin permission for give/take/set only when the
 * sender is a player. Balance reads and edits both find the named player through
 * PlayerLookupUtil.runForOnlineTarget, build a Subject from that player's PlayerRef and Player
 * component, and go through the shared CurrencyEngine from CommerceDefaults. After an edit, the
 * target's SKILLS data is marked dirty and flushed. Every path returns an already completed
 * future. The static buildGiveCommand and parseGiveCommand turn a give into command text and back,
 * with no side effects.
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.commerce.fold.CommerceDefaults;
import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.CurrencyEngine;
import com.eltavan.common.currency.asset.CurrencyAsset;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.CostRenderer;
import com.eltavan.mmoskilltree.player.PlayerDataDomain;
import com.eltavan.mmoskilltree.util.PermissionUtil;
import com.eltavan.mmoskilltree.util.PlayerLookupUtil;

import java.awt.Color;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Administrative wallet tool. {@code /mmocurrency balance|list} is read-only and open to anyone; {@code give}/{@code
 * take}/{@code set} require admin permission when run by a player.
 *
 * usage: {@code /mmocurrency <balance|give|take|set|list> ...}
 */
public class MmoCurrencyCommand extends AbstractAsyncCommand {

    /**
     * Registered once in the constructor and read per invocation with get(ctx); the amount is
     * taken as a string so runMutation can report a non-numeric value in its own words.
     */
    private final RequiredArg<String> subcommandArg;
    private final OptionalArg<String> playerArg;
    private final OptionalArg<String> currencyArg;
    private final OptionalArg<String> amountArg;

    public MmoCurrencyCommand() {
        super("mmocurrency", "Manage wallets. /mmocurrency <balance|give|take|set|list> ...");
        addAliases("currency");
        subcommandArg = withRequiredArg("subcommand", "balance|give|take|set|list", ArgTypes.STRING);
        playerArg = withOptionalArg("player", "Target player username", ArgTypes.STRING);
        currencyArg = withOptionalArg("currency", "Currency id", ArgTypes.STRING);
        amountArg = withOptionalArg("amount", "Amount (long)", ArgTypes.STRING);
    }

    @Nonnull
    @Override
    public CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // A sender that is not a PlayerRef, such as the console, gets a null senderRef and skips
        // the admin check below.
        boolean isPlayer = ctx.sender() instanceof PlayerRef;
        PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;
        String subcommand = subcommandArg.get(ctx);
        // A null subcommand becomes "" so it reaches the default usage branch instead of failing
        // in toLowerCase; Locale.ROOT keeps the case folding the same on any server locale.
        if (subcommand == null) subcommand = "";
        subcommand = subcommand.toLowerCase(Locale.ROOT);

        switch (subcommand) {
            case "list":
                return runList(ctx);
            case "balance":
                return runBalance(ctx, senderRef);
            case "give":
            case "take":
            case "set":
                // Only player senders are checked; a non-player sender goes straight to
                // runMutation.
                if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
                    ctx.sendMessage(Message.raw("You need admin permission for this subcommand.").color(Color.RED));
                    return CompletableFuture.completedFuture(null);
                }
                return runMutation(ctx, subcommand);
            default:
                ctx.sendMessage(Message.raw("Unknown subcommand. Usage: /mmocurrency <balance|give|take|set|list> ...").color(Color.YELLOW));
                return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Lists the enabled currencies with their caps, e.g. an id gold with cap 1000 prints "  gold
     * (<display name>, cap 1000)".
     */
    private CompletableFuture<Void> runList(CommandContext ctx) {
        CurrencyEngine engine = CommerceDefaults.currencyEngine();
        List<CurrencyAsset> all = CurrencyConfig.getInstance().enabled();
        ctx.sendMessage(Message.raw("Currencies (" + all.size() + "):").color(Color.GRAY));
        for (CurrencyAsset asset : all) {
            String id = asset.getId();
            // Assets without an id are skipped here but are still counted in the header's size.
            if (id == null) continue;
            CurrencyDef def = engine.definition(id);
            // A missing engine definition is shown the same way as an uncapped currency.
            String capStr = (def == null || def.isUncapped()) ? "no cap" : ("cap " + def.cap());
            // Show the currency's display name next to its raw id.
            ctx.sendMessage(Msg.join(Msg.raw("  " + id + "  ("),
                    CostRenderer.currencyNameMsg(id),
                    Msg.raw(", " + capStr + ")")));
        }
        return CompletableFuture.completedFuture(null);
    }

    private CompletableFuture<Void> runBalance(CommandContext ctx, PlayerRef senderRef) {
        String target = playerArg.get(ctx);
        // A missing or empty player option means the sender's own wallet.
        boolean self = target == null || target.isEmpty();
        // The console has no wallet of its own, so it must name a player.
        if (self && senderRef == null) {
            ctx.sendMessage(Message.raw("Specify a player when running from console: /mmocurrency balance --player=<name>").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        // Kept final so both lookup callbacks can capture it for their messages.
        final String resolvedTarget = self ? senderRef.getUsername() : target;
        // Null or empty means list every enabled currency; otherwise only that one is shown.
        final String currencyId = currencyArg.get(ctx);

        // A balance is read off the target player's own entity, so the target must be online.
        PlayerLookupUtil.runForOnlineTarget(resolvedTarget, tp -> {
            Store<EntityStore> store = tp.entityRef.getStore();
            Player targetPlayer = store.getComponent(tp.entityRef, Player.getComponentType());
            Subject subject = Subject.of(tp.playerRef, targetPlayer);
            // A null Subject stops the read with a message instead of querying the engine.
            if (subject == null) {
                ctx.sendMessage(Message.raw("No live player to read a balance from: " + resolvedTarget).color(Color.RED));
                return;
            }
            CurrencyEngine engine = CommerceDefaults.currencyEngine();
            if (currencyId != null && !currencyId.isEmpty()) {
                // The id is checked against the engine before the balance is read, so a typo is
                // reported rather than printed as a balance.
                if (engine.definition(currencyId) == null) {
                    ctx.sendMessage(Message.raw("Unknown currency: " + currencyId).color(Color.RED));
                    return;
                }
                long bal = engine.balance(subject, currencyId);
                ctx.sendMessage(Msg.join(Msg.raw(resolvedTarget + " - "), CostRenderer.currencyNameMsg(currencyId),
                        Msg.raw(": " + bal)));
            } else {
                ctx.sendMessage(Message.raw(resolvedTarget + " balances:").color(Color.GRAY));
                // Uses the same enabled list as runList and skips id-less assets in the same way.
                for (CurrencyAsset asset : CurrencyConfig.getInstance().enabled()) {
                    String id = asset.getId();
                    if (id == null) continue;
                    ctx.sendMessage(Msg.join(Msg.raw("  "),
                            CostRenderer.currencyNameMsg(id), Msg.raw(": " + engine.balance(subject, id))));
                }
            }
        }, () -> ctx.sendMessage(Message.raw("Player not found: " + resolvedTarget).color(Color.RED)));
        // Returns at once whether or not the target was found; the outcome is reported only
        // through messages.
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Only give, take and set reach this method, and only after the admin check in executeAsync.
     */
    private CompletableFuture<Void> runMutation(CommandContext ctx, String subcommand) {
        String target = playerArg.get(ctx);
        String currencyId = currencyArg.get(ctx);
        String amountStr = amountArg.get(ctx);
        // Each of the three options must be present; this checks for null only.
        if (target == null || currencyId == null || amountStr == null) {
            ctx.sendMessage(Message.raw("Usage: /mmocurrency " + subcommand + " --player=<name> --currency=<id> --amount=<n>").color(Color.YELLOW));
            return CompletableFuture.completedFuture(null);
        }
        long amount;
        try {
            // Trim allows surrounding spaces; a value outside the long range, e.g.
            // 9223372036854775808, also throws and is reported as not a number.
            amount = Long.parseLong(amountStr.trim());
        } catch (NumberFormatException e) {
            ctx.sendMessage(Message.raw("Amount must be a number: " + amountStr).color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        // Zero passes this check; only negative amounts are refused.
        if (amount < 0) {
            ctx.sendMessage(Message.raw("Amount must be non-negative for " + subcommand + ".").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        // The currency is checked before the player lookup, so an unknown id is reported even when
        // the target is offline.
        if (CommerceDefaults.currencyEngine().definition(currencyId) == null) {
            ctx.sendMessage(Message.raw("Unknown currency: " + currencyId).color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }
        final long finalAmount = amount;
        // A balance lives on the player's own entity, so there is no offline edit: a target that is not online has no
        // entity to write.
        PlayerLookupUtil.runForOnlineTarget(target, tp -> {
            Store<EntityStore> store = tp.entityRef.getStore();
            Player targetPlayer = store.getComponent(tp.entityRef, Player.getComponentType());
            Subject subject = Subject.of(tp.playerRef, targetPlayer);
            if (subject == null) {
                ctx.sendMessage(Message.raw("No live player to edit a balance on: " + target).color(Color.RED));
                return;
            }
            CurrencyEngine engine = CommerceDefaults.currencyEngine();
            switch (subcommand) {
                case "give": {
                    long newBalance = engine.credit(subject, currencyId, finalAmount);
                    ctx.sendMessage(Message.raw("Gave " + finalAmount + " " + currencyId
                            + " to " + target + " (now: " + newBalance + ")"));
                    break;
                }
                case "take": {
                    // debit reports success as a boolean, so the balance is read again afterwards
                    // for both messages.
                    boolean ok = engine.debit(subject, currencyId, finalAmount);
                    long newBalance = engine.balance(subject, currencyId);
                    if (ok) {
                        ctx.sendMessage(Message.raw("Took " + finalAmount + " " + currencyId
                                + " from " + target + " (now: " + newBalance + ")"));
                    } else {
                        // The figure shown is the balance read after the failed debit.
                        ctx.sendMessage(Message.raw("Insufficient balance - " + target
                                + " has " + newBalance + " " + currencyId).color(Color.RED));
                    }
                    break;
                }
                case "set": {
                    // The message reports the value returned by set rather than finalAmount.
                    long newBalance = engine.set(subject, currencyId, finalAmount);
                    ctx.sendMessage(Message.raw("Set " + target + " " + currencyId
                            + " to " + newBalance));
                    break;
                }
                // Not taken from executeAsync, which only passes give, take or set.
                default:
                    break;
            }
            // Runs after every branch, a failed take included, but not when the Subject was null,
            // since that returns early.
            MMOSkillTreePlugin.getInstance().players()
                    .markDirtyAndFlush(tp.playerRef, PlayerDataDomain.SKILLS);
        }, () -> ctx.sendMessage(Message.raw("Player not found, or not online: " + target
                + " (a balance lives on the player's own entity, so an offline edit has nowhere to land)").color(Color.RED)));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Render a currency give as the exact {@code /mmocurrency give} command text - the inverse of {@link #parseGiveCommand}.
     */
    @Nonnull
    public static String buildGiveCommand(@Nonnull String player, @Nonnull String currencyId, long amount) {
        // Round-trips through parseGiveCommand only when player and currencyId contain no
        // whitespace, since the parser splits on it; e.g. ("p1", "gold", 5) gives "/mmocurrency
        // give --player=p1 --currency=gold --amount=5".
        return "/mmocurrency give --player=" + player + " --currency=" + currencyId + " --amount=" + amount;
    }

    /**
     * The decoded fields of an {@code /mmocurrency give <player> <currency> <amount>} command - the inverse of
     * {@link #buildGiveCommand}. {@code amount} defaults to {@code 1} when the command names none.
     */
    public record CurrencyGive(@Nullable String player, @Nonnull String currencyId, long amount) {}

    /**
     * Decode an {@code /mmocurrency give} command (leading {@code /} optional, positional or {@code --opt=value} args)
     * into its receiving player, currency, and amount. Returns {@code null} when the text is not a {@code give} of a
     * named currency. Has no side effects.
     */
    @Nullable
    public static CurrencyGive parseGiveCommand(@Nullable String command) {
        if (command == null) return null;
        String cmd = command.trim();
        if (cmd.isEmpty()) return null;
        if (cmd.startsWith("/")) cmd = cmd.substring(1);
        // Any run of whitespace separates tokens, so extra spaces between arguments are ignored.
        String[] parts = cmd.split("\\s+");
        if (parts.length < 2) return null;
        String base = parts[0].toLowerCase(Locale.ROOT);
        // The base name is matched case-insensitively against the command name and its "currency"
        // alias.
        if (!base.equals("mmocurrency") && !base.equals("currency")) return null;
        if (!parts[1].equalsIgnoreCase("give")) return null;
        // Walk tokens after base + subcommand: pick up positional <player> <currency> <amount>, or any --key=value.
        String player = null;
        String currencyId = null;
        Long amount = null;
        // Counts only tokens that do not start with "--", so options and positionals can be mixed.
        int positional = 0;
        for (int i = 2; i < parts.length; i++) {
            String tok = parts[i];
            if (tok.startsWith("--")) {
                int eq = tok.indexOf('=');
                // Requires a non-empty key before the "="; tokens such as "--=x" or "--player"
                // with no "=" are ignored.
                if (eq > 2) {
                    // The key is case-insensitive, but the value keeps its case.
                    String key = tok.substring(2, eq).toLowerCase(Locale.ROOT);
                    String value = tok.substring(eq + 1);
                    switch (key) {
                        // A later --player overwrites an earlier value, while a positional only
                        // fills an empty slot, so an option wins whichever order they come in.
                        case "player": player = value; break;
                        case "currency": currencyId = value; break;
                        // An unparsable amount is ignored, leaving any earlier value or the
                        // default of 1.
                        case "amount": try { amount = Long.parseLong(value); } catch (NumberFormatException ignored) {} break;
                        default: break;
                    }
                }
            } else {
                // Slots go by position among non-option tokens, so "mmocurrency give
                // --currency=gold 7" puts "7" in the player slot and returns amount 1; a fourth
                // positional or later is ignored.
                switch (positional++) {
                    case 0: if (player == null) player = tok; break;
                    case 1: if (currencyId == null) currencyId = tok; break;
                    case 2: if (amount == null) { try { amount = Long.parseLong(tok); } catch (NumberFormatException ignored) {} } break;
                    default: break;
                }
            }
        }
        // Only the currency is required; the player may be null, e.g. "/currency give" plus
        // "--currency=gold" alone yields (null, gold, 1).
        if (currencyId == null) return null;
        return new CurrencyGive(player, currencyId, amount != null ? amount : 1L);
    }
}
