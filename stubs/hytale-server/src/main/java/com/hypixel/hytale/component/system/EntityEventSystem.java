// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.system;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

/** Handles one event class when it is invoked on an entity its query matches. */
public abstract class EntityEventSystem<ECS_TYPE, EventType extends EcsEvent> implements ISystem<ECS_TYPE> {
    private final Class<EventType> eventType;

    protected EntityEventSystem(Class<EventType> eventType) {
        this.eventType = eventType;
    }

    public Class<EventType> getEventType() {
        return eventType;
    }

    public abstract Query<ECS_TYPE> getQuery();

    public abstract void handle(int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
                                CommandBuffer<ECS_TYPE> commandBuffer, EventType event);

    /** Called by the store with an event already checked to be of {@link #getEventType()}. */
    public void dispatch(int index, ArchetypeChunk<ECS_TYPE> chunk, Store<ECS_TYPE> store,
                         CommandBuffer<ECS_TYPE> commandBuffer, EcsEvent event) {
        handle(index, chunk, store, commandBuffer, eventType.cast(event));
    }
}
