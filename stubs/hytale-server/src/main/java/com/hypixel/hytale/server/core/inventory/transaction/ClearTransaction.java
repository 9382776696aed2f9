// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

/** Emptying a whole container: the stacks it held before. */
public class ClearTransaction implements Transaction {
    private final boolean succeeded;
    private final ItemStack[] items;

    public ClearTransaction(boolean succeeded, ItemStack[] items) {
        this.succeeded = succeeded;
        this.items = items.clone();
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    @Override
    public boolean wasSlotModified(short slot) {
        return succeeded && slot >= 0 && slot < items.length && !ItemStack.isEmpty(items[slot]);
    }

    /** The stacks before clearing, indexed by slot. */
    @Nullable
    public ItemStack[] getItems() {
        return items.clone();
    }
}
