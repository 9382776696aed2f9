// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.registry;

import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Decides whether a placement may stand in a world right now. */
@FunctionalInterface
public interface PlacementGate {

    /** The placement being decided and the world it would stand in. */
    record GateContext(@Nonnull NpcPlacementAsset placement, @Nonnull World world, @Nonnull Store<EntityStore> store) {}

    /** Allowed, or denied with a reason key. */
    record GateVerdict(boolean isDenied, @Nullable String reasonKey) {
        public static final GateVerdict ALLOW = new GateVerdict(false, null);

        @Nonnull
        public static GateVerdict deny(@Nonnull String reasonKey) {
            return new GateVerdict(true, reasonKey);
        }
    }

    @Nonnull
    GateVerdict decide(@Nonnull GateContext ctx);
}
