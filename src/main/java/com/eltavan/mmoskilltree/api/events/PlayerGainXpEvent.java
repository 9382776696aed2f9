package com.eltavan.mmoskilltree.api.events;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * Event describing an XP gain by a player in one skill.
 */
public class PlayerGainXpEvent {

    /**
     * The constructor stores every value as given and checks none of them, so nothing here ties
     * finalAmount to baseAmount, xpAfter to xpBefore, or the two levels to the XP totals.
     */
    private final PlayerRef playerRef;
    private final String skillId;
    private final long baseAmount;
    private final long finalAmount;
    private final long xpBefore;
    private final long xpAfter;
    private final int levelBefore;
    private final int levelAfter;

    /**
     * Create a PlayerGainXpEvent.
     *
     * @param playerRef Target player
     * @param skillId Skill ID receiving XP
     * @param baseAmount Original XP amount before scaling
     * @param finalAmount Final XP amount after scaling
     * @param xpBefore Player's XP in this skill before the gain
     * @param xpAfter Player's XP in this skill after the gain
     * @param levelBefore Player's level in this skill before the gain
     * @param levelAfter Player's level in this skill after the gain
     */
    public PlayerGainXpEvent(@Nonnull PlayerRef playerRef, @Nonnull String skillId,
                              long baseAmount, long finalAmount,
                              long xpBefore, long xpAfter,
                              int levelBefore, int levelAfter) {
        // Fields are final and getters return them unchanged, so one instance describes one gain
        // for its whole life.
        this.playerRef = playerRef;
        this.skillId = skillId;
        this.baseAmount = baseAmount;
        this.finalAmount = finalAmount;
        this.xpBefore = xpBefore;
        this.xpAfter = xpAfter;
        this.levelBefore = levelBefore;
        this.levelAfter = levelAfter;
    }

    /**
     * Get the player who gained XP.
     */
    @Nonnull
    public PlayerRef getPlayerRef() {
        return playerRef;
    }

    /**
     * Get the skill ID that received XP.
     */
    @Nonnull
    public String getSkillId() {
        return skillId;
    }

    /**
     * Get the base XP amount before any scaling.
     */
    public long getBaseAmount() {
        return baseAmount;
    }

    /**
     * Get the final XP amount after scaling.
     */
    public long getFinalAmount() {
        return finalAmount;
    }

    /**
     * Get the player's XP in this skill before the gain.
     */
    public long getXpBefore() {
        return xpBefore;
    }

    /**
     * Get the player's XP in this skill after the gain.
     */
    public long getXpAfter() {
        return xpAfter;
    }

    /**
     * Get the player's level in this skill before the gain.
     */
    public int getLevelBefore() {
        return levelBefore;
    }

    /**
     * Get the player's level in this skill after the gain.
     */
    public int getLevelAfter() {
        return levelAfter;
    }

    /**
     * Check if this XP gain resulted in a level-up.
     */
    public boolean isLevelUp() {
        // Strict comparison: an equal level, or a lower one passed in by a caller, reads as no
        // level-up. A jump from 4 to 7 is one level-up event, not three.
        return levelAfter > levelBefore;
    }
}
