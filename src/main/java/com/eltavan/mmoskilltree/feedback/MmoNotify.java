package com.eltavan.mmoskilltree.feedback;

import com.hypixel.hytale.protocol.ItemWithAllMetadata;
import com.hypixel.hytale.protocol.packets.interface_.NotificationStyle;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.mmoskilltree.ability.cast.CasterContext;
import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Category-gated notification emitter. Each helper checks whether the player's {@link SkillComponent} has the
 * relevant {@link NotificationCategory} enabled and only sends when it is (no component = enabled).
 *
 * <p>Overloads without an explicit {@code tag} use {@link NotificationCategory#feedTag()}. The
 * {@link CasterContext} overloads take the gate from {@code ctx.skills()} and do nothing without a player
 * caster.</p>
 */
public final class MmoNotify {

	private MmoNotify() {}

	/** True when {@code cat} is disabled in {@code skills} (skips the send). Null-safe: no component = not gated. */
	private static boolean gated(@Nullable SkillComponent skills, @Nonnull NotificationCategory cat) {
		// Gating only blocks when a component exists and disables the category; a null component
		// always sends.
		return skills != null && !skills.isNotifEnabled(cat);
	}

	// ---- single-label ----

	/** Tag = {@code cat.feedTag()}. */
	public static void send(@Nullable SkillComponent skills, @Nonnull PlayerRef playerRef,
							@Nonnull NotificationCategory cat, @Nonnull Message primary) {
		// Uses the category's feed tag, so notifications with the same tag share it in the feed.
		send(skills, playerRef, cat, primary, cat.feedTag());
	}

	/** Explicit-tag variant for sites that extend the base tag (e.g. {@code "ability.cooldown"}). */
	public static void send(@Nullable SkillComponent skills, @Nonnull PlayerRef playerRef,
							@Nonnull NotificationCategory cat, @Nonnull Message primary, @Nullable String tag) {
		if (gated(skills, cat)) return;
		// Style is always Default; icon path and item icon are null in this overload.
		NotificationUtil.sendNotification(playerRef.getPacketHandler(), primary, null, null, null,
			NotificationStyle.Default, tag);
	}

	// ---- primary + secondary ----

	public static void send(@Nullable SkillComponent skills, @Nonnull PlayerRef playerRef,
							@Nonnull NotificationCategory cat, @Nonnull Message primary, @Nonnull Message secondary) {
		send(skills, playerRef, cat, primary, secondary, cat.feedTag());
	}

	public static void send(@Nullable SkillComponent skills, @Nonnull PlayerRef playerRef,
							@Nonnull NotificationCategory cat, @Nonnull Message primary, @Nonnull Message secondary,
							@Nullable String tag) {
		if (gated(skills, cat)) return;
		NotificationUtil.sendNotification(playerRef.getPacketHandler(), primary, secondary, null, null,
			NotificationStyle.Default, tag);
	}

	// ---- primary + secondary + icon path ----

	public static void withIcon(@Nullable SkillComponent skills, @Nonnull PlayerRef playerRef,
								@Nonnull NotificationCategory cat, @Nonnull Message primary,
								@Nonnull Message secondary, @Nonnull String iconPath) {
		withIcon(skills, playerRef, cat, primary, secondary, iconPath, cat.feedTag());
	}

	public static void withIcon(@Nullable SkillComponent skills, @Nonnull PlayerRef playerRef,
								@Nonnull NotificationCategory cat, @Nonnull Message primary,
								@Nonnull Message secondary, @Nonnull String iconPath, @Nullable String tag) {
		if (gated(skills, cat)) return;
		NotificationUtil.sendNotification(playerRef.getPacketHandler(), primary, secondary, iconPath, null,
			NotificationStyle.Default, tag);
	}

	// ---- primary + secondary + item icon ----

	public static void withItem(@Nullable SkillComponent skills, @Nonnull PlayerRef playerRef,
								@Nonnull NotificationCategory cat, @Nonnull Message primary,
								@Nonnull Message secondary, @Nonnull ItemWithAllMetadata itemIcon) {
		withItem(skills, playerRef, cat, primary, secondary, itemIcon, cat.feedTag());
	}

	public static void withItem(@Nullable SkillComponent skills, @Nonnull PlayerRef playerRef,
								@Nonnull NotificationCategory cat, @Nonnull Message primary,
								@Nonnull Message secondary, @Nonnull ItemWithAllMetadata itemIcon, @Nullable String tag) {
		if (gated(skills, cat)) return;
		NotificationUtil.sendNotification(playerRef.getPacketHandler(), primary, secondary, null, itemIcon,
			NotificationStyle.Default, tag);
	}

	// ---- CasterContext convenience (gate from ctx.skills(); tag = cat.feedTag()) ----

	/** Requires a player caster (no-op otherwise). */
	public static void send(@Nonnull CasterContext ctx, @Nonnull NotificationCategory cat, @Nonnull Message primary) {
		// A non-player caster has no client to notify, so this returns silently.
		PlayerRef player = ctx.player();
		if (player == null) return;
		send(ctx.skills(), player, cat, primary);
	}

	public static void send(@Nonnull CasterContext ctx, @Nonnull NotificationCategory cat,
							@Nonnull Message primary, @Nonnull Message secondary) {
		PlayerRef player = ctx.player();
		if (player == null) return;
		send(ctx.skills(), player, cat, primary, secondary);
	}

	public static void withIcon(@Nonnull CasterContext ctx, @Nonnull NotificationCategory cat,
								@Nonnull Message primary, @Nonnull Message secondary, @Nonnull String iconPath) {
		PlayerRef player = ctx.player();
		if (player == null) return;
		withIcon(ctx.skills(), player, cat, primary, secondary, iconPath);
	}

	public static void withItem(@Nonnull CasterContext ctx, @Nonnull NotificationCategory cat,
								@Nonnull Message primary, @Nonnull Message secondary, @Nonnull ItemWithAllMetadata itemIcon) {
		PlayerRef player = ctx.player();
		if (player == null) return;
		withItem(ctx.skills(), player, cat, primary, secondary, itemIcon);
	}

}
