// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import java.util.LinkedHashMap;
import java.util.Map;

/** The components of an entity that is not (or no longer) in a store. */
public class Holder<ECS_TYPE> {
    final Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> components = new LinkedHashMap<>();

    public Holder() {
    }

    @SuppressWarnings("unchecked")
    public <T extends Component<ECS_TYPE>> T getComponent(ComponentType<ECS_TYPE, T> type) {
        return (T) components.get(type);
    }

    public <T extends Component<ECS_TYPE>> void addComponent(ComponentType<ECS_TYPE, T> type, T component) {
        if (components.containsKey(type)) {
            throw new IllegalArgumentException("Entity already has " + type);
        }
        components.put(type, component);
    }

    public <T extends Component<ECS_TYPE>> void putComponent(ComponentType<ECS_TYPE, T> type, T component) {
        components.put(type, component);
    }

    public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(ComponentType<ECS_TYPE, T> type) {
        T existing = getComponent(type);
        if (existing != null) return existing;
        T created = type.newInstance();
        if (created == null) {
            throw new IllegalStateException(type + " has no constructor to create it with");
        }
        components.put(type, created);
        return created;
    }

    /** The components in the order they were added. */
    public Map<ComponentType<ECS_TYPE, ?>, Component<ECS_TYPE>> getComponents() {
        return java.util.Collections.unmodifiableMap(components);
    }
}
