// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api.event;

import com.hypixel.hytale.event.IEvent;

import java.util.UUID;

/** A player started working a station. */
public record StationSessionStartedEvent(UUID playerId, UUID sessionId, String stationId) implements IEvent<Void> {
}
