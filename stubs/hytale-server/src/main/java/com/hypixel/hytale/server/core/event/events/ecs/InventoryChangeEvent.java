// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.inventory.transaction.Transaction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/** An entity's inventory section changed: which section, its container and the transaction done. */
public class InventoryChangeEvent extends EcsEvent {
    private final ComponentType<EntityStore, ? extends InventoryComponent> componentType;
    private final InventoryComponent inventory;
    private final Transaction transaction;

    public InventoryChangeEvent(ComponentType<EntityStore, ? extends InventoryComponent> componentType,
                                InventoryComponent inventory, Transaction transaction) {
        this.componentType = componentType;
        this.inventory = inventory;
        this.transaction = transaction;
    }

    public ComponentType<EntityStore, ? extends InventoryComponent> getComponentType() {
        return componentType;
    }

    public InventoryComponent getInventory() {
        return inventory;
    }

    public ItemContainer getItemContainer() {
        return inventory.getInventory();
    }

    public Transaction getTransaction() {
        return transaction;
    }
}
