package com.eltavan.mmoskilltree.feedback;

import javax.annotation.Nullable;

/**
 * The HUD sections this mod renders, and their default visibility. All sections are visible by default.
 */
public enum HudKey {
	/**
	 * Keys are matched case-insensitively by byKey, so two keys differing only in case would be
	 * ambiguous.
	 */
	QUEST("quest", true),
	ABILITY("ability", true),
	DIFFICULTY("difficulty", true),
	NPC("npc", true);

	public final String key;
	public final boolean defaultVisible;

	HudKey(String key, boolean defaultVisible) {
		this.key = key;
		this.defaultVisible = defaultVisible;
	}

	/** The HUD section a {@code key} names, case-insensitively; null if unknown. */
	@Nullable
	public static HudKey byKey(@Nullable String key) {
		if (key == null) return null;
		// A linear scan is fine for four entries; the first match wins.
		for (HudKey k : values()) if (k.key.equalsIgnoreCase(key)) return k;
		return null;
	}
}
