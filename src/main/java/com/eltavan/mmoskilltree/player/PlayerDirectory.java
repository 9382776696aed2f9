package com.eltavan.mmoskilltree.player;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonIOException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The name↔uuid directory: maps each player's username to their uuid as players are seen,
 * persisted as a JSON file of uuid → username. It holds no player data, only the mapping
 * needed to find a player by name.
 */
public final class PlayerDirectory {

    /**
     * Pretty printing keeps the saved uuid → username file readable by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Lazily created without synchronization, so the first call should happen from one thread.
     */
    private static PlayerDirectory instance;

    /**
     * Stays null until setDataPath; until then load warns and save does nothing.
     */
    private Path dataPath;

    // uuid-string -> username.
    private final ConcurrentHashMap<String, String> nameByUuid = new ConcurrentHashMap<>();
    // lowercase username -> uuid.
    private final ConcurrentHashMap<String, UUID> uuidByName = new ConcurrentHashMap<>();

    private PlayerDirectory() {
    }

    public static PlayerDirectory getInstance() {
        if (instance == null) {
            instance = new PlayerDirectory();
        }
        return instance;
    }

    public void setDataPath(@Nonnull Path path) {
        this.dataPath = path;
    }

    /**
     * Record (or refresh) a player's name↔uuid. Nothing changes on disk when the name is
     * unchanged (case-insensitive). On a rename the stale name→uuid entry is retired, the new one
     * recorded and the directory saved.
     */
    public void record(@Nonnull UUID uuid, @Nullable String username) {
        // An empty name would map "" to this uuid, so blank names are never recorded.
        if (username == null || username.isEmpty()) {
            return;
        }
        String key = uuid.toString();
        String prev = nameByUuid.put(key, username);
        // A case-only rename such as "Alex" to "alex" updates the stored display name but skips
        // the index and the disk write.
        boolean nameChanged = prev == null || !prev.equalsIgnoreCase(username);
        if (nameChanged) {
            if (prev != null) {
                // Two-argument remove drops the old name only if it still points at this uuid, so
                // another player who took that name keeps it.
                uuidByName.remove(prev.toLowerCase(Locale.ROOT), uuid);
            }
            uuidByName.put(username.toLowerCase(Locale.ROOT), uuid);
            // Saves synchronously on every real change, so the file tracks renames immediately.
            save();
        }
    }

    /**
     * uuid for a username, or empty when no player with that name has been
     * recorded. Case-insensitive.
     */
    @Nonnull
    public Optional<UUID> resolveUuid(@Nullable String username) {
        if (username == null || username.isEmpty()) {
            return Optional.empty();
        }
        // Keys are stored lowercased with Locale.ROOT, so lookup must lowercase the same way.
        return Optional.ofNullable(uuidByName.get(username.toLowerCase(Locale.ROOT)));
    }

    /**
     * Every uuid the directory has recorded, as a fresh set. Malformed keys are skipped.
     */
    @Nonnull
    public Set<UUID> knownIds() {
        Set<UUID> out = new HashSet<>();
        for (String key : nameByUuid.keySet()) {
            try {
                // The key set may contain strings that are not uuids; those are skipped rather
                // than aborting the whole set.
                out.add(UUID.fromString(key));
            } catch (IllegalArgumentException ignore) {
                // skip a malformed key
            }
        }
        return out;
    }

    /** Last-known display name for a uuid, or {@code null}. */
    @Nullable
    public String usernameOf(@Nonnull UUID uuid) {
        return nameByUuid.get(uuid.toString());
    }

    public void load() {
        if (dataPath == null) {
            SafeLog.warn("PlayerDirectory: No data path set");
            return;
        }
        File file = dataPath.toFile();
        if (!file.exists()) {
            SafeLog.info("PlayerDirectory: No existing file, starting fresh");
            return;
        }
        try (Reader reader = new FileReader(file)) {
            Type type = new TypeToken<Map<String, String>>() {}.getType();
            Map<String, String> loaded = GSON.fromJson(reader, type);
            if (loaded != null) {
                // Both maps are cleared only after a non-null parse, so an empty or unreadable
                // file leaves the in-memory entries intact.
                nameByUuid.clear();
                uuidByName.clear();
                for (Map.Entry<String, String> e : loaded.entrySet()) {
                    String uuidStr = e.getKey();
                    String username = e.getValue();
                    // Entries without a name are dropped, matching record's rule for blank names.
                    if (uuidStr == null || username == null || username.isEmpty()) {
                        continue;
                    }
                    try {
                        UUID uuid = UUID.fromString(uuidStr);
                        // Stored only after the key parses, so the two maps stay in step for each
                        // entry.
                        nameByUuid.put(uuidStr, username);
                        uuidByName.put(username.toLowerCase(Locale.ROOT), uuid);
                    } catch (IllegalArgumentException ignore) {
                        // skip a malformed entry
                    }
                }
                SafeLog.info("PlayerDirectory: Loaded " + nameByUuid.size() + " player entries");
            }
        } catch (IOException | JsonIOException | JsonSyntaxException e) {
            // A load failure is logged and the directory keeps whatever it already held.
            SafeLog.warn("PlayerDirectory: Failed to load: " + e.getMessage());
        }
    }

    public void save() {
        if (dataPath == null) {
            return;
        }
        // FileWriter truncates the file first, so a failure mid-write can leave it partial.
        try (Writer writer = new FileWriter(dataPath.toFile())) {
            // Only the uuid → username map is written; the name index is rebuilt from it on load.
            GSON.toJson(nameByUuid, writer);
        } catch (IOException | JsonIOException e) {
            SafeLog.warn("PlayerDirectory: Failed to save: " + e.getMessage());
        }
    }

}
