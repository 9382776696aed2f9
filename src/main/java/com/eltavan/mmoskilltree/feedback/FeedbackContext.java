package com.eltavan.mmoskilltree.feedback;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.toast.ToastSpec;
import com.eltavan.mmoskilltree.data.SkillComponent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The places/channels a {@link FeedbackService} emission delivers to — a pure inputs record (no logic;
 * the service fans out to the declared channels). Build with {@link #builder(Store)}; set only the
 * channels the event should reach:
 * <ul>
 *   <li>{@code anchor} + optional {@code viewer} — combat text (viewer for a private popup, anchor otherwise)</li>
 *   <li>{@code playerRef} — sound fallback position, camera shake, notification and toast recipient</li>
 *   <li>{@code notification} — a notification message</li>
 *   <li>{@code toast} — a toast shown on the player's active page</li>
 *   <li>{@code soundPosition} — explicit sound origin (else resolved off anchor/playerRef)</li>
 * </ul>
 */
public final class FeedbackContext {

	/** Entity store — used for combat text and the transform lookup (sound position). */
	@Nonnull public final Store<EntityStore> store;
	/**
	 * The entity combat text is anchored to and the first choice for the sound origin.
	 */
	@Nullable public final Ref<EntityStore> anchor;
	/**
	 * When set, combat text is private to this player; when null, it goes to every viewer of the
	 * anchor.
	 */
	@Nullable public final Ref<EntityStore> viewer;
	/**
	 * Without this, camera shake, notification and toast are all skipped, and the sound can only
	 * fall back to the anchor.
	 */
	@Nullable public final PlayerRef playerRef;
	/**
	 * Not read by FeedbackService; it is carried for callers that gate on the player's settings.
	 */
	@Nullable public final SkillComponent skills;
	@Nullable public final String combatText;
	public final float textAngleDeg;
	@Nullable public final Message notification;
	@Nullable public final Vector3d soundPosition;
	/**
	 * Multiplied with the per-event config intensity, e.g. 0.8 config × 0.5 here gives a shake of
	 * 0.4.
	 */
	public final float cameraIntensity;
	@Nullable public final ToastSpec toast;

	/**
	 * Fields are copied once and are final; a built context does not change if the builder is
	 * reused.
	 */
	private FeedbackContext(Builder b) {
		this.store = b.store;
		this.anchor = b.anchor;
		this.viewer = b.viewer;
		this.playerRef = b.playerRef;
		this.skills = b.skills;
		this.combatText = b.combatText;
		this.textAngleDeg = b.textAngleDeg;
		this.notification = b.notification;
		this.soundPosition = b.soundPosition;
		this.cameraIntensity = b.cameraIntensity;
		this.toast = b.toast;
	}

	public static Builder builder(@Nonnull Store<EntityStore> store) {
		return new Builder(store);
	}

	public static final class Builder {
		private final Store<EntityStore> store;
		private Ref<EntityStore> anchor;
		private Ref<EntityStore> viewer;
		private PlayerRef playerRef;
		private SkillComponent skills;
		private String combatText;
		private float textAngleDeg;
		private Message notification;
		private Vector3d soundPosition;
		/**
		 * Defaults to 1.0 so an unset value leaves the configured intensity unchanged.
		 */
		private float cameraIntensity = 1.0f;
		private ToastSpec toast;

		private Builder(@Nonnull Store<EntityStore> store) { this.store = store; }

		public Builder anchor(@Nullable Ref<EntityStore> anchor) { this.anchor = anchor; return this; }
		public Builder viewer(@Nullable Ref<EntityStore> viewer) { this.viewer = viewer; return this; }
		public Builder playerRef(@Nullable PlayerRef playerRef) { this.playerRef = playerRef; return this; }
		public Builder skills(@Nullable SkillComponent skills) { this.skills = skills; return this; }
		/**
		 * Text and angle are set together, so a context with text always carries its angle; the
		 * angle defaults to 0.
		 */
		public Builder combatText(@Nullable String combatText, float angleDeg) {
			this.combatText = combatText;
			this.textAngleDeg = angleDeg;
			return this;
		}
		public Builder notification(@Nullable Message notification) { this.notification = notification; return this; }
		public Builder soundPosition(@Nullable Vector3d soundPosition) { this.soundPosition = soundPosition; return this; }
		public Builder cameraIntensity(float cameraIntensity) { this.cameraIntensity = cameraIntensity; return this; }
		public Builder toast(@Nullable ToastSpec toast) { this.toast = toast; return this; }

		public FeedbackContext build() { return new FeedbackContext(this); }
	}

}
