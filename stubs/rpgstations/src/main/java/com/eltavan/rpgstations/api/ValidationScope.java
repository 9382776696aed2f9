// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import java.util.ArrayList;
import java.util.List;

/** What a validation pass covers: the loaded stations. */
public final class ValidationScope {
    private final List<StationView> stations;

    public ValidationScope(List<StationView> stations) {
        this.stations = List.copyOf(stations);
    }

    /** Every roll of every station, in station order. */
    public List<RollView> allRolls() {
        List<RollView> out = new ArrayList<>();
        for (StationView s : stations) out.addAll(s.rolls());
        return out;
    }
}
