// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

/** A check another plug-in adds to station validation. */
public interface ValidationHook {

    void validate(ValidationScope scope, FindingSink sink);
}
