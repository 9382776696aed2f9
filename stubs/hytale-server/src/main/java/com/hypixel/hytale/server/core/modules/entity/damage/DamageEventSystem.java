// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** A system that reacts to {@link Damage} on an entity; its group says when (filter, inspect, ...). */
public abstract class DamageEventSystem extends EntityEventSystem<EntityStore, Damage> {

    protected DamageEventSystem() {
        super(Damage.class);
    }
}
