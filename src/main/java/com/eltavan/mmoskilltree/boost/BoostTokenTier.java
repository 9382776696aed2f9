package com.eltavan.mmoskilltree.boost;

/**
 * Predefined tiers for boost tokens.
 * Each tier defines default multiplier and duration.
 */
public enum BoostTokenTier {

    /** Minor boost */
    MINOR("Minor", 1.25, 15),

    /** Standard boost */
    STANDARD("Standard", 1.5, 30),

    /** Major boost */
    MAJOR("Major", 2.0, 30),

    /** Grand boost */
    GRAND("Grand", 3.0, 45),

    /** Epic boost */
    EPIC("Epic", 5.0, 60);

    private final String displayName;
    private final double multiplier;
    private final int durationMinutes;

    /**
     * The multiplier is the factor applied to XP and the duration is in minutes, e.g. STANDARD
     * gives 1.5x for 30 minutes.
     */
    BoostTokenTier(String displayName, double multiplier, int durationMinutes) {
        this.displayName = displayName;
        this.multiplier = multiplier;
        this.durationMinutes = durationMinutes;
    }

    public String getDisplayName() {
        return displayName;
    }

    public double getMultiplier() {
        return multiplier;
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    /**
     * Whether tokens of this tier are available globally.
     * Only Minor, Standard and Major qualify.
     */
    public boolean isGlobalAvailable() {
        // EPIC and GRAND are excluded, so only tiers up to a 2.0x multiplier may be granted
        // globally.
        return this == MINOR || this == STANDARD || this == MAJOR;
    }
}
