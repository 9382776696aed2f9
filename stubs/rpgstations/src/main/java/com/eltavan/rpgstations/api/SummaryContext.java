// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.UUID;

/** The session a summary is being built for. */
public record SummaryContext(UUID sessionId, String stationId, PlayerRef playerRef) {
}
