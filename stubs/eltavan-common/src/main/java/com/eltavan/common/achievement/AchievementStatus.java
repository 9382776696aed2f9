// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement;

/** A subject's state on an achievement (or a point milestone). */
public enum AchievementStatus {
    LOCKED,
    UNLOCKED,
    CLAIMED;

    /** Unlocked, whether or not its rewards were claimed. */
    public boolean isUnlocked() {
        return this != LOCKED;
    }

    /** Unlocked and its rewards collected. */
    public boolean isClaimed() {
        return this == CLAIMED;
    }
}
