// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

/**
 * The entity side of a world: its {@link Store}. {@link #REGISTRY} is where every entity component
 * type, system group and system lives; engine components register there from their static
 * {@code getComponentType()} (e.g. {@code EntityStore.REGISTRY.registerComponent(Foo.class, Foo::new)}).
 */
public class EntityStore {
    public static final ComponentRegistry<EntityStore> REGISTRY = new ComponentRegistry<>();

    private final World world;
    private final Store<EntityStore> store;

    public EntityStore(World world) {
        this.world = world;
        this.store = new Store<>(REGISTRY, this);
    }

    public World getWorld() {
        return world;
    }

    public Store<EntityStore> getStore() {
        return store;
    }

    /** The entity whose {@link UUIDComponent} holds this uuid, or null. */
    public Ref<EntityStore> getRefFromUUID(UUID uuid) {
        if (uuid == null) return null;
        for (Ref<EntityStore> ref : store.getRefs()) {
            UUIDComponent c = store.getComponent(ref, UUIDComponent.getComponentType());
            if (c != null && uuid.equals(c.getUuid())) return ref;
        }
        return null;
    }
}
