// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

import java.util.function.Supplier;

/** Handle of a per-store resource; the store creates the value on first use. */
public final class ResourceType<ECS_TYPE, T extends Resource<ECS_TYPE>> {
    private final Class<T> type;
    private final Supplier<T> factory;

    public ResourceType(Class<T> type, Supplier<T> factory) {
        this.type = type;
        this.factory = factory;
    }

    public Class<T> getTypeClass() {
        return type;
    }

    T create() {
        return factory.get();
    }

    @Override
    public String toString() {
        return "ResourceType[" + type.getSimpleName() + "]";
    }
}
