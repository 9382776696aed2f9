// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

/** What a station posts on a channel each cycle: an amount, with a channel-defined param. */
public record StationContribution(String channel, String param, double amount) {

    /** The same post with its amount multiplied. */
    public StationContribution scaled(double scale) {
        return new StationContribution(channel, param, amount * scale);
    }
}
