// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

/** One factor a roll composes: a factor id and its optional param. */
public record FactorRefView(String factor, String param) {
}
