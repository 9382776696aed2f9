// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

/** Where a validation hook reports what it found. */
public interface FindingSink {

    void info(String code, String message, String ownerId);
}
