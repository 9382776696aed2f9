package com.eltavan.mmoskilltree.command;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractAsyncWorldCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.eltavan.mmoskilltree.license.EntitlementGate;
import com.eltavan.mmoskilltree.license.EntitlementResult;
import com.eltavan.mmoskilltree.license.FingerprintService;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.awt.Color;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Command to display the server fingerprint for entitlement registration.
 *
 * <p>This allows server administrators to retrieve their server's fingerprint
 * so they can register it on the MMO Skill Tree website to bind their entitlements
 * to this specific server installation.</p>
 *
 * @see FingerprintService
 */
public class FingerprintCommand extends AbstractAsyncWorldCommand {

    public FingerprintCommand() {
        super("mmofingerprint", "Display server fingerprint for entitlement registration.");
		this.addAliases("fingerprint", "mmofp");
		// Read-only diagnostic, restricted to the WorldEditor group
		this.setPermissionGroups("hytale:WorldEditor");
	}

	@Override
	protected CompletableFuture<Void> executeAsync(@Nonnull CommandContext ctx, @Nonnull World world) {
		// Permission check for players (console always allowed)
		boolean isPlayer = ctx.sender() instanceof PlayerRef;
		PlayerRef senderRef = isPlayer ? (PlayerRef) ctx.sender() : null;

		if (isPlayer && !PermissionUtil.hasAdminPermission(senderRef)) {
			ctx.sendMessage(Message.raw("You need admin permission to use this command.").color(Color.RED));
			return CompletableFuture.completedFuture(null);
		}

		// Compute and display fingerprint
		String fingerprint = FingerprintService.getInstance().computeFingerprint();

		ctx.sendMessage(Message.raw("=== MMO Skill Tree Server Fingerprint ===").color(Color.YELLOW));
		ctx.sendMessage(Message.raw("Your server fingerprint: " + fingerprint).color(Color.GREEN));
		// The empty message is a blank separator line in chat.
		ctx.sendMessage(Message.raw("").color(Color.WHITE));
		ctx.sendMessage(Message.raw("Use this fingerprint when registering your server on the").color(Color.GRAY));
		ctx.sendMessage(Message.raw("MMO Skill Tree website to bind entitlements to this server.").color(Color.GRAY));

		// Show entitlement status
		EntitlementResult result = EntitlementGate.getResult();
		ctx.sendMessage(Message.raw("").color(Color.WHITE));
		ctx.sendMessage(Message.raw("Current entitlement status:").color(Color.CYAN));
		// Orange marks any entitlement result that is not OK; the status text comes from the
		// result itself.
		ctx.sendMessage(Message.raw("  " + result.getStatusMessage()).color(result.isOk() ? Color.GREEN : Color.ORANGE));

		return CompletableFuture.completedFuture(null);
	}
}
