// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.dialogue.state;

import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What each player's conversations remember: once-flags of actions, NPCs talked to, nodes seen. Keyed by the player's
 * id; each player's keys are kept in {@code mods/EltavanCommon/DialogueMemories/<uuid>.txt}, one key a line.
 */
public final class DialogueMemories {

    /** A subject handle that can serve the memory facets (the player ref the memories are keyed by). */
    public interface SubjectHandles extends Subject.HandleFacets {
    }

    /** One player's remembered keys; a new key is written through to the player's file. */
    public static final class Flags {
        private final Set<String> keys = ConcurrentHashMap.newKeySet();
        @Nullable private final Path file;

        /** Memories kept nowhere (a talker that is not a player). */
        public Flags() {
            this(null);
        }

        private Flags(@Nullable Path file) {
            this.file = file;
            if (file != null && Files.isRegularFile(file)) {
                try {
                    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                        if (!line.isBlank()) keys.add(line.trim());
                    }
                } catch (IOException ignored) {
                    // an unreadable file starts the player afresh
                }
            }
        }

        public boolean has(@Nonnull String key) {
            return keys.contains(key);
        }

        public void set(@Nonnull String key) {
            if (!keys.add(key) || file == null) return;
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, key + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // kept in memory for this run
            }
        }
    }

    private static final Path FOLDER = Paths.get("mods", "EltavanCommon", "DialogueMemories");
    private static final Map<UUID, Flags> BY_PLAYER = new ConcurrentHashMap<>();

    private DialogueMemories() {}

    /** The player's memories, loaded from their file on first use. */
    @Nonnull
    public static Flags of(@Nonnull UUID playerId) {
        return BY_PLAYER.computeIfAbsent(playerId, id -> new Flags(FOLDER.resolve(id + ".txt")));
    }

    /** Forgets everything the player's conversations remembered, file included. */
    public static void forgetAll(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) return;
        BY_PLAYER.remove(playerRef.getUuid());
        try {
            Files.deleteIfExists(FOLDER.resolve(playerRef.getUuid() + ".txt"));
        } catch (IOException ignored) {
            // nothing more to forget
        }
    }

    /** Talked-to key of an NPC, set by the MarkTalked action. */
    @Nonnull
    public static String talkedKey(@Nonnull String npcId) {
        return "talked:" + npcId.trim().toLowerCase(java.util.Locale.ROOT);
    }
}
