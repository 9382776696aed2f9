// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** The physics state of a projectile (no physics runs in this stand-in; the state is only held). */
public class StandardPhysicsProvider implements Component<EntityStore> {
    private static final ComponentType<EntityStore, StandardPhysicsProvider> TYPE =
            EntityStore.REGISTRY.registerComponent(StandardPhysicsProvider.class, StandardPhysicsProvider::new);

    public enum STATE {
        ACTIVE,
        RESTING
    }

    private STATE state = STATE.ACTIVE;

    public static ComponentType<EntityStore, StandardPhysicsProvider> getComponentType() {
        return TYPE;
    }

    public void setState(STATE state) {
        this.state = state;
    }
}
