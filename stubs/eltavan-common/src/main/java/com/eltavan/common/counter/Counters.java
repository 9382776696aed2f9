// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.counter;

import com.eltavan.common.subject.Subject;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * Counter engine over a {@link CounterStore}: scalar totals under their key and per-element breakdowns
 * under {@code category/element}.
 */
public final class Counters {

    /** Separator between a category and its element. */
    public static final String SEPARATOR = "/";

    private final CounterStore store;

    public Counters(@Nonnull CounterStore store) {
        this.store = store;
    }

    @Nonnull
    private static String key(@Nonnull String category, @Nonnull String element) {
        return category + SEPARATOR + element;
    }

    public long get(@Nonnull Subject subject, @Nonnull String key) {
        return store.get(subject, key);
    }

    public long get(@Nonnull Subject subject, @Nonnull String category, @Nonnull String element) {
        return store.get(subject, key(category, element));
    }

    public long add(@Nonnull Subject subject, @Nonnull String key, long delta) {
        long next = store.get(subject, key) + delta;
        store.put(subject, key, next);
        return next;
    }

    /** Adds to the element's breakdown counter ({@code category/element}). */
    public long add(@Nonnull Subject subject, @Nonnull String category, @Nonnull String element, long delta) {
        return add(subject, key(category, element), delta);
    }

    /** Snapshot of one category's breakdown: element → count. */
    @Nonnull
    public Map<String, Long> category(@Nonnull Subject subject, @Nonnull String category) {
        String prefix = category + SEPARATOR;
        Map<String, Long> out = new LinkedHashMap<>();
        for (Map.Entry<String, Long> e : store.all(subject).entrySet()) {
            String k = e.getKey();
            if (k.regionMatches(true, 0, prefix, 0, prefix.length())) {
                out.merge(k.substring(prefix.length()), e.getValue(), Long::sum);
            }
        }
        return out;
    }
}
