package com.eltavan.mmoskilltree.feedback;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.NotificationUtil;
import com.eltavan.common.camera.CameraShakeService;
import com.eltavan.common.ui.toast.ToastablePage;
import com.eltavan.mmoskilltree.ability.util.AbilitySoundUtil;
import com.eltavan.mmoskilltree.config.CombatTextConfig;
import com.eltavan.mmoskilltree.config.FeedbackConfig;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The single fan-out for player-facing event feedback. Call sites emit the event they represent with
 * whatever context they have:
 *
 * <pre>FeedbackService.emit(FeedbackEvent.PARRY,
 *     FeedbackContext.builder(store).anchor(caster).viewer(target)
 *         .combatText(IMPACT_TEXT, angle).build());</pre>
 *
 * Combat text is gated by {@link CombatTextConfig}; sound and camera shake by {@link FeedbackConfig}.
 * Notification and toast delivery are guarded so a failure is only logged.
 */
public final class FeedbackService {

	private FeedbackService() {}

	/** Deliver {@code event} to every channel the {@code ctx} supplies and config enables. */
	public static void emit(@Nonnull FeedbackEvent event, @Nonnull FeedbackContext ctx) {
		// Combat text first — gated on the per-event CombatTextConfig enable + null/empty text.
		// The popup color comes from CombatTextConfig; a null result renders the client default color.
		if (ctx.combatText != null && !ctx.combatText.isEmpty() && isTextEnabled(event)) {
			// A null color falls back to the client default in ColoredCombatTextService.
			String color = CombatTextConfig.getInstance().getColor(event);
			// With a viewer only that player sees it; otherwise every viewer tracking the anchor does.
			ColoredCombatTextService cct = ColoredCombatTextService.getInstance();
			// A viewer without an anchor still shows nothing, because showTo needs a valid anchor.
			if (ctx.viewer != null) {
				cct.showTo(ctx.store, ctx.viewer, ctx.anchor, ctx.combatText, color, ctx.textAngleDeg);
			} else {
				cct.showAbove(ctx.store, ctx.anchor, ctx.combatText, color, ctx.textAngleDeg);
			}
		}

		FeedbackConfig fc = FeedbackConfig.getInstance();
		// The master toggle gates only sound and camera; combat text, notification and toast do
		// not depend on it.
		if (fc.isEnabled()) {
			String sound = fc.getSound(event);
			// getSound is assumed non-null here; an empty string means no sound for this event.
			if (!sound.isEmpty()) {
				Vector3d pos = resolveSoundPos(ctx);
				// With no explicit position and no valid anchor or player entity, the sound is
				// skipped rather than played at the origin.
				if (pos != null) {
					AbilitySoundUtil.playSound(sound, pos, ctx.store, "FEEDBACK:" + event.name());
				}
			}
			String camera = fc.getCameraEffect(event);
			if (!camera.isEmpty() && ctx.playerRef != null) {
				// The config intensity is multiplied by the context intensity.
				CameraShakeService.shake(ctx.playerRef, camera, fc.getCameraIntensity(event) * ctx.cameraIntensity);
			}
		}

		// Notification and toast are wrapped in their own try blocks so one failing never stops
		// the other.
		if (ctx.notification != null && ctx.playerRef != null) {
			try { NotificationUtil.sendNotification(ctx.playerRef.getPacketHandler(), ctx.notification); }
			catch (Throwable t) { SafeLog.fine("FeedbackService notification failed: " + t.getMessage()); }
		}

		if (ctx.toast != null && ctx.playerRef != null) {
			try { ToastablePage.showOnActive(ctx.playerRef.getUuid(), ctx.toast); }
			catch (Throwable t) { SafeLog.fine("FeedbackService toast failed: " + t.getMessage()); }
		}
	}

	/** Per-event combat-text gate from {@link CombatTextConfig} (crits / level-ups toggles; others always on). */
	private static boolean isTextEnabled(@Nonnull FeedbackEvent event) {
		CombatTextConfig ct = CombatTextConfig.getInstance();
		// Only CRIT and LEVEL_UP have toggles; every other event always shows text when the
		// context supplies it.
		switch (event) {
			case CRIT:
				return ct.isCrits();
			case LEVEL_UP:
				return ct.isLevelUps();
			default:
				return true;
		}
	}

	/** Sound origin: explicit position, else the anchor/player entity's transform, else null (skip sound). */
	@Nullable
	private static Vector3d resolveSoundPos(@Nonnull FeedbackContext ctx) {
		if (ctx.soundPosition != null) return ctx.soundPosition;
		try {
			// An invalid anchor falls back to the player's entity rather than skipping the sound.
			Ref<EntityStore> ref = (ctx.anchor != null && ctx.anchor.isValid()) ? ctx.anchor
				: (ctx.playerRef != null ? ctx.playerRef.getReference() : null);
			if (ref == null || !ref.isValid()) return null;
			TransformComponent t = ctx.store.getComponent(ref, TransformComponent.getComponentType());
			return t != null ? t.getPosition() : null;
		} catch (Throwable t) {
			return null;
		}
	}
}
