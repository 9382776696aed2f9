/*
 * Declares the single item metadata key MmoAbilityMods through DisposableItemMetadata when
 * register() is called.
 */
package com.eltavan.mmoskilltree.item;

import com.eltavan.common.inventory.DisposableItemMetadata;

public final class ItemBootstrap {

    private ItemBootstrap() {
    }

    public static void register() {
        DisposableItemMetadata.declare(new String[]{"MmoAbilityMods"});
    }
}
