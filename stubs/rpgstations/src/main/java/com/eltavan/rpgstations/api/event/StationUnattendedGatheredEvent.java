// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api.event;

import com.eltavan.rpgstations.api.StationContribution;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

/** A station gathered on its own; {@code gatherer} is the entity credited with it. */
public record StationUnattendedGatheredEvent(Ref<EntityStore> gatherer, Store<EntityStore> store, String stationId,
                                             List<StationContribution> contributions) implements IEvent<Void> {
}
