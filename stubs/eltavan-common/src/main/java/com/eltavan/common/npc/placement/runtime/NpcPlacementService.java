// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.runtime;

import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.NPCPlugin;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Stands placement NPCs up and takes them down through the world's entity store. */
public final class NpcPlacementService {

    private NpcPlacementService() {}

    /** The name placements match a world by. */
    @Nonnull
    public static String worldName(@Nonnull World world) {
        return world.getName();
    }

    /** The NPC role a placement stands: its Role, else its npc id, else its id. */
    @Nullable
    public static String roleFor(@Nonnull NpcPlacementAsset placement) {
        if (placement.getRole() != null && !placement.getRole().isBlank()) return placement.getRole().trim();
        NpcPlacementAsset.Identity identity = placement.getIdentity();
        if (identity != null && identity.getNpcId() != null && !identity.getNpcId().isBlank()) {
            return identity.getNpcId().trim();
        }
        return placement.getId();
    }

    /** Spawns the placement's NPC at a spot; returns its ref, or null when the role is unknown. */
    @Nullable
    public static Ref<EntityStore> spawn(@Nonnull Store<EntityStore> store, @Nonnull NpcPlacementAsset placement,
                                         @Nonnull Vector3d position, float yawDegrees) {
        String role = roleFor(placement);
        if (role == null || !NPCPlugin.get().hasRoleName(role)) return null;
        Pair<Ref<EntityStore>, NPCEntity> spawned = NPCPlugin.get().spawnEntity(store, NPCPlugin.get().getIndex(role),
                position, new Rotation3f(0f, (float) Math.toRadians(yawDegrees), 0f), null, null, null);
        return spawned == null ? null : spawned.first();
    }

    /** The entity's UUID, or null. */
    @Nullable
    public static java.util.UUID uuidOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        UUIDComponent c = store.getComponent(ref, UUIDComponent.getComponentType());
        return c == null ? null : c.getUuid();
    }

    /** Removes the entity when it is still there. */
    public static boolean despawn(@Nonnull Store<EntityStore> store, @Nullable Ref<EntityStore> ref) {
        if (ref == null || !ref.isValid()) return false;
        store.removeEntity(ref, RemoveReason.REMOVE);
        return true;
    }
}
