// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.leaderboard.statboard;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The records board: each player's latest value per stat key ({@code stat} or {@code stat:target}), with the name
 * to show. Gauges overwrite; counters add up. One-time imports are claimed by id.
 */
public final class StatBoard {

    /** One player's value on a key. */
    public record Entry(@Nonnull UUID player, @Nonnull String name, long value) {}

    private static final Map<String, Map<UUID, Entry>> BOARD = new LinkedHashMap<>();
    private static final Set<String> IMPORTED = new HashSet<>();

    private StatBoard() {}

    @Nonnull
    public static String key(@Nonnull String stat, @Nullable String target) {
        return target == null || target.isBlank() ? stat : stat + ":" + target;
    }

    /** Sets a player's value on a key. */
    public static synchronized void set(@Nonnull UUID player, @Nullable String name, @Nonnull String key, long value) {
        Map<UUID, Entry> rows = BOARD.computeIfAbsent(key, k -> new LinkedHashMap<>());
        Entry old = rows.get(player);
        String shown = name != null && !name.isBlank() ? name : old != null ? old.name() : player.toString();
        rows.put(player, new Entry(player, shown, value));
    }

    /** Adds to a player's value on a key. */
    public static synchronized void add(@Nonnull UUID player, @Nullable String name, @Nonnull String key, long amount) {
        Entry old = BOARD.getOrDefault(key, Map.of()).get(player);
        set(player, name, key, (old == null ? 0L : old.value()) + amount);
    }

    /** The players on a key, highest value first. */
    @Nonnull
    public static synchronized List<Entry> ranked(@Nonnull String key) {
        List<Entry> out = new ArrayList<>(BOARD.getOrDefault(key, Map.of()).values());
        out.sort(Comparator.comparingLong(Entry::value).reversed().thenComparing(Entry::name));
        return out;
    }

    /** A player's value on a key, or {@code fallback}. */
    public static synchronized long valueOf(@Nonnull UUID player, @Nonnull String key, long fallback) {
        Entry e = BOARD.getOrDefault(key, Map.of()).get(player);
        return e == null ? fallback : e.value();
    }

    public static synchronized boolean isEmpty() {
        return BOARD.values().stream().allMatch(Map::isEmpty);
    }

    /** Whether the one-time import {@code claimId} was already taken. */
    public static synchronized boolean imported(@Nonnull String claimId) {
        return IMPORTED.contains(claimId);
    }

    /** Runs {@code publish} once per claim id; false when the claim was already taken. */
    public static boolean importOnce(@Nonnull String claimId, @Nonnull Runnable publish) {
        synchronized (StatBoard.class) {
            if (!IMPORTED.add(claimId)) return false;
        }
        publish.run();
        return true;
    }
}
