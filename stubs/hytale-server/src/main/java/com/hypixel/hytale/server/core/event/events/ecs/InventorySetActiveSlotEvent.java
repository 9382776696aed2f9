// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;

/** An entity selects another slot of a hotbar-like inventory section. */
public class InventorySetActiveSlotEvent extends CancellableEcsEvent {
    private final byte previousSlot;
    private final byte newSlot;

    public InventorySetActiveSlotEvent(byte previousSlot, byte newSlot) {
        this.previousSlot = previousSlot;
        this.newSlot = newSlot;
    }

    public byte getPreviousSlot() {
        return previousSlot;
    }

    public byte getNewSlot() {
        return newSlot;
    }
}
