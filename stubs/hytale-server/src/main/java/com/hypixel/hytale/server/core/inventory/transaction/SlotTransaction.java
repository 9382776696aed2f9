// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.transaction;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import java.util.Objects;

import javax.annotation.Nullable;

/** A change of one slot: the stack before and after. */
public class SlotTransaction implements Transaction {
    private final boolean succeeded;
    private final ActionType action;
    private final short slot;
    @Nullable
    private final ItemStack slotBefore;
    @Nullable
    private final ItemStack slotAfter;

    public SlotTransaction(boolean succeeded, ActionType action, short slot,
                           @Nullable ItemStack slotBefore, @Nullable ItemStack slotAfter) {
        this.succeeded = succeeded;
        this.action = action;
        this.slot = slot;
        this.slotBefore = slotBefore;
        this.slotAfter = slotAfter;
    }

    @Override
    public boolean succeeded() {
        return succeeded;
    }

    @Override
    public boolean wasSlotModified(short slot) {
        return succeeded && this.slot == slot && !Objects.equals(slotBefore, slotAfter);
    }

    public ActionType getAction() {
        return action;
    }

    public short getSlot() {
        return slot;
    }

    @Nullable
    public ItemStack getSlotBefore() {
        return slotBefore;
    }

    @Nullable
    public ItemStack getSlotAfter() {
        return slotAfter;
    }

    @Override
    public String toString() {
        return "SlotTransaction[" + action + " slot " + slot + " " + slotBefore + " -> " + slotAfter
                + (succeeded ? "" : " failed") + "]";
    }
}
