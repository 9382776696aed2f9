package com.eltavan.mmoskilltree.achievement;

import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.pages.render.RewardPreview;
import com.eltavan.mmoskilltree.pages.render.RewardPreviewBuilder;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Picks the icon item id for an achievement.
 *
 * <h3>Resolution ladder ({@link #resolve}, first hit wins)</h3>
 * <ol>
 *   <li><b>Authored</b> — the achievement's own {@code Icon}.</li>
 *   <li><b>Chain</b> — the {@code Icon} of the first member of the
 *       achievement's chain.</li>
 *   <li><b>Trigger-derived</b> — a non-meta {@code REACH_LEVEL} achievement
 *       uses its target skill's icon.</li>
 *   <li><b>Category</b> — the configured category icon.</li>
 *   <li><b>Reward</b> — the first reward (auto, then manual) whose preview
 *       has an icon.</li>
 *   <li><b>Generic</b> — {@link #GENERIC_FALLBACK}.</li>
 * </ol>
 *
 * <p>An authored or chain icon equal to {@link AchievementDefinition#ICON_DISABLED}
 * yields {@code null} (no icon).
 */
public final class AchievementIconResolver {

    /** Last-resort icon when nothing else resolves. */
    public static final String GENERIC_FALLBACK = "Ingredient_Bar_Iron";

    private AchievementIconResolver() {}

    /**
     * Resolves the icon item id for {@code def}, or null when the icon is
     * explicitly disabled. See the class header for the ladder order.
     */
    @Nullable
    public static String resolve(@Nonnull AchievementDefinition def) {
        String authored = def.getIcon();
        // An authored icon always decides the result, even when it is the disable marker; the
        // ladder never runs past it.
        if (authored != null) return AchievementDefinition.ICON_DISABLED.equals(authored) ? null : authored;
        if (def.isInChain()) {
            // The chain's first member's authored icon applies to every member.
            java.util.List<AchievementDefinition> chain =
                    AchievementConfig.getInstance().getChain(def.getChainId());
            // The chain may be unknown to the config or empty; either way resolution falls through
            // to the next rung.
            if (chain != null && !chain.isEmpty()) {
                String chainIcon = chain.get(0).getIcon();
                // A chain head without an icon falls through rather than disabling, so members may
                // still get a skill or category icon.
                if (chainIcon != null) {
                    return AchievementDefinition.ICON_DISABLED.equals(chainIcon) ? null : chainIcon;
                }
            }
        }
        // Meta-achievements are skipped, because their trigger and target are the metaBuilder()
        // placeholders.
        if (def.getTriggerType() == ObjectiveType.REACH_LEVEL && !def.isMeta()) {
            String target = def.getTarget();
            if (target != null && !target.isEmpty()) {
                return SkillDisplayUtil.resolveSkillOrAllIconItemId(target);
            }
        }
        String categoryIcon = AchievementConfig.getInstance().getCategoryIcon(def.getCategory());
        // A blank configured category icon counts as none.
        if (categoryIcon != null && !categoryIcon.isBlank()) return categoryIcon;
        // Auto rewards come first, then manual, following the order of getAllRewards().
        for (RewardSpec spec : def.getAllRewards()) {
            try {
                RewardPreview preview = RewardPreviewBuilder.from(spec, null, true, null);
                if (!preview.hasIcon()) continue;
                return preview.itemId();
            } catch (Throwable ignored) {
                // A malformed reward never blocks icon resolution — try the next.
            }
        }
        // Reached only when no rung above produced an icon. A disabled icon returns null earlier
        // and never gets here.
        return GENERIC_FALLBACK;
    }

}
