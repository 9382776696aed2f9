// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol.packets.assets;

import java.util.UUID;

/** Packet: remove a tracked objective from the client HUD. */
public class UntrackObjective {
    public UUID objectiveUuid;

    public UntrackObjective() {
    }

    public UntrackObjective(UUID objectiveUuid) {
        this.objectiveUuid = objectiveUuid;
    }

    @Override
    public String toString() {
        return "UntrackObjective[" + objectiveUuid + "]";
    }
}
