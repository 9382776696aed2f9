// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;

/**
 * Named slots that several mods fill with {@link LedgerSource}s, e.g. the shared statistics
 * ledger. A source contributed twice (same id) replaces its earlier entry.
 */
public final class LedgerContributions {

    private static final Map<String, List<LedgerSource>> SLOTS = new ConcurrentHashMap<>();

    private LedgerContributions() {
    }

    public static void contribute(@Nonnull String slot, @Nonnull LedgerSource source) {
        List<LedgerSource> list = SLOTS.computeIfAbsent(slot, k -> new CopyOnWriteArrayList<>());
        synchronized (list) {
            list.removeIf(s -> s.id().equals(source.id()));
            list.add(source);
        }
    }

    /** The slot's sources by {@link LedgerSource#order()}, then id. */
    @Nonnull
    public static List<LedgerSource> sources(@Nonnull String slot) {
        List<LedgerSource> list = SLOTS.get(slot);
        if (list == null) return List.of();
        List<LedgerSource> out = new ArrayList<>(list);
        out.sort(Comparator.comparingInt(LedgerSource::order).thenComparing(LedgerSource::id));
        return out;
    }
}
