package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nullable;

/**
 * Render-ready reward preview built by {@link RewardPreviewBuilder#from} and rendered by
 * {@link RewardListRenderer}.
 *
 * @param itemId          item id for the row's icon, or null when the row is text-only
 * @param quantity        granted stack size
 * @param locked          whether the reward is locked
 * @param levelRequired   required level, or null
 * @param displayName     display name, or null
 * @param description     description line, or null
 * @param fallbackText    prebuilt line text, or null
 * @param overrideTooltip whether the row overrides the default tooltip
 */
public record RewardPreview(
    @Nullable String itemId,
    int quantity,
    boolean locked,
    @Nullable Integer levelRequired,
    @Nullable Message displayName,
    @Nullable Message description,
    @Nullable Message fallbackText,
    boolean overrideTooltip
) {
    /** Whether the reward has an item icon to render. */
    public boolean hasIcon() {
        // Icon presence depends only on the item id, so an empty but non-null id still counts as
        // having an icon.
        return itemId != null;
    }
}
