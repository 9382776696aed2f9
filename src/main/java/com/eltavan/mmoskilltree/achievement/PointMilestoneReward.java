package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.mmoskilltree.i18n.LocalizedText;
import com.eltavan.mmoskilltree.i18n.TemplateArgs;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A reward granted when a player's total achievement points reach a certain
 * threshold.
 * <p>
 * These rewards represent career progression tiers for achievement hunters.
 * i.e "You've unlocked 500 achievement points! Claim your rewards!"
 */
public class PointMilestoneReward {

    /**
     * Placeholder name that the threshold fills in the description template.
     */
    private static final List<String> AMOUNT_ARG = List.of("@amount");

    /**
     * The achievement point threshold to reach.
     */
    private final int threshold;

    /** Authored {@code TitleKey}; null when unauthored or blank. */
    @Nullable
    private final String titleKey;
    /** Authored {@code DescriptionKey}; null when unauthored or blank. */
    @Nullable
    private final String descriptionKey;
    /**
     * Rewards granted automatically when threshold is reached.
     */
    private final List<RewardSpec> autoClaimRewards;

    /**
     * Rewards available for manual claiming when threshold is reached.
     */
    private final List<RewardSpec> manualClaimRewards;

    public PointMilestoneReward(int threshold,
                                @Nonnull List<RewardSpec> autoClaimRewards,
                                @Nonnull List<RewardSpec> manualClaimRewards) {
        this(threshold, null, null, autoClaimRewards, manualClaimRewards);
    }

    public PointMilestoneReward(int threshold,
                                @Nullable String titleKey,
                                @Nullable String descriptionKey,
                                @Nonnull List<RewardSpec> autoClaimRewards,
                                @Nonnull List<RewardSpec> manualClaimRewards) {
        this.threshold = threshold;
        // Blank keys are stored as null, so the getters and the resolvers fall back to defaults.
        // The key is otherwise stored untrimmed.
        this.titleKey = (titleKey == null || titleKey.isBlank()) ? null : titleKey;
        this.descriptionKey = (descriptionKey == null || descriptionKey.isBlank()) ? null : descriptionKey;
        // These are read-only views, not copies. Later changes to the caller's lists show through.
        this.autoClaimRewards = Collections.unmodifiableList(autoClaimRewards);
        this.manualClaimRewards = Collections.unmodifiableList(manualClaimRewards);
    }

    public int getThreshold() {
        return threshold;
    }

    @Nullable
    public String getTitleKey() {
        return titleKey;
    }

    @Nullable
    public String getDescriptionKey() {
        return descriptionKey;
    }

    /** Milestone title: the authored key, else the per-threshold default key. Display only. */
    @Nullable
    public Message resolveTitleMsg() {
        // The default key includes the threshold. For example, 500 gives
        // "points.milestone.500.title", so each rung needs its own lang entry.
        return LocalizedText.resolveMsg(titleKey, "points.milestone." + threshold + ".title", null);
    }

    /** Milestone description: the authored key, else the default key, with the threshold as amount. Display only. */
    @Nullable
    public Message resolveDescriptionMsg() {
        // A single default description key shared by all thresholds. The threshold is passed in as
        // @amount, so 500 fills it with 500.
        return LocalizedText.resolveFormatMsg(descriptionKey, "points.milestone.desc", null,
                TemplateArgs.expandMsg(AMOUNT_ARG, threshold, null));
    }

    @Nonnull
    public List<RewardSpec> getAutoClaimRewards() {
        return autoClaimRewards;
    }

    @Nonnull
    public List<RewardSpec> getManualClaimRewards() {
        return manualClaimRewards;
    }
}
