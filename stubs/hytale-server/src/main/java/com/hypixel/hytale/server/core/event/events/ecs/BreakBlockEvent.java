// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import org.joml.Vector3i;

/** An entity breaks a block: the block's type id, where it is, and the item it breaks it with. Cancelling it keeps the block as it was. */
public class BreakBlockEvent extends CancellableEcsEvent {
    private final ItemStack itemInHand;
    private final Vector3i targetBlock;
    private final String blockTypeId;

    public BreakBlockEvent(ItemStack itemInHand, Vector3i targetBlock, String blockTypeId) {
        this.itemInHand = itemInHand;
        this.targetBlock = new Vector3i(targetBlock);
        this.blockTypeId = blockTypeId;
    }

    /** The held item, or null for an empty hand. */
    public ItemStack getItemInHand() {
        return itemInHand;
    }

    public Vector3i getTargetBlock() {
        return targetBlock;
    }

    public String getBlockTypeId() {
        return blockTypeId;
    }
}
