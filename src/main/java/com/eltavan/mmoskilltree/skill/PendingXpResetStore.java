/*
 * Keeps a per-player queue of XP resets (a skill name and a value) that could not be applied yet,
 * and writes the whole queue to disk as a versioned JSON document after each change. queueReset
 * appends under the player's UUID string and saves. drainResets removes and returns a player's
 * entries, and saves only when something was removed. load needs setDataPath called first: it
 * replaces memory with the file's contents, turns name keys into UUIDs through a caller-supplied
 * resolver, backs up the file when some names cannot be resolved, and saves when any key changed
 * or was dropped.
 */
package com.eltavan.mmoskilltree.skill;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.eltavan.mmoskilltree.config.LegacyOwnerFile;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class PendingXpResetStore {

    /**
     * Pretty printing keeps the file readable by hand, and disabling HTML escaping writes
     * characters such as < or = in skill names as they are.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The unversioned layout, a bare map from player key to resets, used when the document has no
     * "version" field.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, List<PendingXpReset>>>() {}.getType();
    /**
     * Written into every saved envelope; readDocument leaves unread any file that declares a
     * higher version.
     */
    static final int SCHEMA_VERSION = 1;
    private static PendingXpResetStore instance;

    /**
     * On-disk wrapper holding a version number and the player map, filled by Gson through field
     * names.
     */
    private static final class Envelope {
        int version;
        Map<String, List<PendingXpReset>> players;
    }


    private Path dataPath;
    /**
     * Keys are canonical UUID strings, and each list is synchronized so save can copy it under its
     * lock while queueReset appends.
     */
    private final ConcurrentHashMap<String, List<PendingXpReset>> pendingResets = new ConcurrentHashMap<>();

    private PendingXpResetStore() {}

    public static PendingXpResetStore getInstance() {
        if (instance == null) {
            instance = new PendingXpResetStore();
        }
        return instance;
    }

    /**
     * With a null path, load and save return without touching disk, so queued resets then exist
     * only in memory.
     */
    public void setDataPath(Path path) {
        this.dataPath = path;
    }

    /**
     * Duplicates for the same skill are kept as separate entries in arrival order, and each call
     * rewrites the whole file.
     */
    public void queueReset(@Nonnull UUID playerId, String skill, long value) {
        pendingResets.computeIfAbsent(playerId.toString(), k -> Collections.synchronizedList(new ArrayList<>()))
                .add(new PendingXpReset(skill, value));
        save();
    }

    @Nonnull
    public List<PendingXpReset> drainResets(@Nullable UUID playerId) {
        List<PendingXpReset> result = new ArrayList<>();
        if (playerId != null) {
            // Removing the key empties the queue in one step, so a second drain returns an empty
            // list, and a reset queued afterwards starts a new list.
            List<PendingXpReset> owed = pendingResets.remove(playerId.toString());
            if (owed != null && !owed.isEmpty()) {
                result.addAll(owed);
            }
        }
        // Skips the write when nothing was owed, for example for a null id or a player with no
        // queue.
        if (!result.isEmpty()) {
            save();
        }
        return result;
    }

    public boolean hasPending(@Nullable UUID playerId) {
        return playerId != null && pendingResets.containsKey(playerId.toString());
    }

    public void load(@Nonnull Function<String, Optional<UUID>> legacyNameResolver) {
        // Memory is cleared first, so a missing, unreadable or newer-version file leaves the store
        // empty.
        pendingResets.clear();
        if (dataPath == null || !Files.exists(dataPath)) {
            return;
        }
        Map<String, List<PendingXpReset>> loaded;
        try (Reader reader = new FileReader(dataPath.toFile())) {
            loaded = readDocument(reader);
        } catch (Exception e) {
            SafeLog.warn("Failed to load pending XP resets: " + e.getMessage());
            return;
        }
        if (loaded == null) {
            return;
        }
        try {
            boolean carried = false;
            Set<String> unresolvedNames = new LinkedHashSet<>();
            int unresolvedResets = 0;
            if (loaded != null) {
                for (Map.Entry<String, List<PendingXpReset>> entry : loaded.entrySet()) {
                    // A null list in the file counts as zero resets, but its key is still
                    // resolved.
                    List<PendingXpReset> resets = entry.getValue() == null ? List.of() : entry.getValue();
                    String key = canonicalKey(entry.getKey(), legacyNameResolver);
                    // Unresolved name: its resets are counted for the backup notice and kept out
                    // of memory, so the next save writes the file without them.
                    if (key == null) {
                        carried = true;
                        unresolvedNames.add(entry.getKey());
                        unresolvedResets += resets.size();
                        continue;
                    }
                    // Example: key "Alex" resolving to a UUID, or a UUID written in upper case,
                    // comes back different from the stored key, so the file is rewritten with the
                    // canonical form.
                    if (!key.equals(entry.getKey())) {
                        carried = true;
                    }
                    // Two stored keys that resolve to the same UUID merge into one list, in file
                    // order.
                    pendingResets.computeIfAbsent(key, k -> Collections.synchronizedList(new ArrayList<>())).addAll(resets);
                }
            }
            if (!unresolvedNames.isEmpty()) {
                // The backup runs before save, so the file still holding the unresolved entries is
                // copied before it is overwritten.
                backUpBeforeRewrite(unresolvedNames, unresolvedResets);
            }
            if (carried) {
                save();
            }
            SafeLog.info("PendingXpResetStore loaded: " + pendingResets.size() + " players with pending resets");
        } catch (Exception e) {
            SafeLog.warn("Failed to carry pending XP resets across: " + e.getMessage());
        }
    }

    /**
     * Copies the data file into a "backup" directory beside it, with a notice that lists the
     * unresolved names and the number of resets they held.
     */
    private void backUpBeforeRewrite(@Nonnull Set<String> unresolvedNames, int unresolvedResets) {
        Path dir = dataPath.toAbsolutePath().getParent();
        String fileName = dataPath.getFileName().toString();
        LegacyOwnerFile.of(fileName).in(dir).backup(dir.resolve("backup"))
                .headline("Pending XP resets are keyed by player UUID")
                .replacement("NOT carried: " + unresolvedResets + " pending reset(s) queued under player NAME(s) no known player"
                        + " resolves - " + String.join(", ", unresolvedNames)
                        + ". A name is not an identity, so nothing can deliver them safely; they are preserved in the backup copy"
                        + " named above. Re-run the command once each of those players has connected.")
                .retire();
    }

    @Nullable
    private Map<String, List<PendingXpReset>> readDocument(@Nonnull Reader reader) {
        // Malformed JSON throws here, and load catches it.
        JsonElement root = JsonParser.parseReader(reader);
        if (root == null || !root.isJsonObject()) {
            return null;
        }
        JsonObject object = root.getAsJsonObject();
        // No "version" field means the bare-map layout, read straight into MAP_TYPE.
        if (!object.has("version")) {
            return GSON.fromJson(object, MAP_TYPE);
        }
        Envelope envelope = GSON.fromJson(object, Envelope.class);
        if (envelope == null) {
            return null;
        }
        // A version up to SCHEMA_VERSION is read as an envelope. Its players field may be null,
        // which load treats as nothing to carry.
        if (envelope.version > SCHEMA_VERSION) {
            SafeLog.warn(dataPath + " declares version " + envelope.version
                    + ", newer than the " + SCHEMA_VERSION + " this build reads; leaving it unread rather than misreading it");
            return null;
        }
        return envelope.players;
    }


    @Nullable
    private static String canonicalKey(@Nonnull String persistedKey, @Nonnull Function<String, Optional<UUID>> legacyNameResolver) {
        try {
            // Parsing and printing again turns any accepted spelling into the lower-case canonical
            // form.
            return UUID.fromString(persistedKey).toString();
        } catch (IllegalArgumentException notAUuid) {
            Optional<UUID> resolved = legacyNameResolver.apply(persistedKey);
            // A resolver result that is null or empty gives null, which marks the key as
            // unresolved.
            return resolved == null ? null : resolved.map(UUID::toString).orElse(null);
        }
    }

    /**
     * synchronized stops two saves from writing the file at once. queueReset takes no lock, hence
     * the per-list locking below.
     */
    public synchronized void save() {
        if (dataPath == null) return;
        try {
            Files.createDirectories(dataPath.toAbsolutePath().getParent());
            Envelope envelope = new Envelope();
            envelope.version = SCHEMA_VERSION;
            // Serialises a snapshot of the map, so resets queued by another thread during the write
            // may or may not appear in it.
            Map<String, List<PendingXpReset>> snapshot = new LinkedHashMap<>();
            for (Map.Entry<String, List<PendingXpReset>> entry : pendingResets.entrySet()) {
                List<PendingXpReset> list = entry.getValue();
                // Locking on the list itself matches Collections.synchronizedList, so no append
                // can happen while it is being copied.
                synchronized (list) {
                    snapshot.put(entry.getKey(), new ArrayList<>(list));
                }
            }
            envelope.players = snapshot;
            try (Writer writer = new FileWriter(dataPath.toFile())) {
                GSON.toJson(envelope, writer);
            }
        } catch (IOException e) {
            SafeLog.warn("Failed to save pending XP resets: " + e.getMessage());
        }
    }

    /**
     * The no-argument constructor lets Gson create entries when reading. skill and value map
     * directly to JSON fields.
     */
    public static class PendingXpReset {
        public String skill;
        public long value;

        public PendingXpReset() {}

        public PendingXpReset(String skill, long value) {
            this.skill = skill;
            this.value = value;
        }
    }
}
