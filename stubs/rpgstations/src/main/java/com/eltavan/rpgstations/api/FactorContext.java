// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** What a factor provider is resolved against: the working player, its store and the station. */
public final class FactorContext {
    private final Store<EntityStore> store;
    private final PlayerRef playerRef;
    private final StationView station;

    public FactorContext(Store<EntityStore> store, PlayerRef playerRef, StationView station) {
        this.store = store;
        this.playerRef = playerRef;
        this.station = station;
    }

    public Store<EntityStore> store() {
        return store;
    }

    public PlayerRef playerRef() {
        return playerRef;
    }

    /** The non-blank params of the station's contributions on a channel (case-insensitive), in order. */
    public List<String> contributionParams(String channel) {
        List<String> out = new ArrayList<>();
        String wanted = channel.trim().toLowerCase(Locale.ROOT);
        for (StationContribution c : station.contributions()) {
            if (c.channel() != null && c.channel().trim().toLowerCase(Locale.ROOT).equals(wanted)
                    && c.param() != null && !c.param().isBlank()) {
                out.add(c.param().trim());
            }
        }
        return out;
    }
}
