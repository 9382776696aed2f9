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
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;
import org.joml.Vector3d;

/** Puts NPC entities in the world and takes dead ones out. */
final class NpcSpawner {

    private NpcSpawner() {
    }

    static Ref<EntityStore> spawn(Store<EntityStore> store, String roleId, Vector3d position) {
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

    static boolean isDead(Store<EntityStore> store, Ref<EntityStore> ref) {
        return ref.isValid() && health(store, ref) <= 0f;
    }

    static void die(Store<EntityStore> store, Ref<EntityStore> ref) {
        store.removeEntity(ref, RemoveReason.REMOVE);
    }
}
