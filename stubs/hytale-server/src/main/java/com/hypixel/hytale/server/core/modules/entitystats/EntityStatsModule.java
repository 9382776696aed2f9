// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entitystats;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nullable;

/** The entity stats module: the stat map component type and stat type lookup. */
public class EntityStatsModule {
    private static final EntityStatsModule INSTANCE = new EntityStatsModule();

    private final ComponentType<EntityStore, EntityStatMap> entityStatMapComponentType =
            EntityStore.REGISTRY.registerComponent(EntityStatMap.class, EntityStatMap::new);

    public static EntityStatsModule get() {
        return INSTANCE;
    }

    public ComponentType<EntityStore, EntityStatMap> getEntityStatMapComponentType() {
        return entityStatMapComponentType;
    }
}
