// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component;

/** A named slot in the system order; groups run in the order they were created. */
public final class SystemGroup<ECS_TYPE> {
    private final int index;

    SystemGroup(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    @Override
    public String toString() {
        return "SystemGroup[" + index + "]";
    }
}
