// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.inventory;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** An item's inheritance line: the item itself, then the item asset it names as Parent, and so on up. */
public final class ItemLineage {

    private ItemLineage() {}

    /** {@code [itemId, parent, grandparent, ...]}; empty for a null id, just the id for an unknown item. */
    @Nonnull
    public static List<String> of(@Nullable String itemId) {
        List<String> out = new ArrayList<>();
        String id = itemId;
        while (id != null && !id.isEmpty() && !out.contains(id)) {
            out.add(id);
            Item item = Item.getAssetMap().getAsset(id);
            AssetExtraInfo.Data data = item == null ? null : item.getData();
            Object parent = data == null ? null : data.getParentKey();
            id = parent == null ? null : parent.toString();
        }
        return out;
    }

    /** The first id of the item's lineage (itself first) that {@code test} accepts, or null. */
    @Nullable
    public static String firstMatching(@Nullable String itemId, @Nonnull Predicate<String> test) {
        for (String id : of(itemId)) {
            if (test.test(id)) return id;
        }
        return null;
    }
}
