// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

/** Reference to one entity of a {@link Store}; invalid once the entity is removed. */
public final class Ref<ECS_TYPE> {
    private final Store<ECS_TYPE> store;
    private final int index;
    private volatile boolean valid = true;

    Ref(Store<ECS_TYPE> store, int index) {
        this.store = store;
        this.index = index;
    }

    public Store<ECS_TYPE> getStore() {
        return store;
    }

    public int getIndex() {
        return index;
    }

    public boolean isValid() {
        return valid;
    }

    void invalidate() {
        valid = false;
    }

    @Override
    public String toString() {
        return "Ref[" + index + (valid ? "" : " removed") + "]";
    }
}
