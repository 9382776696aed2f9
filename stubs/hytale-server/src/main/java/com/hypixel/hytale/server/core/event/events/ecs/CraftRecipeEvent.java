// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;

/** An entity crafts: the recipe id, the output stack and how many times the recipe ran. */
public class CraftRecipeEvent extends CancellableEcsEvent {
    private final String recipeId;
    private final ItemStack output;
    private final int quantity;

    public CraftRecipeEvent(String recipeId, ItemStack output, int quantity) {
        this.recipeId = recipeId;
        this.output = output;
        this.quantity = quantity;
    }

    public String getRecipeId() {
        return recipeId;
    }

    public ItemStack getOutput() {
        return output;
    }

    public int getQuantity() {
        return quantity;
    }
}
