// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api.event;

import com.hypixel.hytale.event.IEvent;

import java.util.UUID;

/** The tool a player worked a station with broke during a session. */
public record StationToolBrokeEvent(UUID playerId, UUID sessionId, String stationId, String toolItemId)
        implements IEvent<Void> {
}
