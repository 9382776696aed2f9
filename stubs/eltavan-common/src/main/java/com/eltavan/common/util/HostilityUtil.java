// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Whether one entity counts as hostile towards another: NPCs are hostile towards players and other
 * entities; players are not treated as hostile (no PvP notion here); nothing is hostile towards itself.
 */
public final class HostilityUtil {

    private HostilityUtil() {}

    public static boolean isHostileTowards(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> entity,
                                           @Nullable Ref<EntityStore> towards) {
        if (entity == null || !entity.isValid()) return false;
        if (towards != null && entity.equals(towards)) return false;
        if (store.getComponent(entity, PlayerRef.getComponentType()) != null) return false;
        return store.getComponent(entity, NPCEntity.getComponentType()) != null;
    }
}
