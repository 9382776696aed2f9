// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import java.util.List;

/** Entities of one archetype handed to a system together; systems address them by index. */
public final class ArchetypeChunk<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final Archetype<ECS_TYPE> archetype;
    private final List<Ref<ECS_TYPE>> refs;

    ArchetypeChunk(Store<ECS_TYPE> store, Archetype<ECS_TYPE> archetype, List<Ref<ECS_TYPE>> refs) {
        this.store = store;
        this.archetype = archetype;
        this.refs = refs;
    }

    public Ref<ECS_TYPE> getReferenceTo(int index) {
        return refs.get(index);
    }

    public <T extends Component<ECS_TYPE>> T getComponent(int index, ComponentType<ECS_TYPE, T> type) {
        return store.getComponent(refs.get(index), type);
    }

    public Archetype<ECS_TYPE> getArchetype() {
        return archetype;
    }

    public int size() {
        return refs.size();
    }
}
