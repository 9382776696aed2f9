// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement;

import com.eltavan.common.loot.reward.RewardSpec;

import java.util.List;

import javax.annotation.Nonnull;

/** A rung of the point ladder: reaching {@code threshold} points pays the auto rewards and offers the claim ones. */
public record AchievementMilestone(int threshold, @Nonnull List<RewardSpec> autoRewards,
                                   @Nonnull List<RewardSpec> claimRewards) {
    public AchievementMilestone {
        autoRewards = List.copyOf(autoRewards);
        claimRewards = List.copyOf(claimRewards);
    }
}
