// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The RpgStations facade other plug-ins use: factor providers, declared channels, validation
 * hooks, summary enrichers and the loaded stations. The RpgStations plug-in installs it when it is
 * constructed; {@link #get()} fails before that.
 */
public final class RpgStationsApi {
    private static volatile RpgStationsApi instance;

    private final FactorRegistry factors = new FactorRegistry();
    private final ChannelRegistry channels = new ChannelRegistry();
    private final HookRegistry<ValidationHook> validationHooks = new HookRegistry<>();
    private final HookRegistry<SummaryEnricher> summaryEnrichers = new HookRegistry<>();
    private final Map<String, StationView> stations = new ConcurrentHashMap<>();

    public static RpgStationsApi get() {
        RpgStationsApi api = instance;
        if (api == null) throw new IllegalStateException("RpgStations is not loaded");
        return api;
    }

    /** Called by the RpgStations plug-in when it is constructed. */
    public static void install(RpgStationsApi api) {
        instance = api;
    }

    public FactorRegistry factors() {
        return factors;
    }

    public ChannelRegistry channels() {
        return channels;
    }

    public HookRegistry<ValidationHook> validationHooks() {
        return validationHooks;
    }

    public HookRegistry<SummaryEnricher> summaryEnrichers() {
        return summaryEnrichers;
    }

    /** Adds or replaces a station (ids compare case-insensitively). */
    public void registerStation(StationView station) {
        stations.put(station.id().toLowerCase(Locale.ROOT), station);
    }

    public StationView station(String id) {
        return id == null ? null : stations.get(id.toLowerCase(Locale.ROOT));
    }

    public Collection<StationView> stations() {
        return List.copyOf(stations.values());
    }

    public int stationCount() {
        return stations.size();
    }
}
