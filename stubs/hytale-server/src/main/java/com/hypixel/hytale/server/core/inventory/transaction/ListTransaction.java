// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.transaction;

import java.util.List;

/** Several transactions run as one operation; it succeeded when all of them did. */
public class ListTransaction<T extends Transaction> implements Transaction {
    private final boolean succeeded;
    private final List<T> list;

    public ListTransaction(boolean succeeded, List<T> list) {
        this.succeeded = succeeded;
        this.list = List.copyOf(list);
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    @Override
    public boolean wasSlotModified(short slot) {
        for (T t : list) {
            if (t.wasSlotModified(slot)) return true;
        }
        return false;
    }

    public List<T> getList() {
        return list;
    }

    @Override
    public String toString() {
        return "ListTransaction" + list;
    }
}
