// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.util;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Names an entity for config lookups: an NPC's role name; null for anything else. */
public final class EntityIdentifierUtil {

    private EntityIdentifierUtil() {}

    @Nullable
    public static String getMobId(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return null;
        NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
        if (npc == null) return null;
        String role = npc.getRoleName();
        return role == null || role.isBlank() ? null : role;
    }
}
