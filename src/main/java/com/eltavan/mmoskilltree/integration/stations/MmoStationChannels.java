package com.eltavan.mmoskilltree.integration.stations;

/**
 * Channel and stat ids MMOSkillTree uses on the RpgStations bus. Package-private.
 */
final class MmoStationChannels {

    /** A station posts a fixed amount of XP to grant to the player. The skill to grant
     *  is the contribution's {@code Param}, so one channel fans out to any skill. */
    static final String SKILL_XP = "mmoskilltree:skill_xp";

    /**
     * Channel id for station luck; it must match exactly what stations post.
     */
    static final String STATION_LUCK = "mmoskilltree:station_luck";

    // ---- Station-to-MMO bridge ---------------------------------------------------------

    /** Stat factor id. */
    static final String STAT_FACTOR = "hytale:stat";
    /** Param prefix identifying an MMO luck stat key on the stat channel. */
    static final String LUCK_STAT_PREFIX = "MMO_LUCK";

    /**
     * Holds constants only, so it is never instantiated.
     */
    private MmoStationChannels() {
    }
}
