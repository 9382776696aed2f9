// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.asset;

import com.eltavan.common.world.WhereValidator;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/** The world axis of commerce assets: which loaded world a viewer stands in. */
public final class WhereAxis {

    private WhereAxis() {}

    /** The viewer's world, as the {@code Where} selectors of shops and boards match it. */
    @Nonnull
    public static WhereValidator.LoadedWorld viewer(@Nonnull Store<EntityStore> store) {
        EntityStore es = store.getExternalData();
        World world = es == null ? null : es.getWorld();
        return world == null ? new WhereValidator.LoadedWorld("", null) : WhereValidator.LoadedWorld.of(world);
    }
}
