// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import javax.annotation.Nullable;

/** Item id checks against the loaded item assets. */
public final class ItemIds {

    private ItemIds() {}

    /** Whether an item with this id is loaded; false for null or blank. */
    public static boolean exists(@Nullable String itemId) {
        return itemId != null && !itemId.isBlank() && Item.getAssetMap().getAsset(itemId.trim()) != null;
    }
}
