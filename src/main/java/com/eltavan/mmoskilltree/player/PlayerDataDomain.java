package com.eltavan.mmoskilltree.player;

/**
 * Domains of a player's persisted data. Callers name a domain when they
 * {@link PlayerSession#markDirty(PlayerDataDomain)} and let the backend persist what it governs.
 */
public enum PlayerDataDomain {

    /** The core {@code SkillComponent}. */
    SKILLS,

    /** {@code StatisticsComponent}. */
    STATISTICS,

    /** Quest + achievement progress — {@code ZigProgressComponent}. */
    PROGRESS,

    /** Station flair — {@code ZigFlairComponent}. */
    STATIONS,

    /** HUD settings — {@code PlayerSettingsComponent}. */
    HUD
}
