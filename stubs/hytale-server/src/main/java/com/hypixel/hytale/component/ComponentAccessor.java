// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EcsEvent;

/** What both a {@link Store} and a {@link CommandBuffer} offer on an entity. */
public interface ComponentAccessor<ECS_TYPE> {

    <T extends Component<ECS_TYPE>> T getComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);

    <T extends Component<ECS_TYPE>> T ensureAndGetComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);

    <T extends Component<ECS_TYPE>> void addComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component);

    <T extends Component<ECS_TYPE>> void putComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type, T component);

    <T extends Component<ECS_TYPE>> void removeComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);

    <T extends Component<ECS_TYPE>> boolean tryRemoveComponent(Ref<ECS_TYPE> ref, ComponentType<ECS_TYPE, T> type);

    Archetype<ECS_TYPE> getArchetype(Ref<ECS_TYPE> ref);

    <T extends Resource<ECS_TYPE>> T getResource(ResourceType<ECS_TYPE, T> type);

    ECS_TYPE getExternalData();

    /** Hands an entity event to the event systems whose query matches the entity. */
    <E extends EcsEvent> void invoke(Ref<ECS_TYPE> ref, E event);
}
