// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.progress;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Resolves where an entity is for zone-scoped objectives. */
public final class ZoneLocator {

    private ZoneLocator() {}

    /** The entity's world (and the zone inside it, when the world names one), or null when it is in no world. */
    @Nullable
    public static ZoneRef currentZone(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        World world = store.getExternalData().getWorld();
        if (world == null) return null;
        return new ZoneRef(world.getName(), null);
    }
}
