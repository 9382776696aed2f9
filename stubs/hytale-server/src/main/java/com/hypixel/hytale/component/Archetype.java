// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import java.util.Collection;
import java.util.Set;

/** The set of component types an entity has. */
public final class Archetype<ECS_TYPE> {
    private final Set<ComponentType<ECS_TYPE, ?>> types;

    Archetype(Collection<ComponentType<ECS_TYPE, ?>> types) {
        this.types = Set.copyOf(types);
    }

    public boolean contains(ComponentType<ECS_TYPE, ?> type) {
        return types.contains(type);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Archetype<?> a && a.types.equals(types);
    }

    @Override
    public int hashCode() {
        return types.hashCode();
    }
}
