// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.leaderboard.statboard;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The records board: each player's latest value per stat key ({@code stat} or {@code stat:target}), with the name
 * to show. Gauges overwrite; counters add up. One-time imports are claimed by id. Kept in
 * {@code mods/EltavanCommon/StatBoard.json} under the server root (read from it on use, written on every change),
 * so the board survives a restart.
 */
public final class StatBoard {

    /** One player's value on a key. */
    public record Entry(@Nonnull UUID player, @Nonnull String name, long value) {}

    /** The file's shape: the rows per key and the import claims taken. */
    private static final class Saved {
        final Map<String, Map<UUID, Entry>> board = new LinkedHashMap<>();
        final Set<String> imported = new LinkedHashSet<>();
    }

    private static final Logger LOG = Logger.getLogger(StatBoard.class.getName());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = Paths.get("mods", "EltavanCommon", "StatBoard.json");

    private StatBoard() {}

    @Nonnull
    private static Saved load() {
        if (!Files.isRegularFile(FILE)) return new Saved();
        try {
            Saved read = GSON.fromJson(Files.readString(FILE, StandardCharsets.UTF_8), Saved.class);
            return read == null ? new Saved() : read;
        } catch (IOException | RuntimeException e) {
            LOG.warning("Could not read " + FILE + ": " + e.getMessage());
            return new Saved();
        }
    }

    private static void save(@Nonnull Saved saved) {
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(saved), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warning("Could not write " + FILE + ": " + e.getMessage());
        }
    }

    @Nonnull
    public static String key(@Nonnull String stat, @Nullable String target) {
        return target == null || target.isBlank() ? stat : stat + ":" + target;
    }

    /** Sets a player's value on a key. */
    public static synchronized void set(@Nonnull UUID player, @Nullable String name, @Nonnull String key, long value) {
        Saved saved = load();
        Map<UUID, Entry> rows = saved.board.computeIfAbsent(key, k -> new LinkedHashMap<>());
        Entry old = rows.get(player);
        String shown = name != null && !name.isBlank() ? name : old != null ? old.name() : player.toString();
        rows.put(player, new Entry(player, shown, value));
        save(saved);
    }

    /** Adds to a player's value on a key. */
    public static synchronized void add(@Nonnull UUID player, @Nullable String name, @Nonnull String key, long amount) {
        Entry old = load().board.getOrDefault(key, Map.of()).get(player);
        set(player, name, key, (old == null ? 0L : old.value()) + amount);
    }

    /** The players on a key, highest value first. */
    @Nonnull
    public static synchronized List<Entry> ranked(@Nonnull String key) {
        List<Entry> out = new ArrayList<>(load().board.getOrDefault(key, Map.of()).values());
        out.sort(Comparator.comparingLong(Entry::value).reversed().thenComparing(Entry::name));
        return out;
    }

    /** A player's value on a key, or {@code fallback}. */
    public static synchronized long valueOf(@Nonnull UUID player, @Nonnull String key, long fallback) {
        Entry e = load().board.getOrDefault(key, Map.of()).get(player);
        return e == null ? fallback : e.value();
    }

    public static synchronized boolean isEmpty() {
        return load().board.values().stream().allMatch(Map::isEmpty);
    }

    /** Whether the one-time import {@code claimId} was already taken. */
    public static synchronized boolean imported(@Nonnull String claimId) {
        return load().imported.contains(claimId);
    }

    /** Runs {@code publish} once per claim id; false when the claim was already taken. */
    public static boolean importOnce(@Nonnull String claimId, @Nonnull Runnable publish) {
        synchronized (StatBoard.class) {
            Saved saved = load();
            if (!saved.imported.add(claimId)) return false;
            save(saved);
        }
        publish.run();
        return true;
    }
}
