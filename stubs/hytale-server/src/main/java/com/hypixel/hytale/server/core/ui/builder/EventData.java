// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.ui.builder;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The key/value data a UI event sends back to the page. A key starting with {@code @} carries a
 * reference to an element property (e.g. {@code #Field.Value}); the client sends that
 * property's current value under the key.
 */
public class EventData {

    private final Map<String, String> events = new LinkedHashMap<>();

    @Nonnull
    public static EventData of(@Nonnull String key, @Nonnull String value) {
        return new EventData().append(key, value);
    }

    @Nonnull
    public EventData append(@Nonnull String key, @Nonnull String value) {
        events.put(key, value);
        return this;
    }

    @Nonnull
    public Map<String, String> events() {
        return Collections.unmodifiableMap(events);
    }

    @Override
    public String toString() {
        return events.toString();
    }
}
