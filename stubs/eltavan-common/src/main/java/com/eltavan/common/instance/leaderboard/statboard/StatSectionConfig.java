// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.leaderboard.statboard;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/** The records sections, each with its split (registered by the mod that owns the section's stats). */
public final class StatSectionConfig {

    private static final StatSectionConfig INSTANCE = new StatSectionConfig();

    private final Map<String, StatSplit> splits = new LinkedHashMap<>();

    private StatSectionConfig() {}

    @Nonnull
    public static StatSectionConfig getInstance() {
        return INSTANCE;
    }

    /** Registers (or replaces) the split of a section. */
    public synchronized void split(@Nonnull String sectionId, @Nonnull StatSplit split) {
        splits.put(sectionId, split);
    }

    /** Every section with its split, in registration order. */
    @Nonnull
    public synchronized Map<String, StatSplit> splits() {
        return new LinkedHashMap<>(splits);
    }
}
