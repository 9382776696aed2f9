// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The channels some plug-in listens on; stations may post to any, but undeclared ones reach nobody. */
public final class ChannelRegistry {
    private final Set<String> declared = ConcurrentHashMap.newKeySet();

    public void declare(String channel) {
        declared.add(channel.trim().toLowerCase(Locale.ROOT));
    }

    public boolean isDeclared(String channel) {
        return channel != null && declared.contains(channel.trim().toLowerCase(Locale.ROOT));
    }
}
