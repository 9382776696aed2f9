// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import java.util.List;

/**
 * A chance roll of a station: each cycle its chance is the sum of its factors (0..1), and on a hit
 * its rewards are posted once. {@code site} says where it is authored, {@code ownerId} which station
 * owns it.
 */
public record RollView(String site, String ownerId, List<FactorRefView> factors, List<StationContribution> rewards) {

    public RollView {
        factors = List.copyOf(factors);
        rewards = List.copyOf(rewards);
    }
}
