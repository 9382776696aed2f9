package com.eltavan.mmoskilltree.feedback;

import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The taxonomy of game events that produce player-facing feedback. Each event's sound and camera content is
 * configured in {@link com.eltavan.mmoskilltree.config.FeedbackConfig}; the delivery channels are
 * implemented once in {@link FeedbackService}. Call sites emit by event, e.g.
 * {@code emit(FeedbackEvent.PARRY, ctx)}.
 *
 * <p>A channel fires only when the context supplies it (no {@code playerRef} → no camera/notification;
 * no {@code combatText} → no text), so one emission fans out across everything the caller provides while
 * the config decides whether/what each channel plays.
 */
public enum FeedbackEvent {

	/** A mob death granting a flat kill-XP reward. */
	KILL_XP(null),
	/** A critical hit (crit combat-text is gated by {@code CombatTextConfig.isCrits}). */
	CRIT("#FF3B3B"),
	/** A combo finisher. */
	COMBO_FINISHER(null),
	/** A level-up (combat-text gated by {@code CombatTextConfig.isLevelUps}). */
	LEVEL_UP("#FFD700"),
	/** A quest accepted by the player. */
	QUEST_ACCEPT(null),
	/** A quest abandoned by the player. */
	QUEST_ABANDON(null),
	/** A rare/notable drop. */
	RARE_DROP(null),
	/** A resolved dodge. */
	DODGE(null),
	/** A resolved parry. */
	PARRY(null);

	/** Default combat-text color (CSS hex); null → the client default. */
	@Nullable
	private final String combatTextColor;

	/**
	 * This is only the built-in default; FeedbackService reads the color from CombatTextConfig.
	 */
	FeedbackEvent(@Nullable String combatTextColor) {
		this.combatTextColor = combatTextColor;
	}

	/** Built-in default combat-text color (CSS hex), or null for the client default. */
	@Nullable
	public String combatTextColor() { return combatTextColor; }

	/** Case-insensitive name lookup; null if unknown or null. */
	public static FeedbackEvent fromString(String name) {
		// Uses Locale.ROOT so uppercasing does not depend on the server locale. Unknown names
		// return null rather than throwing.
		if (name == null) return null;
		try {
			return FeedbackEvent.valueOf(name.toUpperCase(Locale.ROOT));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
