// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.meta;

import java.util.HashMap;
import java.util.Map;

/** Values attached to an owner (e.g. an interaction context) under typed keys. */
public class DynamicMetaStore<T> {
    private final T owner;
    private final Map<MetaKey<?>, Object> values = new HashMap<>();

    public DynamicMetaStore(T owner) {
        this.owner = owner;
    }

    public T getOwner() {
        return owner;
    }

    @SuppressWarnings("unchecked")
    public <V> V getMetaObject(MetaKey<V> key) {
        return (V) values.get(key);
    }

    public <V> void putMetaObject(MetaKey<V> key, V value) {
        values.put(key, value);
    }

    public void removeMetaObject(MetaKey<?> key) {
        values.remove(key);
    }

}
