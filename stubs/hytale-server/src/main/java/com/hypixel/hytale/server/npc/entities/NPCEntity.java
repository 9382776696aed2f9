// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.npc.entities;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** Marks an entity as an NPC playing a role (no AI runs in this stand-in). */
public class NPCEntity implements Component<EntityStore> {
    private static final ComponentType<EntityStore, NPCEntity> TYPE =
            EntityStore.REGISTRY.registerComponent(NPCEntity.class, () -> null);

    private final String roleName;

    public NPCEntity(String roleName) {
        this.roleName = roleName;
    }

    public static ComponentType<EntityStore, NPCEntity> getComponentType() {
        return TYPE;
    }

    /** The role the NPC plays. */
    public String getRoleName() {
        return roleName;
    }

    @Override
    public String toString() {
        return "NPCEntity[" + roleName + "]";
    }
}
