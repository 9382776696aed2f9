// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.loot.trigger;

import com.eltavan.common.loot.LootEngine;
import com.eltavan.common.loot.Roll;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/** The resolved rolls of each bonus row, resolved once per row until {@link #reset}. */
public final class BonusRolls {

    private final Consumer<String> warn;
    private final Map<BonusEntry, List<Roll>> cache = new IdentityHashMap<>();

    public BonusRolls(@Nonnull Consumer<String> warn) {
        this.warn = warn;
    }

    /** The row's rolls with its shared tables expanded; missing tables are reported once. */
    @Nonnull
    public synchronized List<Roll> rolls(@Nonnull BonusEntry entry) {
        return cache.computeIfAbsent(entry, e -> {
            LootEngine.Resolved r = LootEngine.resolve(e.loot());
            for (String missing : r.missing()) {
                warn.accept("bonus row '" + e.sourceId() + "' names loot table '" + missing + "', which is not loaded");
            }
            return r.rolls();
        });
    }

    public synchronized void reset() {
        cache.clear();
    }
}
