// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nullable;

/** Several containers seen as one: slot numbers run through the parts in order. */
public class CombinedItemContainer extends ItemContainer {
    private final ItemContainer[] containers;

    public CombinedItemContainer(ItemContainer... containers) {
        super((short) 0);
        this.containers = containers.clone();
    }

    @Override
    public short getCapacity() {
        int n = 0;
        for (ItemContainer c : containers) n += c.getCapacity();
        return (short) n;
    }

    @Override
    @Nullable
    public ItemStack getItemStack(short slot) {
        checkSlot(slot);
        for (ItemContainer c : containers) {
            if (slot < c.getCapacity()) return c.getItemStack(slot);
            slot -= c.getCapacity();
        }
        return null;
    }

    @Override
    protected void internalSet(short slot, @Nullable ItemStack stack) {
        checkSlot(slot);
        for (ItemContainer c : containers) {
            if (slot < c.getCapacity()) {
                c.internalSet(slot, stack);
                return;
            }
            slot -= c.getCapacity();
        }
    }
}
