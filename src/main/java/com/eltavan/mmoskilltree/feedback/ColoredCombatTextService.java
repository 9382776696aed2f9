package com.eltavan.mmoskilltree.feedback;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.CombatTextUpdate;
import com.hypixel.hytale.server.core.asset.util.ColorParseUtil;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sends custom-colored combat-text popups ({@link CombatTextUpdate} with {@code color}) anchored to an entity.
 *
 * <ul>
 *   <li>{@link #showTo} — the popup is queued only for the named {@link EntityTrackerSystems.EntityViewer}, anchored
 *       at {@code fixedEntityId}.</li>
 *   <li>{@link #showAbove} — the popup is queued over {@code fixedEntityId} for every viewer tracking it.</li>
 * </ul>
 *
 * No-op if the target entity isn't valid (nothing to anchor to) or the text is empty. The {@code color} is a CSS hex
 * ("#E6C24A"); a blank/unparseable value becomes null (the client default color).
 *
 * <p>Singleton.</p>
 */
public final class ColoredCombatTextService {

	private static final ColoredCombatTextService INSTANCE = new ColoredCombatTextService();

	private ColoredCombatTextService() {}

	public static ColoredCombatTextService getInstance() { return INSTANCE; }

	/**
	 * Show a colored combat-text popup only to {@code viewerEntity}, anchored at {@code fixedEntityId}. Catches
	 * Throwable so a failure only loses a label.
	 */
	public void showTo(@Nonnull Store<EntityStore> store,
	                   @Nullable Ref<EntityStore> viewerEntity,
	                   @Nullable Ref<EntityStore> fixedEntityId,
	                   @Nullable String text, @Nullable String colorHex, float hitAngleDeg) {
		// Both entities must be valid and the text non-empty; otherwise nothing is sent and no
		// error is logged.
		if (viewerEntity == null || !viewerEntity.isValid()) return;
		if (fixedEntityId == null || !fixedEntityId.isValid()) return;
		if (text == null || text.isEmpty()) return;
		try {
			// Only entities carrying an EntityViewer component receive network updates, so a
			// viewer without one gets nothing.
			EntityTrackerSystems.EntityViewer viewer = store.getComponent(viewerEntity, EntityTrackerSystems.EntityViewer.getComponentType());
			if (viewer == null) return; // viewer not network-tracked — nothing to send to
			queueFor(viewer, fixedEntityId, combatText(hitAngleDeg, text, toColor(colorHex)));
		} catch (Throwable t) {
			SafeLog.fine("ColoredCombatText.showTo failed: " + t.getMessage());
		}
	}

	/**
	 * Show a colored combat-text popup anchored over {@code fixedEntityId} to every viewer currently tracking that
	 * entity. Catches Throwable so a failure only loses a label.
	 */
	public void showAbove(@Nonnull Store<EntityStore> store,
	                      @Nullable Ref<EntityStore> fixedEntityId,
	                      @Nullable String text, @Nullable String colorHex, float hitAngleDeg) {
		if (fixedEntityId == null || !fixedEntityId.isValid()) return;
		if (text == null || text.isEmpty()) return;
		try {
			// Visible.visibleTo lists every viewer tracking this entity; without it there is
			// nobody to send to.
			EntityTrackerSystems.Visible visible = store.getComponent(fixedEntityId, EntityTrackerSystems.Visible.getComponentType());
			if (visible == null) return; // entity not tracked by anyone — nothing to broadcast to
			// A single update object is built once and queued to every viewer.
			CombatTextUpdate update = combatText(hitAngleDeg, text, toColor(colorHex));
			for (Map.Entry<Ref<EntityStore>, EntityTrackerSystems.EntityViewer> e : visible.visibleTo.entrySet()) {
				queueFor(e.getValue(), fixedEntityId, update);
			}
		} catch (Throwable t) {
			SafeLog.fine("ColoredCombatText.showAbove failed: " + t.getMessage());
		}
	}

	/** Parse a config CSS hex to the packet {@link Color}, or null if blank/unparseable (→ client default color). */
	@Nullable
	public static Color toColor(@Nullable String hex) {
		if (hex == null || hex.isBlank()) return null;
		// A parse failure becomes null, which renders the client default color rather than
		// throwing. Leading and trailing spaces are trimmed first.
		try { return ColorParseUtil.parseColor(hex.trim()); } catch (RuntimeException unreadable) { return null; }
	}

	/** Queue {@code update} for a single viewer if it can see the entity. */
	private static void queueFor(@Nonnull EntityTrackerSystems.EntityViewer viewer, @Nonnull Ref<EntityStore> fixedEntityId, @Nonnull CombatTextUpdate update) {
		// Queueing for an entity the viewer does not currently see is skipped, so showTo can
		// silently drop a popup.
		if (viewer.visible.contains(fixedEntityId)) viewer.queueUpdate(fixedEntityId, update);
	}

	@Nonnull
	private static CombatTextUpdate combatText(float hitAngleDeg, @Nonnull String text, @Nullable Color color) {
		CombatTextUpdate update = new CombatTextUpdate();
		// hitAngleDeg is passed through unchanged; no range is enforced here.
		update.hitAngleDeg = hitAngleDeg;
		update.text = text;
		update.color = color;
		return update;
	}

}
