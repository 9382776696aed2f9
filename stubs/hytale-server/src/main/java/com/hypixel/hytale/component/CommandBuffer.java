// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EcsEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Changes a system asks for while the store is being iterated: reads go straight to the store,
 * writes are queued and applied in order by {@link #consume()}.
 */
public class CommandBuffer<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final List<Consumer<Store<ECS_TYPE>>> queue = new ArrayList<>();

    public CommandBuffer(Store<ECS_TYPE> store) {
        this.store = store;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    @Override
    public ECS_TYPE getExternalData() {
        return store.getExternalData();
    }

    @Override
    public <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(ref, type);
    }

    /** Returns the existing component, or a new one that is queued to be put on the entity. */
    @Override
    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        T existing = store.getComponent(ref, type);
        if (existing != null) return existing;
        T created = type.newInstance();
        if (created == null) {
            throw new IllegalStateException(type + " has no constructor to create it with");
        }
        queue.add(s -> { if (ref.isValid() && s.getComponent(ref, type) == null) s.putComponent(ref, type, created); });
        return created;
    }

    @Override
    public <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        queue.add(s -> s.addComponent(ref, type, component));
    }

    @Override
    public <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component) {
        queue.add(s -> s.putComponent(ref, type, component));
    }

    @Override
    public <T extends Component<ECS_TYPE>> void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        queue.add(s -> s.removeComponent(ref, type));
    }

    /** Queues the removal; returns whether the entity has the component now. */
    @Override
    public <T extends Component<ECS_TYPE>> boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type) {
        boolean has = ref.isValid() && store.getComponent(ref, type) != null;
        queue.add(s -> s.tryRemoveComponent(ref, type));
        return has;
    }

    @Override
    public Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref) {
        return store.getArchetype(ref);
    }

    @Override
    public <T extends Resource<ECS_TYPE>> T getResource(ResourceType<ECS_TYPE, T> type) {
        return store.getResource(type);
    }

    @Override
    public <E extends EcsEvent> void invoke(Ref<ECS_TYPE> ref, E event) {
        queue.add(s -> s.invoke(ref, event));
    }

    public void removeEntity(Ref<ECS_TYPE> ref, RemoveReason reason) {
        queue.add(s -> { if (ref.isValid()) s.removeEntity(ref, reason); });
    }

    /** Applies the queued changes in order (work queued while applying runs too). */
    public void consume() {
        for (int i = 0; i < queue.size(); i++) {
            queue.get(i).accept(store);
        }
        queue.clear();
    }
}
