/*
 * Handles an admin command with two actions chosen by a defaulted argument. The list action shows,
 * for each loaded asset pack, the per-store id counts that AssetStoreRegistrar reports for it. The
 * export action writes content out through ConfigPresetService under a given name. Player senders
 * must pass the admin check before either action runs, while non-player senders skip that check.
 * Both actions send their replies directly, and the returned future is already complete when the
 * method returns.
 */
package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.DefaultArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncWorldCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.eltavan.mmoskilltree.asset.AssetStoreRegistrar;
import com.eltavan.mmoskilltree.config.ConfigPresetService;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * /mmopacks: list the third-party content packs loaded for this module (per-store id counts,
 * grouped by asset pack) and export the current server content as a shippable pack.
 *
 * <pre>
 * /mmopacks                                  list loaded packs + store counts
 * /mmopacks --action=export --name=MyPack    export current quests + achievements into packs/
 * </pre>
 */
public class MmoPacksCommand extends AbstractAsyncWorldCommand {

    /**
     * Defaults to "list", so leaving the action out runs the listing; the value is lower-cased
     * before it is matched.
     */
    private final DefaultArg<String> actionArg;
    /**
     * Defaults to the empty string, which doExport treats like a missing name and answers with a
     * usage line.
     */
    private final DefaultArg<String> nameArg;

    public MmoPacksCommand() {
        super("mmopacks", "Manage MMOSkillTree third-party content packs.");
        addAliases("mmopack");
        // This is a framework-level group gate; executeAsync adds its own admin check for player
        // senders on top of it.
        setPermissionGroups("hytale:WorldEditor");

        this.actionArg = withDefaultArg("action", "list | export", ArgTypes.STRING, "list", "list");
        this.nameArg = withDefaultArg("name", "pack name (for export)", ArgTypes.STRING, "", "");
    }

    @Override
    protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx, @Nonnull World world) {
        // Only PlayerRef senders are checked here, so console or other senders go straight on to
        // the action.
        if (ctx.sender() instanceof PlayerRef pr && !PermissionUtil.hasAdminPermission(pr)) {
            ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
            return CompletableFuture.completedFuture(null);
        }

        String action = actionArg.get(ctx).toLowerCase(Locale.ROOT);
        switch (action) {
            case "export" -> doExport(ctx);
            // Any action other than "export", such as a typo like "lsit", falls back to the
            // listing instead of reporting an error.
            default -> doList(ctx);
        }
        return CompletableFuture.completedFuture(null);
    }

    private void doList(@Nonnull CommandContext ctx) {
        ctx.sendMessage(Message.raw("=== Loaded Asset Packs ===").color(Color.YELLOW));
        int shown = 0;
        for (AssetPack pack : AssetModule.get().getAssetPacks()) {
            Map<String, Integer> counts = AssetStoreRegistrar.countForPack(pack.getName());
            // Packs with no registered ids in any store are skipped and not counted, so shown
            // counts only the packs that contributed content.
            if (counts.isEmpty()) continue;
            shown++;
            // A missing manifest and a manifest without a version both print as "v?".
            String version = pack.getManifest() != null && pack.getManifest().getVersion() != null
                    ? pack.getManifest().getVersion().toString() : "?";
            ctx.sendMessage(Message
                    .raw(pack.getName() + " (v" + version + ")").color(Color.GREEN));
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                ctx.sendMessage(Message
                        .raw("  " + e.getKey() + ": " + e.getValue()).color(Color.GRAY));
            }
        }
        // Reached when no pack had any counts, which includes the case where no packs are loaded
        // at all.
        if (shown == 0) {
            ctx.sendMessage(Message.raw("No MMOSkillTree content packs loaded.").color(Color.GRAY));
            ctx.sendMessage(Message.raw(
                    "Drop a pack in the mods directory and restart. See CONTENT_PACKS.md.").color(Color.GRAY));
        }
    }

    private void doExport(@Nonnull CommandContext ctx) {
        String name = nameArg.get(ctx);
        // Blank also covers the empty default, so --name is in effect required for export.
        if (name == null || name.isBlank()) {
            ctx.sendMessage(Message.raw(
                    "Usage: /mmopacks --action=export --name=<pack>").color(Color.RED));
            return;
        }
        // A null filename is read as nothing to export; otherwise the returned name is shown
        // relative to packs/.
        String filename = ConfigPresetService.getInstance().exportContentPack(name, null, true, true);
        if (filename == null) {
            ctx.sendMessage(Message.raw(
                    "Nothing exported - no custom quests/achievements found.").color(Color.ORANGE));
        } else {
            ctx.sendMessage(Message.raw(
                    "Exported content pack to packs/" + filename).color(Color.GREEN));
            ctx.sendMessage(Message.raw(
                    "Share that zip; drop it in any server's mods directory to load it.").color(Color.GRAY));
        }
    }
}
