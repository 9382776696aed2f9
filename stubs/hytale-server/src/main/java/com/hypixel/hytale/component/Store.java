// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.ISystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entities of one world: each a {@link Ref} with its components. Runs the registry's systems:
 * holder systems when {@link #addEntity} adds an entity, event systems when {@link #invoke} hands an event
 * to an entity, ticking systems on {@link #tick}.
 * Changes made by systems go through a {@link CommandBuffer} applied after each system call. A
 * system that throws is reported and the others still run.
 */
public class Store<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final ComponentRegistry<ECS_TYPE> registry;
    private final ECS_TYPE externalData;
    private final Map<Ref<ECS_TYPE>, Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>>> entities = new LinkedHashMap<>();
    private final Map<ResourceType<ECS_TYPE, ?>, Resource<ECS_TYPE>> resources = new HashMap<>();
    private int nextIndex;

    public Store(ComponentRegistry<ECS_TYPE> registry, ECS_TYPE externalData) {
        this.registry = registry;
        this.externalData = externalData;
    }

    @Override
    public ECS_TYPE getExternalData() {
        return externalData;
    }

    public Ref<ECS_TYPE> addEntity(Holder<ECS_TYPE> holder, AddReason reason) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (!(system instanceof HolderSystem<ECS_TYPE> hs)) continue;
            if (hs.getQuery() != null && !hs.getQuery().test(new Archetype<>(holder.components.keySet()))) continue;
            try {
                hs.onEntityAdd(holder, reason, this);
            } catch (RuntimeException e) {
                report(system, e);
            }
        }
        Ref<ECS_TYPE> ref = new Ref<>(this, nextIndex++);
        entities.put(ref, new LinkedHashMap<>(holder.components));
        return ref;
    }

    /** Removes the entity and returns its components as a holder. */
    public Holder<ECS_TYPE> removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> comps = entities.remove(ref);
        Holder<ECS_TYPE> holder = new Holder<>();
        if (comps != null) holder.components.putAll(comps);
        ref.invalidate();
        return holder;
    }

    /** Every entity currently in the store, in the order added. */
    public List<Ref<ECS_TYPE>> getRefs() {
        return new ArrayList<>(entities.keySet());
    }

    private Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> data(Ref<ECS_TYPE> ref) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> comps = ref == null ? null : entities.get(ref);
        if (comps == null) {
            throw new IllegalStateException("Invalid entity reference: " + ref);
        }
        return comps;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        if (type == null) return null;
        return (T) data(ref).get(type);
    }

    @Override
    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        T existing = getComponent(ref, type);
        if (existing != null) return existing;
        T created = type.newInstance();
        if (created == null) {
            throw new IllegalStateException(type + " has no constructor to create it with");
        }
        data(ref).put(type, created);
        return created;
    }

    @Override
    public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> comps = data(ref);
        if (comps.containsKey(type)) {
            throw new IllegalArgumentException("Entity " + ref + " already has " + type);
        }
        comps.put(type, component);
    }

    @Override
    public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        data(ref).put(type, component);
    }

    @Override
    public <T extends Component<ECS_TYPE>> void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        if (data(ref).remove(type) == null) {
            throw new IllegalArgumentException("Entity " + ref + " has no " + type);
        }
    }

    @Override
    public <T extends Component<ECS_TYPE>> boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> comps = entities.get(ref);
        return comps != null && comps.remove(type) != null;
    }

    @Override
    public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        return new Archetype<>(data(ref).keySet());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Resource<ECS_TYPE>> T getResource(ResourceType<ECS_TYPE, T> type) {
        return (T) resources.computeIfAbsent(type, ResourceType::create);
    }

    @Override
    public <E extends EcsEvent> void invoke(Ref<ECS_TYPE> ref, E event) {
        if (ref == null || !ref.isValid()) return;
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (!(system instanceof EntityEventSystem<ECS_TYPE, ?> ees) || !ees.getEventType().isInstance(event)) continue;
            if (!ref.isValid()) return;
            Archetype<ECS_TYPE> archetype = getArchetype(ref);
            if (ees.getQuery() != null && !ees.getQuery().test(archetype)) continue;
            CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
            try {
                ees.dispatch(0, new ArchetypeChunk<>(this, archetype, List.of(ref)), this, buffer, event);
            } catch (RuntimeException e) {
                report(system, e);
            }
            buffer.consume();
        }
    }

    /**
     * One game tick: in system order, each store ticking system once and each entity ticking
     * system over the entities its query matches.
     */
    public void tick(float dt) {
        for (ISystem<ECS_TYPE> system : registry.getSystems()) {
            if (system instanceof TickingSystem<ECS_TYPE> storeTicking) {
                try {
                    storeTicking.tick(dt, this);
                } catch (RuntimeException e) {
                    report(system, e);
                }
                continue;
            }
            if (!(system instanceof EntityTickingSystem<ECS_TYPE> ticking)) continue;
            float systemDt = dt;
            if (ticking instanceof DelayedEntitySystem<ECS_TYPE> delayed) {
                systemDt = delayed.advance(dt);
                if (systemDt <= 0f) continue;
            }
            for (ArchetypeChunk<ECS_TYPE> chunk : chunksMatching(ticking)) {
                CommandBuffer<ECS_TYPE> buffer = new CommandBuffer<>(this);
                for (int i = 0; i < chunk.size(); i++) {
                    if (!chunk.getReferenceTo(i).isValid()) continue;
                    try {
                        ticking.tick(systemDt, i, chunk, this, buffer);
                    } catch (RuntimeException e) {
                        report(system, e);
                    }
                }
                buffer.consume();
            }
        }
    }

    /** A failing system is reported; the other systems still run. */
    private static void report(ISystem<?> system, RuntimeException e) {
        System.err.println("[Store] system " + system.getClass().getName() + " failed: " + e);
        e.printStackTrace();
    }

    private List<ArchetypeChunk<ECS_TYPE>> chunksMatching(EntityTickingSystem<ECS_TYPE> system) {
        Map<Archetype<ECS_TYPE>, List<Ref<ECS_TYPE>>> groups = new LinkedHashMap<>();
        for (Ref<ECS_TYPE> ref : entities.keySet()) {
            Archetype<ECS_TYPE> archetype = getArchetype(ref);
            if (system.getQuery() == null || system.getQuery().test(archetype)) {
                groups.computeIfAbsent(archetype, a -> new ArrayList<>()).add(ref);
            }
        }
        List<ArchetypeChunk<ECS_TYPE>> chunks = new ArrayList<>();
        groups.forEach((archetype, refs) -> chunks.add(new ArchetypeChunk<>(this, archetype, refs)));
        return chunks;
    }
}
