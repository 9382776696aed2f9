/*
 * Handles the migration command, which finds config and content-pack files written in an older
 * format and reports on them or rewrites them through MigrationRunner. The action word selects
 * scan, owner, pack or report; scan and an unconfirmed owner only read, while owner with
 * confirm=yes calls applyOwner to write files. Each scan or apply returns a Run whose per-status
 * counts, needs-hands rows and report path are rendered by the shared send helpers. All of this
 * runs synchronously inside executeAsync before the completed future is returned.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.migrate.AssetModulePackRoots;
import com.eltavan.mmoskilltree.migrate.MigrationFinding;
import com.eltavan.mmoskilltree.migrate.MigrationRunner;
import com.eltavan.mmoskilltree.migrate.MigrationStatus;
import com.eltavan.mmoskilltree.migrate.PackRoots;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * {@code /mmomigrate} — the in-game migration command.
 *
 * <p>Subcommands: {@code scan}, {@code owner [--confirm=yes] [--verify=true]},
 * {@code pack [--name=<pack>]}, {@code report}.
 */
public class MmoMigrateCommand extends AbstractAsyncCommand {

    /**
     * Colour roles shared by every message: headers, success, items needing action, secondary
     * detail and errors.
     */
    private static final Color HEADER = Color.YELLOW;
    private static final Color GOOD = Color.GREEN;
    private static final Color ATTENTION = Color.ORANGE;
    private static final Color DETAIL = Color.GRAY;
    private static final Color PROBLEM = Color.RED;

    /**
     * Caps how many needs-hands rows are printed to chat; the remainder is only counted.
     */
    private static final int MAX_CHAT_ROWS = 5;

    /**
     * Defaults make a bare invocation a scan of all scopes; confirm defaults to empty, so owner
     * never writes unless confirm is given explicitly.
     */
    private final DefaultArg<String> actionArg;
    private final DefaultArg<String> scopeArg;
    private final DefaultArg<String> confirmArg;
    private final DefaultArg<String> verifyArg;
    private final DefaultArg<String> nameArg;

    public MmoMigrateCommand() {
        super("mmomigrate", "Find and convert content still written in an older shape.");
        // Restricts the command to a permission group; players must additionally pass the admin
        // check in executeAsync.
        this.setPermissionGroups("hytale:WorldEditor");
        this.actionArg = this.withDefaultArg("action", "scan | owner | pack | report", ArgTypes.STRING, "scan", "scan");
        this.scopeArg = this.withDefaultArg("scope", "all | owner | packs (for scan)", ArgTypes.STRING, "all", "all");
        this.confirmArg = this.withDefaultArg("confirm", "yes, to actually write (for owner)", ArgTypes.STRING, "", "");
        this.verifyArg = this.withDefaultArg("verify", "read each written file back (for owner)", ArgTypes.STRING, "true", "true");
        this.nameArg = this.withDefaultArg("name", "pack name (for pack)", ArgTypes.STRING, "", "");
    }

    @Nonnull
    @Override
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx) {
        // Non-player senders skip this check.
        if (ctx.sender() instanceof PlayerRef pr && !PermissionUtil.hasAdminPermission(pr)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(PROBLEM));
            return done();
        }

        // lower maps null to an empty string, and the empty action runs a scan just like the
        // default.
        String action = lower(actionArg.get(ctx));
        switch (action) {
            case "scan", "" -> doScan(ctx);
            case "owner" -> doOwner(ctx);
            case "pack", "packs" -> doPack(ctx);
            case "report" -> doReport(ctx);
            default -> usage(ctx);
        }
        return done();
    }

    private void doScan(@Nonnull CommandContext ctx) {
        // Scope.parse interprets the scope text; only this action reads it.
        MigrationRunner.Scope scope = MigrationRunner.Scope.parse(scopeArg.get(ctx));
        MigrationRunner.Run run = MigrationRunner.scan(scope, packs(), Instant.now());
        ctx.sendMessage(Message.raw("=== Migration scan (nothing was changed) ===").color(HEADER));
        sendCounts(ctx, run);
        // The write hint appears only when at least one file is convertible.
        if (run.count(MigrationStatus.CONVERTED) > 0) {
            ctx.sendMessage(Message.raw("Run /mmomigrate --action=owner --confirm=yes to write the convertible ones.")
                    .color(DETAIL));
        }
        sendNeedsHands(ctx, run);
        sendReportPath(ctx, run.report());
    }

    private void doOwner(@Nonnull CommandContext ctx) {
        // confirm must read exactly yes after trimming and lowercasing, so y or true still gives a
        // dry run; verify stays on unless the value is literally false, so no or 0 still verifies.
        boolean confirmed = "yes".equals(lower(confirmArg.get(ctx)));
        boolean verify = !"false".equals(lower(verifyArg.get(ctx)));

        if (!confirmed) {
            // The dry run always uses OWNER scope, whatever --scope says.
            MigrationRunner.Run run = MigrationRunner.scan(
                    MigrationRunner.Scope.OWNER, packs(), Instant.now());
            ctx.sendMessage(Message.raw("=== Migration: your config folder (nothing was changed) ===").color(HEADER));
            sendCounts(ctx, run);
            sendNeedsHands(ctx, run);
            sendReportPath(ctx, run.report());
            ctx.sendMessage(Message.raw("Re-run with --confirm=yes to write.").color(ATTENTION));
            return;
        }

        // The only path in this command that writes files; verify is passed through to applyOwner.
        MigrationRunner.Run run = MigrationRunner.applyOwner(verify, packs(), Instant.now());
        ctx.sendMessage(Message.raw("=== Migration: your config folder ===").color(HEADER));
        int converted = run.count(MigrationStatus.CONVERTED);
        ctx.sendMessage(Message.raw(converted == 0
                ? "Nothing needed converting."
                : "Converted " + converted + " file(s). A copy of each one as it was is in mods/mmoskilltree/backup/.")
                .color(converted == 0 ? DETAIL : GOOD));
        if (!verify) {
            ctx.sendMessage(Message.raw("Written files were NOT read back: you asked for --verify=false.")
                    .color(ATTENTION));
        }
        sendNeedsHands(ctx, run);
        sendReportPath(ctx, run.report());
        // The restart note is shown only when at least one file was converted.
        if (converted > 0) {
            ctx.sendMessage(Message.raw("Restart the server to load the converted files.").color(ATTENTION));
        }
    }

    private void doPack(@Nonnull CommandContext ctx) {
        String filter = nameArg.get(ctx);
        // filter may be the empty default and is passed to stalePacks as given; the empty-result
        // message changes wording when it is blank.
        java.util.List<MigrationRunner.StalePack> stale = MigrationRunner.stalePacks(packs(), filter);
        ctx.sendMessage(Message.raw("=== Migration: content packs ===").color(HEADER));
        if (stale.isEmpty()) {
            ctx.sendMessage(Message.raw(filter == null || filter.isBlank()
                    ? "No loaded pack carries content in an older shape."
                    : "No loaded pack matching '" + filter + "' carries content in an older shape.")
                    .color(GOOD));
            return;
        }
        for (MigrationRunner.StalePack entry : stale) {
            ctx.sendMessage(Message.raw(entry.pack().name() + ": "
                    + entry.findings().size() + " file(s) in an older shape")
                    .color(ATTENTION));
            // When a pack has no location, its root is printed instead.
            java.nio.file.Path location = entry.pack().location();
            ctx.sendMessage(Message.raw("  on disk: " + (location == null ? entry.pack().root() : location))
                    .color(DETAIL));
        }
        ctx.sendMessage(Message.raw("Upload each pack's zip to https://mod-docs.example/docs/migration-converter/")
                .color(DETAIL));
        ctx.sendMessage(Message.raw("It reads the same families and prints the same outcomes as this command, "
                + "and hands back a converted zip.").color(DETAIL));
    }

    private void doReport(@Nonnull CommandContext ctx) {
        // A null result means no report exists yet.
        java.nio.file.Path report = MigrationRunner.newestReport();
        if (report == null) {
            ctx.sendMessage(Message.raw("No migration report has been written yet. Run /mmomigrate first.")
                    .color(ATTENTION));
            return;
        }
        ctx.sendMessage(Message.raw("=== Newest migration report ===").color(HEADER));
        ctx.sendMessage(Message.raw(report.toString()).color(GOOD));
        String text = MigrationRunner.readReport(report);
        if (text == null) {
            ctx.sendMessage(Message.raw("The file is there but could not be read.").color(PROBLEM));
            return;
        }
        // The report reads as a table; chat wants its rows, not its framing.
        for (String line : text.split("\n")) {
            String trimmed = line.trim();
            // Keeps table rows but drops the separator and the Outcome header row, then swaps
            // pipes for spaces; for example "| Converted | 3 |" prints as "Converted   3".
            if (trimmed.startsWith("|") && !trimmed.startsWith("|---")
                    && !trimmed.startsWith("| Outcome")) {
                ctx.sendMessage(Message.raw("  " + trimmed.replace('|', ' ').trim()).color(DETAIL));
            }
            // Reading stops at the first line starting with "## ", so only rows above that heading
            // reach chat.
            if (trimmed.startsWith("## ")) break;
        }
    }

    /**
     * When all four counts are zero a single all-current message replaces the breakdown; otherwise
     * the first three lines always print, even with zero, and the dropped line only when it is
     * above zero.
     */
    private void sendCounts(@Nonnull CommandContext ctx, @Nonnull MigrationRunner.Run run) {
        int converted = run.count(MigrationStatus.CONVERTED);
        int needsHands = run.count(MigrationStatus.NEEDS_HANDS);
        int atBoot = run.count(MigrationStatus.JAR_HANDLES_IT);
        int dropped = run.count(MigrationStatus.DROPPED);
        if (converted + needsHands + atBoot + dropped == 0) {
            ctx.sendMessage(Message.raw("Everything is already in the current shape.").color(GOOD));
            return;
        }
        ctx.sendMessage(Message.raw(converted + " file(s) can be converted for you").color(GOOD));
        ctx.sendMessage(Message.raw(needsHands + " file(s) need a decision only you can make")
                .color(needsHands == 0 ? DETAIL : ATTENTION));
        ctx.sendMessage(Message.raw(atBoot + " file(s) the mod handles itself at the next start").color(DETAIL));
        if (dropped > 0) {
            ctx.sendMessage(Message.raw(dropped + " leftover file(s) nothing needs").color(DETAIL));
        }
    }

    private void sendNeedsHands(@Nonnull CommandContext ctx, @Nonnull MigrationRunner.Run run) {
        List<MigrationFinding> rows = run.needsHands();
        if (rows.isEmpty()) return;
        ctx.sendMessage(Message.raw("Needs your attention:").color(ATTENTION));
        // With 8 rows, shown is 5, so five rows print followed by "... and 3 more".
        int shown = Math.min(MAX_CHAT_ROWS, rows.size());
        for (int i = 0; i < shown; i++) {
            MigrationFinding row = rows.get(i);
            ctx.sendMessage(Message.raw("  " + row.surface() + " / " + row.file()).color(ATTENTION));
        }
        if (rows.size() > shown) {
            ctx.sendMessage(Message.raw("  ... and " + (rows.size() - shown) + " more, all of them in the report.")
                    .color(DETAIL));
        }
        // Any row whose surface is not the mod's own config folder is treated as a pack file,
        // which adds the pointer to the web converter.
        if (rows.stream().anyMatch(r -> !r.surface().equals("mods/mmoskilltree"))) {
            ctx.sendMessage(Message.raw("Pack files are converted by the web converter: "
                    + "https://mod-docs.example/docs/migration-converter/").color(DETAIL));
        }
    }

    private void sendReportPath(@Nonnull CommandContext ctx, java.nio.file.Path report) {
        // A null path means the runner could not write the report.
        if (report == null) {
            ctx.sendMessage(Message.raw("The report could not be written. Check the server log.").color(PROBLEM));
            return;
        }
        ctx.sendMessage(Message.raw("Full report: " + report).color(GOOD));
    }

    private void usage(@Nonnull CommandContext ctx) {
        ctx.sendMessage(Message.raw("Usage: /mmomigrate [--action=scan --scope=all|owner|packs]"
                + " | --action=owner [--confirm=yes] [--verify=true] | --action=pack [--name=<pack>] | --action=report")
                .color(HEADER));
    }

    @Nonnull
    private static PackRoots packs() {
        // A fresh root set is built on every call, so each action sees the packs loaded at that
        // moment.
        return new AssetModulePackRoots();
    }

    @Nonnull
    private static String lower(String value) {
        // Trims and lowercases with Locale.ROOT; null becomes an empty string so callers can
        // compare without null checks.
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    @Nonnull
    private static CompletableFuture<Void> done() {
        // Every path returns this already-completed future, since all work has finished by the
        // time it is returned.
        return CompletableFuture.completedFuture(null);
    }
}
