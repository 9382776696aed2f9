// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.knockback.KnockbackComponent;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayDeque;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * One world: its entities and the players in it. Work handed to {@link #execute} runs on the
 * thread that drives the world, in order: queued tasks run when the host calls {@link #runTasks()},
 * and a task submitted while tasks are running runs in that same pass.
 */
public class World implements Executor {
    private final String name;
    private final UUID uuid;
    private final EntityStore entityStore;
    private final List<PlayerRef> players = new CopyOnWriteArrayList<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final WorldConfig worldConfig;
    private volatile boolean alive = true;
    private final java.util.Map<Long, String> blocks = new java.util.concurrent.ConcurrentHashMap<>();

    public World(String name, UUID uuid) {
        this(name, uuid, new WorldConfig("Default"));
    }

    public World(String name, UUID uuid, WorldConfig worldConfig) {
        this.name = name;
        this.uuid = uuid;
        this.worldConfig = worldConfig;
        this.entityStore = new EntityStore(this);
    }

    /** The block type id at a block position, or null for air. */
    public String getBlock(int x, int y, int z) {
        return blocks.get(blockKey(x, y, z));
    }

    /** Places a block (a null or "Empty" id clears it). */
    public void setBlock(int x, int y, int z, String blockTypeId) {
        if (blockTypeId == null || blockTypeId.equals("Empty")) blocks.remove(blockKey(x, y, z));
        else blocks.put(blockKey(x, y, z), blockTypeId);
    }

    private static long blockKey(int x, int y, int z) {
        return ((long) (x & 0x3FFFFFF) << 38) | ((long) (z & 0x3FFFFFF) << 12) | (y & 0xFFF);
    }

    public WorldConfig getWorldConfig() {
        return worldConfig;
    }

    public String getName() {
        return name;
    }

    public UUID getWorldUuid() {
        return uuid;
    }

    public EntityStore getEntityStore() {
        return entityStore;
    }

    public boolean isAlive() {
        return alive;
    }

    public void setAlive(boolean alive) {
        this.alive = alive;
    }

    /** Players currently in this world. */
    public List<PlayerRef> getPlayerRefs() {
        return List.copyOf(players);
    }

    public void addPlayer(PlayerRef playerRef) {
        players.add(playerRef);
    }

    public void removePlayer(PlayerRef playerRef) {
        players.remove(playerRef);
    }

    @Override
    public void execute(Runnable task) {
        synchronized (tasks) {
            tasks.add(task);
        }
    }

    /** Runs queued tasks until none is left; a failing task is reported and the rest still run. */
    public void runTasks() {
        while (true) {
            Runnable next;
            synchronized (tasks) {
                next = tasks.poll();
            }
            if (next == null) return;
            try {
                next.run();
            } catch (Throwable t) {
                System.err.println("[World " + name + "] task failed: " + t);
                t.printStackTrace();
            }
        }
    }

    /**
     * One game tick: pending tasks; the clock; the engine's own entity work (teleports, knockback
     * into velocity, velocity changes, despawns); the registered ticking systems; tasks they queued.
     */
    public void tick(float dt) {
        runTasks();
        Store<EntityStore> store = entityStore.getStore();
        TimeResource time = store.getResource(TimeResource.getResourceType());
        time.advance(dt);
        for (Ref<EntityStore> ref : store.getRefs()) {
            Teleport teleport = store.getComponent(ref, Teleport.getComponentType());
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
            if (teleport != null) {
                if (transform != null) {
                    transform.setPosition(teleport.getPosition());
                    if (teleport.getRotation() != null) transform.setRotation(teleport.getRotation().toVector());
                }
                store.removeComponent(ref, Teleport.getComponentType());
            }
            Velocity velocity = store.getComponent(ref, Velocity.getComponentType());
            KnockbackComponent knockback = store.getComponent(ref, KnockbackComponent.getComponentType());
            if (knockback != null) {
                if (velocity != null) {
                    velocity.addInstruction(knockback.getVelocity(), knockback.getVelocityConfig(), knockback.getVelocityType());
                }
                store.removeComponent(ref, KnockbackComponent.getComponentType());
            }
            if (velocity != null) velocity.applyInstructions();
            DespawnComponent despawn = store.getComponent(ref, DespawnComponent.getComponentType());
            if (despawn != null && !time.getNow().isBefore(despawn.getDespawn())) {
                store.removeEntity(ref, RemoveReason.REMOVE);
            }
        }
        store.tick(dt);
        runTasks();
    }

    @Override
    public String toString() {
        return "World[" + name + "]";
    }
}
