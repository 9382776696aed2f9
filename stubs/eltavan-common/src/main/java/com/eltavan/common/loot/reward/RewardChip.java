// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.reward;

import com.eltavan.common.icon.IconSpec;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How one reward is shown: an item icon (or another icon) and a label.
 *
 * @param iconItemId the item drawn as the icon, or null
 * @param label      the reward's label
 * @param icon       a non-item icon, or null
 */
public record RewardChip(@Nullable String iconItemId, @Nonnull Message label, @Nullable IconSpec icon) {

    @Nonnull
    public static RewardChip of(@Nullable String iconItemId, @Nonnull Message label) {
        return new RewardChip(iconItemId == null || iconItemId.isBlank() ? null : iconItemId, label, null);
    }

    /** A label-only chip. */
    @Nonnull
    public static RewardChip text(@Nonnull Message label) {
        return new RewardChip(null, label, null);
    }

    public boolean hasIcon() {
        return iconItemId != null;
    }
}
