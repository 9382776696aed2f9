package com.eltavan.mmoskilltree.skill;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.eltavan.common.instance.leaderboard.statboard.StatBoard;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A one-time bridge that publishes the retired skill leaderboard's on-disk cache,
 * {@code mods/mmoskilltree/leaderboard-cache.json}, onto the stat board. Publication rides
 * {@link StatBoard#importOnce}'s semantics: each entry goes through the live pipeline
 * ({@link SkillGauges#publish}), and only when the board takes the claim.
 */
public final class LeaderboardCacheImport {

    /** The versioned capability identity; bump the suffix to redo an import if the producing file
     *  ever changes. */
    public static final String CLAIM_ID = "mmoskilltree:leaderboard-cache@1";

    /** The retired leaderboard's cache file. */
    public static final Path FILE = Paths.get("mods", "mmoskilltree", "leaderboard-cache.json");

    private static final Gson GSON = new Gson();

    /** Raw JSON shape - field names and runtime types are the cache file's persisted format. */
    static final class Row {
        @Nullable String uuid;
        @Nullable String playerName;
        int totalLevel;
        long totalXp;
        @Nullable Map<String, Integer> skillLevels;
        @Nullable Map<String, Long> skillXp;
    }

    record Entry(@Nonnull UUID uuid, @Nullable String name, long totalLevel, long totalXp,
                 @Nonnull Map<String, Integer> levels, @Nonnull Map<String, Long> xp) {}

    private LeaderboardCacheImport() {}

    /**
     * Read {@link #FILE} and publish its players onto the board, once, through {@link
     * StatBoard#importOnce}. No-op (quietly) on an already-consumed claim, a missing file, or a
     * board that takes no import; an unreadable or malformed file is caught and logged.
     */
    public static void run(@Nonnull Function<String, Optional<UUID>> nameResolver) {
        try {
            // The claim is checked before the file is read, so a consumed import never parses the
            // file again.
            if (StatBoard.imported(CLAIM_ID) || !Files.isRegularFile(FILE)) return;
            final List<Entry> entries;
            // The whole file is parsed before importOnce is called. A parse failure then leaves
            // the claim unspent, so a later run can try again.
            try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
                entries = read(reader, nameResolver);
            }
            // Publishing happens only inside the importOnce callback, so entries are published
            // only when the board takes this claim.
            boolean ran = StatBoard.importOnce(CLAIM_ID, () -> {
                for (Entry entry : entries) {
                    SkillGauges.publish(entry.uuid(), entry.name(), entry.totalLevel(),
                        entry.totalXp(), entry.levels(), entry.xp());
                }
            });
            if (ran) {
                SafeLog.info("[stats] published " + entries.size()
                    + " player(s) from the retired skill leaderboard's cache onto the stat board, once");
            } else {
                SafeLog.fine("[stats] the stat board took no skill cache import"
                    + " (already taken, or the board is off)");
            }
        } catch (IOException | JsonParseException | IllegalStateException e) {
            SafeLog.warn("[stats] could not read the retired skill leaderboard's cache: "
                + e.getMessage());
        }
    }

    /**
     * Parse the cache's JSON map. Rows without a resolvable uuid are skipped.
     */
    @Nonnull
    static List<Entry> read(@Nonnull Reader reader,
                            @Nonnull Function<String, Optional<UUID>> nameResolver) {
        // The TypeToken keeps the generic Map<String, Row> type, so Gson builds Row objects
        // instead of plain maps.
        Type type = new TypeToken<Map<String, Row>>() {}.getType();
        Map<String, Row> rows = GSON.fromJson(reader, type);
        List<Entry> out = new ArrayList<>();
        // An empty JSON document makes Gson return null; that gives no entries, not an error.
        if (rows == null) return out;
        for (Map.Entry<String, Row> pair : rows.entrySet()) {
            Row row = pair.getValue();
            // A null row value is skipped before identity is resolved, so the resolver is never
            // called for it.
            UUID uuid = row == null ? null : identity(pair.getKey(), row, nameResolver);
            if (uuid == null) continue;
            out.add(new Entry(uuid, row.playerName, row.totalLevel, row.totalXp,
                row.skillLevels == null ? Map.of() : new HashMap<>(row.skillLevels),
                row.skillXp == null ? Map.of() : new HashMap<>(row.skillXp)));
        }
        return out;
    }

    /** The row's uuid source chain: the row's uuid, then the map key, then the name resolver. */
    @Nullable
    private static UUID identity(@Nonnull String key, @Nonnull Row row,
                                 @Nonnull Function<String, Optional<UUID>> nameResolver) {
        UUID parsed = parse(row.uuid);
        if (parsed == null) parsed = parse(key);
        if (parsed != null) return parsed;
        // The key is passed to the resolver only when neither the row uuid nor the key parses as a
        // UUID, so it is treated as a player name.
        Optional<UUID> resolved = nameResolver.apply(key);
        // A resolver that returns null instead of an empty Optional is treated as unresolved.
        return resolved == null ? null : resolved.orElse(null);
    }

    @Nullable
    private static UUID parse(@Nullable String text) {
        if (text == null || text.isBlank()) return null;
        try {
            return UUID.fromString(text.trim());
        } catch (IllegalArgumentException notAUuid) {
            return null;
        }
    }
}
