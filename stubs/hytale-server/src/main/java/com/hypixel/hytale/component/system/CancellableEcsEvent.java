// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.component.system;

/** An entity event that a system can cancel; later systems and the host see the flag. */
public abstract class CancellableEcsEvent extends EcsEvent {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
