// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.ui;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** One slot of an item grid (an icon): the item stack it shows. */
public class ItemGridSlot {

    private final ItemStack itemStack;
    @Nullable
    private String name;
    @Nullable
    private String description;
    private boolean itemIncompatible;

    public ItemGridSlot(@Nonnull ItemStack itemStack) {
        this.itemStack = itemStack;
    }

    /** The tooltip title shown instead of the item's own name. */
    public void setName(@Nullable String name) {
        this.name = name;
    }

    /** The tooltip text shown instead of the item's own description. */
    public void setDescription(@Nullable String description) {
        this.description = description;
    }

    /** Shows the slot as unavailable (greyed out). */
    public void setItemIncompatible(boolean itemIncompatible) {
        this.itemIncompatible = itemIncompatible;
    }

    @Override
    public String toString() {
        String s = itemStack.getItemId() + " x" + itemStack.getQuantity();
        if (name != null) s += " \"" + name + "\"";
        if (description != null) s += " (" + description.replace('\n', ' ') + ")";
        if (itemIncompatible) s += " [unavailable]";
        return s;
    }
}
