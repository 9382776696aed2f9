// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.npc;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.function.consumer.TriConsumer;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import it.unimi.dsi.fastutil.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** The NPC module: the known NPC roles, by name and index, and spawning NPCs. */
public class NPCPlugin {
    private static final NPCPlugin INSTANCE = new NPCPlugin();

    private final List<String> roleNames = new ArrayList<>();

    public static NPCPlugin get() {
        return INSTANCE;
    }

    /** Makes a role known (as loading its role asset would); returns its index. */
    public synchronized int registerRole(@Nonnull String roleName) {
        int index = roleNames.indexOf(roleName);
        if (index >= 0) return index;
        roleNames.add(roleName);
        return roleNames.size() - 1;
    }

    public synchronized boolean hasRoleName(@Nonnull String roleName) {
        return roleNames.contains(roleName);
    }

    /** The role's index, or -1 for an unknown role. */
    public synchronized int getIndex(@Nonnull String roleName) {
        return roleNames.indexOf(roleName);
    }

    /**
     * Adds an NPC of the role at the position: a transform, a UUID and the {@link NPCEntity}.
     * {@code preAdd} may add components before the entity enters the store, {@code postAdd} runs
     * after. Returns null for an unknown role index.
     */
    @Nullable
    public Pair<Ref<EntityStore>, NPCEntity> spawnEntity(@Nonnull Store<EntityStore> store, int roleIndex,
                                                         @Nonnull Vector3d position, @Nonnull Rotation3f rotation,
                                                         @Nullable String modelId,
                                                         @Nullable TriConsumer<NPCEntity, Holder<EntityStore>, Store<EntityStore>> preAdd,
                                                         @Nullable TriConsumer<NPCEntity, Ref<EntityStore>, Store<EntityStore>> postAdd) {
        String roleName;
        synchronized (this) {
            if (roleIndex < 0 || roleIndex >= roleNames.size()) return null;
            roleName = roleNames.get(roleIndex);
        }
        NPCEntity npc = new NPCEntity(roleName);
        Holder<EntityStore> holder = new Holder<>();
        holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(position), rotation.toVector()));
        holder.addComponent(UUIDComponent.getComponentType(), new UUIDComponent(UUID.randomUUID()));
        holder.addComponent(NPCEntity.getComponentType(), npc);
        if (preAdd != null) preAdd.accept(npc, holder, store);
        Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
        if (postAdd != null) postAdd.accept(npc, ref, store);
        System.out.println("[npc] spawned " + roleName + " at " + position + (modelId != null ? " model " + modelId : "") + " -> " + ref);
        return Pair.of(ref, npc);
    }
}
