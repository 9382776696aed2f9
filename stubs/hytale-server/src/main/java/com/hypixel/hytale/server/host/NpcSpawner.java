// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.host;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;

/** Puts NPC entities in the world, takes dead ones out, and brings dead players back. */
final class NpcSpawner {

    private NpcSpawner() {
    }

    static Ref<EntityStore> spawn(Store<EntityStore> store, String roleId, Vector3d position) {
        NPCPlugin.get().registerRole(roleId); // an NPC the world spawns stands as a loaded role
        Holder<EntityStore> holder = new Holder<>();
        holder.putComponent(UUIDComponent.getComponentType(), new UUIDComponent());
        holder.ensureAndGetComponent(TransformComponent.getComponentType()).setPosition(position);
        holder.ensureAndGetComponent(HeadRotation.getComponentType());
        holder.ensureAndGetComponent(Velocity.getComponentType());
        holder.ensureAndGetComponent(EntityStatsModule.get().getEntityStatMapComponentType());
        holder.putComponent(NPCEntity.getComponentType(), new NPCEntity(roleId));
        return store.addEntity(holder, AddReason.SPAWN);
    }

    /** The NPC's health, or 0 when it has none. */
    static float health(Store<EntityStore> store, Ref<EntityStore> ref) {
        EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        return health == null ? 0f : health.get();
    }

    /** Whether the entity died (the damage systems put a {@link DeathComponent} on it). */
    static boolean isDead(Store<EntityStore> store, Ref<EntityStore> ref) {
        return ref.isValid() && store.getComponent(ref, DeathComponent.getComponentType()) != null;
    }

    /** The corpse goes away. */
    static void removeCorpse(Store<EntityStore> store, Ref<EntityStore> ref) {
        store.removeEntity(ref, RemoveReason.REMOVE);
    }

    /** A dead player comes back: no longer dead, at full health. */
    static void respawn(Store<EntityStore> store, Ref<EntityStore> ref) {
        store.tryRemoveComponent(ref, DeathComponent.getComponentType());
        EntityStatMap stats = store.getComponent(ref, EntityStatsModule.get().getEntityStatMapComponentType());
        EntityStatValue health = stats == null ? null : stats.get(DefaultEntityStatTypes.getHealth());
        if (health != null) health.set(health.getMax());
    }
}
