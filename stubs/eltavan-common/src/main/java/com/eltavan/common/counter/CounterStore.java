// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.counter;

import com.eltavan.common.subject.Subject;

import java.util.Map;

import javax.annotation.Nonnull;

/** Storage of a subject's counters, keyed by flat counter key; {@link Counters} works on top of it. */
public interface CounterStore {

    long get(@Nonnull Subject subject, @Nonnull String key);

    void put(@Nonnull Subject subject, @Nonnull String key, long value);

    @Nonnull
    Map<String, Long> all(@Nonnull Subject subject);

    void clear(@Nonnull Subject subject);
}
