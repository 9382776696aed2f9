/*
 * Declares read-only accessors over a player's skill state, keyed by skill id string: XP, levels,
 * fractional XP, totals, claimed rewards and ability unlocks.
 */
package com.eltavan.mmoskilltree.player;

import java.util.List;

/**
 * Read-only view of a player's skill state.
 */
public interface PlayerSkills {
    long getXpByName(String skillId);
    int getLevelByName(String skillId);
    double getFractionalXpByName(String skillId);
    long getTotalXp();
    int getTotalLevel();

    int getSummedTotalLevel();

    List<String> getClaimedRewardsByName(String skillId);
    boolean hasClaimedRewardByName(String skillId, int tier);
    boolean hasUnlockedAbility(String abilityId);
}
