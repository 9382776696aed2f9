package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.eltavan.mmoskilltree.ability.catalog.AbilityCatalog;
import com.eltavan.mmoskilltree.config.AbilitySettingsConfig;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.skilltree.SkillRewardType;
import com.eltavan.mmoskilltree.skilltree.SkillTreeNode;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Single source of truth for which reward choices the page surfaces.
 *
 * <p>Currently the only withheld content is ability unlocks: they are hidden
 * while abilities are disabled for the player ({@link #isVisibleReward}) or
 * when the ability id does not resolve in the catalog.
 */
public final class RewardVisibility {

    private RewardVisibility() {}

    /**
     * @param player the viewing player, or {@code null}; passed through to the
     *               ability settings check.
     * @return {@code true} if the reward should be shown to the player.
     */
    public static boolean isVisibleReward(@Nonnull SkillReward reward, @Nullable Player player) {
        // Only ability unlocks can be withheld; every other reward type is always visible.
        if (reward.getType() != SkillRewardType.ABILITY_UNLOCK) {
            return true;
        }
        // The settings check comes first, so disabled abilities are hidden even when the id
        // resolves.
        if (!AbilitySettingsConfig.getInstance().isEnabledFor(player)) {
            return false;
        }
        return AbilityCatalog.getInstance().getAbility(reward.getId()) != null;
    }

    /** @return number of cards the player actually sees on this node. */
    public static int visibleRewardCount(@Nonnull SkillTreeNode node, @Nullable Player player) {
        int count = 0;
        // Counts only the cards that pass isVisibleReward, so it can be lower than the node's
        // choice count.
        for (SkillReward reward : node.getChoices()) {
            if (isVisibleReward(reward, player)) count++;
        }
        return count;
    }

    /**
     * @return {@code true} if at least one reward on this node should appear in UI.
     */
    public static boolean hasVisibleReward(@Nonnull SkillTreeNode node, @Nullable Player player) {
        return visibleRewardCount(node, player) > 0;
    }

    /**
     * The pick requirement actually satisfiable on this surface: equals
     * {@link SkillTreeNode#getChoicesRequired()} unless cards are withheld, in
     * which case it is capped at the number of visible cards (e.g. 0 if all are
     * withheld).
     */
    public static int effectiveChoicesRequired(@Nonnull SkillTreeNode node, @Nullable Player player) {
        // Capping at the visible count means a player is never asked to pick more cards than are
        // shown, for example 2 required with 1 visible gives 1.
        return Math.min(node.getChoicesRequired(), visibleRewardCount(node, player));
    }
}
