// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.List;

import javax.annotation.Nullable;

/** Adding or removing a stack across a container: the slots touched and what could not be placed/taken. */
public class ItemStackTransaction implements Transaction {
    private final boolean succeeded;
    private final ActionType action;
    @Nullable
    private final ItemStack query;
    @Nullable
    private final ItemStack remainder;
    private final List<SlotTransaction> slotTransactions;

    public ItemStackTransaction(boolean succeeded, ActionType action, @Nullable ItemStack query,
                                @Nullable ItemStack remainder, List<SlotTransaction> slotTransactions) {
        this.succeeded = succeeded;
        this.action = action;
        this.query = query;
        this.remainder = remainder;
        this.slotTransactions = List.copyOf(slotTransactions);
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    @Override
    public boolean wasSlotModified(short slot) {
        for (SlotTransaction t : slotTransactions) {
            if (t.wasSlotModified(slot)) return true;
        }
        return false;
    }

    public ActionType getAction() {
        return action;
    }

    @Nullable
    public ItemStack getQuery() {
        return query;
    }

    /** What was left over (not added / not removed), or null when everything went through. */
    @Nullable
    public ItemStack getRemainder() {
        return remainder;
    }

    public List<SlotTransaction> getSlotTransactions() {
        return slotTransactions;
    }

    @Override
    public String toString() {
        return "ItemStackTransaction[" + action + " " + query + " remainder " + remainder
                + (succeeded ? "" : " failed") + " " + slotTransactions + "]";
    }
}
