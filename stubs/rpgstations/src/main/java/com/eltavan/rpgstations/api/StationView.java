// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import java.util.List;

/** A loaded station: id, name key, the flairs it carries, its per-cycle posts and its rolls. */
public record StationView(String id, String nameKey, List<String> flairIds,
                          List<StationContribution> contributions, List<RollView> rolls) {

    public StationView {
        flairIds = List.copyOf(flairIds);
        contributions = List.copyOf(contributions);
        rolls = List.copyOf(rolls);
    }
}
