// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api.event;

import com.hypixel.hytale.event.IEvent;

import java.util.UUID;

/** A player stopped working a station; {@code cycles} were completed in the session. */
public record StationSessionCompletedEvent(UUID playerId, UUID sessionId, String stationId, int cycles)
        implements IEvent<Void> {
}
