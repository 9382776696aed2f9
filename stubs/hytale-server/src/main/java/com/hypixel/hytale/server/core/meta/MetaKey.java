// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.meta;

/** A typed key of a {@link DynamicMetaStore}. */
public final class MetaKey<T> {
    private final String name;

    public MetaKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "MetaKey[" + name + "]";
    }
}
