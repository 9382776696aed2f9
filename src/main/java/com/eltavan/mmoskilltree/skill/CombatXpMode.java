package com.eltavan.mmoskilltree.skill;

/**
 * Controls which combat hits grant XP for a skill.
 */
public enum CombatXpMode {

    DAMAGE_BASED("damage_based"),

    /**
     * Default mode.
     */
    DAMAGE_PLUS_KILL("damage_plus_kill"),

    PER_HIT("per_hit"),

    KILL_ONLY("kill_only");

    private final String id;

    CombatXpMode(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    /**
     * Parse a combat XP mode from its string ID.
     * Unknown or null returns DAMAGE_PLUS_KILL (the default).
     */
    public static CombatXpMode fromId(String id) {
        if (id == null || id.isEmpty()) {
            return DAMAGE_PLUS_KILL;
        }
        for (CombatXpMode mode : values()) {
            // The match is exact and case-sensitive on the lowercase id. "PER_HIT" is unknown and
            // falls back to the default.
            if (mode.id.equals(id)) {
                return mode;
            }
        }
        // Unknown value — fall back
        return DAMAGE_PLUS_KILL;
    }

    /**
     * Map the old legacyKillOnly boolean to the closest CombatXpMode.
     */
    public static CombatXpMode fromLegacyKillOnly(boolean legacyKillOnly) {
        // Legacy false maps to PER_HIT, not to the current default DAMAGE_PLUS_KILL.
        return legacyKillOnly ? KILL_ONLY : PER_HIT;
    }
}
