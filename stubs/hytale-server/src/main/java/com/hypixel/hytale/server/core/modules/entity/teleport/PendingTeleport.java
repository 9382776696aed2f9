// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.teleport;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A teleport sent to the client and not yet confirmed by it. */
public class PendingTeleport implements Component<EntityStore> {
    private static final ComponentType<EntityStore, PendingTeleport> TYPE =
            EntityStore.REGISTRY.registerComponent(PendingTeleport.class, PendingTeleport::new);

    public static ComponentType<EntityStore, PendingTeleport> getComponentType() {
        return TYPE;
    }
}
