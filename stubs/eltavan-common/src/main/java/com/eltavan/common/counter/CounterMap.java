// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.counter;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A plain map of named long counters. Breakdown counters are stored under {@code category/element} keys.
 */
public final class CounterMap {

    private final Map<String, Long> values = new LinkedHashMap<>();

    public synchronized long get(@Nonnull String key) {
        Long v = values.get(key);
        return v == null ? 0L : v;
    }

    /** Sets a counter; a zero value removes it. */
    public synchronized void set(@Nonnull String key, long value) {
        if (value == 0L) values.remove(key);
        else values.put(key, value);
    }

    /** A snapshot of every counter. */
    @Nonnull
    public synchronized Map<String, Long> all() {
        return new LinkedHashMap<>(values);
    }

    public synchronized void clear() {
        values.clear();
    }

    @Nonnull
    public synchronized CounterMap copy() {
        CounterMap c = new CounterMap();
        c.values.putAll(values);
        return c;
    }
}
