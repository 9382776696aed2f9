// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api.event;

import com.eltavan.rpgstations.api.StationContribution;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;
import java.util.UUID;

/**
 * One work cycle of a session finished. {@code contributions} are the station's per-cycle posts
 * already multiplied by {@code contributionScale} (the tool's scale); {@code oneShotContributions}
 * are the rewards of the rolls that hit this cycle. {@code idle} is true for a cycle that ran
 * without the player actively working.
 */
public record StationCycleCompletedEvent(PlayerRef playerRef, Store<EntityStore> store,
                                         CommandBuffer<EntityStore> commandBuffer, UUID sessionId,
                                         String stationId, int cycle, boolean idle, double contributionScale,
                                         List<StationContribution> contributions,
                                         List<StationContribution> oneShotContributions) implements IEvent<Void> {
}
