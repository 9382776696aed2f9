package com.eltavan.mmoskilltree.content.reward;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.commerce.fold.CommerceEngines;
import com.eltavan.common.instance.reward.InstanceReward;
import com.eltavan.common.instance.reward.PendingRewardStore;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.LegacyOwnerFile;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reward commands waiting to be delivered to a player. Facade over the lib's {@link PendingRewardStore}.
 *
 * <h3>Keyed by UUID, never name</h3>
 * The spool keys on the player's UUID, and the executor matches the UUID of the entering {@link PlayerRef}.
 *
 * <h3>Migration</h3>
 * {@link #migrateLegacySpool} drains the old per-player-NAME spool into this one, exactly once, and backs the file up.
 */
public final class PendingRewards {

    /** The spool file. */
    public static final String FILE_NAME = "pending-rewards.json";
    /** The old file this replaces (rewards keyed by player NAME). Drained once, then backed up. */
    private static final String LEGACY_FILE_NAME = "pending-quest-rewards.json";
    /** Survives the backup so the drain can never repeat (see {@code claimLegacyMigration}). */
    private static final String LEGACY_DONE_MARKER = "pending-quest-rewards.migrated";

    /**
     * One store per process; init must run before queue, drain or has touch it.
     */
    private static final PendingRewardStore STORE = new PendingRewardStore(FILE_NAME);

    private PendingRewards() {}

    /**
     * Build the spool and migrate the legacy one. A failure is logged as a warning rather than thrown. The legacy
     * migration runs only once the spool has been built.
     */
    public static void init(@Nonnull Path dataDir) {
        try {
            // The store is built first, so the migration below can queue into it.
            STORE.init(dataDir);
            migrateLegacySpool(dataDir);
        } catch (Throwable t) {
            // Throwable is caught, so a broken spool or migration never stops plugin setup.
            SafeLog.warn("Pending rewards could not be loaded: " + t.getMessage());
        }
    }

    /** Queue a reward command for a player. */
    public static void queue(@Nonnull UUID playerUuid, @Nonnull String command) {
        // Each call files a single command reward with no second argument.
        STORE.queue(playerUuid, List.of(InstanceReward.command(command, null)));
    }

    /**
     * Queue a reward for the player, resolved by {@link #uuidOf}. Returns {@code true} when the reward was queued,
     * {@code false} when no UUID could be resolved and nothing was queued.
     */
    public static boolean queueFor(@Nullable PlayerRef playerRef, @Nullable String username, @Nonnull String command) {
        UUID uuid = uuidOf(playerRef, username);
        // An unresolvable player queues nothing, and the caller sees false.
        if (uuid == null) return false;
        queue(uuid, command);
        return true;
    }

    /**
     * A retry queue that files a reward for the given player, falling back to the subject's name to resolve the UUID.
     *
     * <p>This queue never returns quietly when it cannot file the reward: it throws, so the caller knows nothing was
     * queued.
     */
    @Nonnull
    public static BiConsumer<Subject, String> retryQueue(@Nullable PlayerRef playerRef) {
        return (buyer, command) -> {
            if (!queueFor(playerRef, buyer.name(), command)) {
                // Throwing rather than returning tells the replay that the line was neither
                // delivered nor parked again.
                throw new IllegalStateException("no known player '" + buyer.name() + "' to queue the retry for");
            }
        };
    }

    /** The player's UUID, preferring the live one, falling back to the maintained player table; {@code null} when
     *  neither resolves. */
    @Nullable
    public static UUID uuidOf(@Nullable PlayerRef playerRef, @Nullable String username) {
        if (playerRef != null) {
            // A live ref with no UUID still falls through to the name lookup.
            UUID live = playerRef.getUuid();
            if (live != null) return live;
        }
        // A null or unknown username resolves to empty, which turns into null here.
        var known = MMOSkillTreePlugin.getInstance().players().resolveUuid(username);
        return known.orElse(null);
    }

    /** Drain every pending reward command for a player; only non-blank command rewards are returned. */
    @Nonnull
    public static List<String> drain(@Nonnull UUID playerUuid) {
        List<InstanceReward> drained = STORE.drain(playerUuid);
        List<String> commands = new ArrayList<>(drained.size());
        for (InstanceReward reward : drained) {
            // Non-command kinds and blank ids are dropped here, yet the store has already removed
            // them.
            if (reward.kind() == InstanceReward.Kind.COMMAND && !reward.id().isBlank()) {
                commands.add(reward.id());
            }
        }
        return commands;
    }

    /** Whether this player has anything pending - a cheap pre-check so a join with nothing waiting stays free. */
    public static boolean has(@Nonnull UUID playerUuid) {
        // Lets a join with nothing waiting skip building a subject and draining.
        return STORE.has(playerUuid);
    }

    /**
     * Install this spool as the commerce engines' retry queue, so a purchase reward that fails mid-payout is parked
     * here. Best-effort: a failure is logged as a warning.
     */
    public static void installAsCommerceRetryQueue() {
        try {
            // The supplier hands back a method reference, so every parked reward goes through
            // queueForSubject.
            CommerceEngines.installRetryQueue(() -> PendingRewards::queueForSubject);
        } catch (Throwable t) {
            SafeLog.warn("The economy's retry queue could not be installed, so a purchase whose reward fails mid-payout "
                    + "will be reported lost: " + t.getMessage());
        }
    }

    /**
     * File a parked reward under the buyer's UUID. A buyer without a UUID parks nowhere; the command is logged so an
     * operator can hand it over.
     */
    private static void queueForSubject(@Nonnull Subject buyer, @Nonnull String command) {
        UUID id = buyer.id();
        if (id == null) {
            // The command text itself is logged, because otherwise nothing would record the
            // reward.
            SafeLog.severe("A purchase reward could not be queued because the buyer has no UUID to file it under. "
                    + "Nothing is waiting for them; hand it over with: " + command);
            return;
        }
        queue(id, command);
    }

    // ---------------------------------------------------------------------
    // Migration from the old per-player-NAME spool
    // ---------------------------------------------------------------------

    private static final Type LEGACY_TYPE =
            new TypeToken<Map<String, List<String>>>() {}.getType();

    /**
     * Drain the legacy name-keyed spool into the UUID spool and back the file up - once.
     *
     * <p>The marker is written after the legacy file has been read and before anything is queued; if it cannot be
     * written, nothing is moved. An existing marker means the drain already ran, so the legacy file is left alone.
     *
     * <p>Only keys that are UUIDs are moved; entries filed under a player name are reported as unresolved and kept in
     * the backup.
     */
    private static void migrateLegacySpool(@Nonnull Path dataDir) {
        Path legacy = dataDir.resolve(LEGACY_FILE_NAME);
        // When there is no legacy file there is nothing to migrate, and no marker is written.
        if (!Files.exists(legacy)) return;

        if (Files.exists(dataDir.resolve(LEGACY_DONE_MARKER))) {
            // Already drained on an earlier boot; draining again would pay every reward twice.
            SafeLog.warn(LEGACY_FILE_NAME + " is still present but was already drained into " + FILE_NAME + " on an "
                    + "earlier boot (see " + LEGACY_DONE_MARKER + "), so it is being left alone - draining it again "
                    + "would pay every reward in it twice. Nothing is owed from it; delete both files once you have "
                    + "looked.");
            return;
        }

        Map<String, List<String>> legacyMap;
        try (Reader reader = Files.newBufferedReader(legacy)) {
            // Gson gives null for an empty file, which the null check below treats as nothing to
            // move.
            legacyMap = new Gson().fromJson(reader, LEGACY_TYPE);
        } catch (Throwable t) {
            // Not ours to move until it is readable. The source is left in place and re-read on the next boot.
            SafeLog.warn("The old " + LEGACY_FILE_NAME + " could not be read, so nothing was moved out of it; it is "
                    + "kept as-is: " + t.getMessage());
            return;
        }

        // The marker is claimed only after a successful read, so an unreadable file can be retried
        // on a later boot without being blocked.
        if (!claimLegacyMigration(dataDir)) return;

        int movedPlayers = 0;
        int movedCommands = 0;
        Set<String> unresolvedNames = new LinkedHashSet<>();
        int unresolvedCommands = 0;

        if (legacyMap != null) {
            for (Map.Entry<String, List<String>> entry : legacyMap.entrySet()) {
                List<String> commands = entry.getValue();
                // Players with null or empty lists are skipped and are not counted as moved.
                if (commands == null || commands.isEmpty()) continue;
                // The key is only trusted when it is in fact a UUID; a player name is not guessed at, its commands
                // are reported as unresolved instead.
                UUID uuid = parseUuid(entry.getKey());
                if (uuid == null) {
                    unresolvedNames.add(entry.getKey());
                    unresolvedCommands += commands.size();
                    continue;
                }
                for (String command : commands) {
                    // Blank commands are dropped without counting, so a player whose list holds
                    // only blanks still adds to movedPlayers.
                    if (command == null || command.isBlank()) continue;
                    queue(uuid, command);
                    movedCommands++;
                }
                // A player is counted once no matter how many commands they had.
                movedPlayers++;
            }
        }

        // The notice always says where rewards live now; the moved and unresolved lines appear
        // only when their counts are above zero.
        StringBuilder notice = new StringBuilder();
        notice.append("Queued rewards now live in ").append(FILE_NAME).append(", keyed by player UUID.");
        if (movedCommands > 0) {
            notice.append("\nMoved across: ").append(movedCommands).append(" queued reward(s) for ")
                    .append(movedPlayers).append(" player(s).");
        }
        if (unresolvedCommands > 0) {
            notice.append("\nNOT moved: ").append(unresolvedCommands).append(" reward(s) were filed under a player ")
                    .append("NAME rather than a UUID, which this spool cannot key on. They are preserved in the backup ")
                    .append("copy named below, under: ").append(String.join(", ", unresolvedNames)).append('\n')
                    .append("Hand those out yourself, or have each player join once and re-run the command that owed them.");
        }

        // The file is retired even when nothing was moved, and unresolved entries survive only in
        // the backup.
        LegacyOwnerFile.of(LEGACY_FILE_NAME)
                .in(dataDir)
                .backup(dataDir.resolve("backup"))
                .headline("Pending-reward spool moved")
                .replacement(notice.toString())
                .retire();
    }

    /**
     * Write {@link #LEGACY_DONE_MARKER} before anything from the legacy spool is queued, so the drain can never run
     * twice. Returns {@code false} when it cannot be written, which withholds the move and leaves the legacy file in
     * place for a later boot.
     */
    private static boolean claimLegacyMigration(@Nonnull Path dataDir) {
        try {
            // The timestamp is there for operators; the drain only checks that the file exists.
            Files.writeString(dataDir.resolve(LEGACY_DONE_MARKER),
                    "Written by MMO Skill Tree when it drained " + LEGACY_FILE_NAME + " into " + FILE_NAME + " on "
                            + Instant.now() + ".\nIt exists so that drain can never run twice and pay the "
                            + "same rewards again. Safe to delete once " + LEGACY_FILE_NAME + " is gone.\n");
            return true;
        } catch (Throwable t) {
            // Without the marker, moving the rewards could pay them twice on a later boot.
            SafeLog.warn("Could not write " + LEGACY_DONE_MARKER + " beside " + FILE_NAME + " (" + t.getMessage()
                    + "), so " + LEGACY_FILE_NAME + " is being left alone this boot. Nothing queued in it is lost - it "
                    + "will be moved once this directory is writable, and moving it without that record could pay "
                    + "every reward twice.");
            // False means the caller stops before anything is queued.
            return false;
        }
    }

    /** The UUID behind a legacy spool key, or {@code null} when the key is not a UUID. */
    @Nullable
    private static UUID parseUuid(@Nullable String key) {
        // Checking the length first turns away non-UUID keys without an exception, since
        // UUID.fromString accepts shorter forms as well.
        if (key == null || key.length() != 36) return null;   // UUID.toString() is always 36 chars
        try {
            return UUID.fromString(key);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
