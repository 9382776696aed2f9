// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.transaction.ActionType;
import com.hypixel.hytale.server.core.inventory.transaction.ClearTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.ItemStackTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.MoveTransaction;
import com.hypixel.hytale.server.core.inventory.transaction.SlotTransaction;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A fixed number of slots holding item stacks. Every change returns a transaction that reports what
 * happened.
 */
public class ItemContainer {
    private final ItemStack[] slots;

    public ItemContainer(short capacity) {
        this.slots = new ItemStack[Math.max(0, capacity)];
    }

    public short getCapacity() {
        return (short) slots.length;
    }

    @Nullable
    public ItemStack getItemStack(short slot) {
        checkSlot(slot);
        return ItemStack.isEmpty(slots[slot]) ? null : slots[slot];
    }

    /** Stores a stack in a slot without a transaction; the transaction methods build on this. */
    protected void internalSet(short slot, @Nullable ItemStack stack) {
        checkSlot(slot);
        slots[slot] = ItemStack.isEmpty(stack) ? null : stack;
    }

    protected void checkSlot(short slot) {
        if (slot < 0 || slot >= getCapacity()) {
            throw new IndexOutOfBoundsException("slot " + slot + " of " + getCapacity());
        }
    }

    public SlotTransaction setItemStackForSlot(short slot, @Nullable ItemStack stack) {
        ItemStack before = getItemStack(slot);
        internalSet(slot, stack);
        ActionType action = ItemStack.isEmpty(stack) ? ActionType.REMOVE
                : before == null ? ActionType.ADD : ActionType.REPLACE;
        return new SlotTransaction(true, action, slot, before, getItemStack(slot));
    }

    /** Adds the stack, first onto matching stacks, then into empty slots. What does not fit is the remainder. */
    public ItemStackTransaction addItemStack(@Nonnull ItemStack stack) {
        List<SlotTransaction> changes = new ArrayList<>();
        int left = stack.getQuantity();
        int max = Math.max(1, stack.getMaxStack());
        for (int pass = 0; pass < 2 && left > 0; pass++) {
            for (short i = 0; i < getCapacity() && left > 0; i++) {
                ItemStack cur = getItemStack(i);
                boolean fits = pass == 0 ? cur != null && cur.isStackableWith(stack) && cur.getQuantity() < max
                        : cur == null;
                if (!fits) continue;
                int have = cur == null ? 0 : cur.getQuantity();
                int put = Math.min(left, max - have);
                ItemStack after = stack.withQuantity(have + put);
                internalSet(i, after);
                changes.add(new SlotTransaction(true, ActionType.ADD, i, cur, after));
                left -= put;
            }
        }
        ItemStack remainder = left > 0 ? stack.withQuantity(left) : null;
        return new ItemStackTransaction(!changes.isEmpty(), ActionType.ADD, stack, remainder, changes);
    }

    public boolean canAddItemStack(@Nonnull ItemStack stack) {
        return roomFor(stack) >= stack.getQuantity();
    }

    private int roomFor(ItemStack stack) {
        int max = Math.max(1, stack.getMaxStack());
        int room = 0;
        for (short i = 0; i < getCapacity(); i++) {
            ItemStack cur = getItemStack(i);
            if (cur == null) room += max;
            else if (cur.isStackableWith(stack)) room += Math.max(0, max - cur.getQuantity());
        }
        return room;
    }

    /** Removes the quantity of the stack's item id from any slots; nothing is removed unless all of it is there. */
    public ItemStackTransaction removeItemStack(@Nonnull ItemStack stack) {
        if (!canRemoveItemStack(stack)) {
            return new ItemStackTransaction(false, ActionType.REMOVE, stack, stack, List.of());
        }
        List<SlotTransaction> changes = new ArrayList<>();
        int left = stack.getQuantity();
        for (short i = 0; i < getCapacity() && left > 0; i++) {
            ItemStack cur = getItemStack(i);
            if (cur == null || !cur.getItemId().equals(stack.getItemId())) continue;
            int take = Math.min(left, cur.getQuantity());
            ItemStack after = take == cur.getQuantity() ? null : cur.withQuantity(cur.getQuantity() - take);
            internalSet(i, after);
            changes.add(new SlotTransaction(true, ActionType.REMOVE, i, cur, after));
            left -= take;
        }
        return new ItemStackTransaction(true, ActionType.REMOVE, stack, null, changes);
    }

    public boolean canRemoveItemStack(@Nonnull ItemStack stack) {
        return countItemStacks(stack.getItemId()) >= stack.getQuantity();
    }

    /** Whether all the stacks could be removed together (quantities of the same id add up). */
    public boolean canRemoveItemStacks(@Nonnull List<ItemStack> stacks) {
        Map<String, Integer> need = new LinkedHashMap<>();
        for (ItemStack s : stacks) {
            if (!ItemStack.isEmpty(s)) need.merge(s.getItemId(), s.getQuantity(), Integer::sum);
        }
        for (Map.Entry<String, Integer> e : need.entrySet()) {
            if (countItemStacks(e.getKey()) < e.getValue()) return false;
        }
        return true;
    }

    public int countItemStacks(@Nonnull String itemId) {
        int n = 0;
        for (short i = 0; i < getCapacity(); i++) {
            ItemStack cur = getItemStack(i);
            if (cur != null && cur.getItemId().equals(itemId)) n += cur.getQuantity();
        }
        return n;
    }

    /** Empties the slot. */
    public SlotTransaction removeItemStackFromSlot(short slot) {
        ItemStack cur = getItemStack(slot);
        return removeItemStackFromSlot(slot, cur == null ? 0 : cur.getQuantity());
    }

    /** Takes {@code quantity} from the slot; fails when the slot holds less. */
    public SlotTransaction removeItemStackFromSlot(short slot, int quantity) {
        ItemStack cur = getItemStack(slot);
        if (cur == null || quantity <= 0 || cur.getQuantity() < quantity) {
            return new SlotTransaction(false, ActionType.REMOVE, slot, cur, cur);
        }
        ItemStack after = cur.getQuantity() == quantity ? null : cur.withQuantity(cur.getQuantity() - quantity);
        internalSet(slot, after);
        return new SlotTransaction(true, ActionType.REMOVE, slot, cur, after);
    }

    /** Moves up to {@code quantity} from a slot into another container; what does not fit stays. */
    public MoveTransaction<ItemStackTransaction> moveItemStackFromSlot(short slot, int quantity, @Nonnull ItemContainer to) {
        ItemStack cur = getItemStack(slot);
        int amount = cur == null ? 0 : Math.min(quantity, cur.getQuantity());
        if (cur == null || amount <= 0) {
            SlotTransaction none = new SlotTransaction(false, ActionType.REMOVE, slot, cur, cur);
            return new MoveTransaction<>(false, none,
                    new ItemStackTransaction(false, ActionType.ADD, null, null, List.of()));
        }
        ItemStackTransaction added = to.addItemStack(cur.withQuantity(amount));
        int moved = amount - (added.getRemainder() == null ? 0 : added.getRemainder().getQuantity());
        SlotTransaction removed = moved > 0 ? removeItemStackFromSlot(slot, moved)
                : new SlotTransaction(false, ActionType.REMOVE, slot, cur, cur);
        return new MoveTransaction<>(moved > 0, removed, added);
    }

    public ClearTransaction clear() {
        ItemStack[] before = new ItemStack[getCapacity()];
        for (short i = 0; i < getCapacity(); i++) {
            before[i] = getItemStack(i);
            internalSet(i, null);
        }
        return new ClearTransaction(true, before);
    }

    public boolean isEmpty() {
        for (short i = 0; i < getCapacity(); i++) {
            if (getItemStack(i) != null) return false;
        }
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append("[");
        for (short i = 0; i < getCapacity(); i++) {
            ItemStack s = getItemStack(i);
            if (s != null) sb.append(" ").append(i).append("=").append(s.getItemId()).append("x").append(s.getQuantity());
        }
        return sb.append(" ]").toString();
    }
}
