// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Read aliases for retired stat ids: an authored retired id resolves to the stat ids that replaced it; any
 * other id resolves to itself. Matching is case-insensitive.
 */
public final class StatAliases {

    private static final Map<String, List<String>> ALIASES = new ConcurrentHashMap<>();

    private StatAliases() {}

    /** Registers (or replaces) the successors of {@code retiredId}. No successors removes the alias. */
    public static void register(@Nonnull String retiredId, @Nonnull String... successors) {
        String key = retiredId.toLowerCase(Locale.ROOT);
        if (successors.length == 0) ALIASES.remove(key);
        else ALIASES.put(key, List.of(successors));
    }

    /** The stat ids {@code statId} stands for. */
    @Nonnull
    public static List<String> resolve(@Nonnull String statId) {
        List<String> successors = ALIASES.get(statId.toLowerCase(Locale.ROOT));
        return successors != null ? successors : List.of(statId);
    }
}
