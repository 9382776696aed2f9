// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.Objective;

/** Packet: track an objective in the client HUD, or update it when its uuid is already tracked. */
public class TrackOrUpdateObjective {
    public Objective objective;

    public TrackOrUpdateObjective() {
    }

    public TrackOrUpdateObjective(Objective objective) {
        this.objective = objective;
    }

    @Override
    public String toString() {
        return "TrackOrUpdateObjective[" + objective + "]";
    }
}
