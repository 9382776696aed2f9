package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.achievement.AchievementStatus;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.quest.QuestProgressPayload;
import com.eltavan.common.quest.QuestProgressStore;
import com.eltavan.common.quest.QuestStatus;
import com.eltavan.mmoskilltree.achievement.AchievementComponent;
import com.eltavan.mmoskilltree.achievement.AchievementService;
import com.eltavan.mmoskilltree.quest.MmoBounties;
import com.eltavan.mmoskilltree.quest.QuestComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Moves a character's saved quest and achievement state from this plugin's own components onto the
 * shared progress component, stamping the run under MIGRATION_ID so it happens at most once.
 */
public final class ProgressStateMigration {

    /**
     * The stamp checked by hasMigrated and claimed by claimMigration; changing it makes every
     * stamped character run the move again.
     */
    public static final String MIGRATION_ID = "mmoskilltree:progression-1.6.0";

    /**
     * How a call resolved. {@link #wrote()} is true when the shared component
     * was written to, whether or not the run was stamped.
     */
    public enum Result {
        /** This run moved the state and wrote the stamp. */
        MIGRATED,
        /** The state was already stamped as moved. */
        ALREADY,
        /** The move hit an error; nothing was stamped, so it retries on the next ready. */
        UNFINISHED,
        /** There was no shared component to move into. */
        NOTHING;

        /**
         * UNFINISHED counts as a write because sections that succeeded before a failing one have
         * already been written, even though no stamp was taken.
         */
        public boolean wrote() {
            return this == MIGRATED || this == UNFINISHED;
        }
    }

    private ProgressStateMigration() {}

    /**
     * Writes every saved quest and achievement fact this plugin holds into the
     * shared progress component, once per character.
     *
     * <p>Safe to run on every ready: once the writes succeed, the run is
     * claimed with {@link ZigProgressComponent#claimMigration}, and a stamped
     * component is left alone afterwards.</p>
     *
     * @param playerRef feeds log lines only
     * @param progress  the shared component on this entity, if one is present
     * @return how the call resolved
     */
    @Nonnull
    public static Result migrateOnce(@Nullable PlayerRef playerRef,
                                     @Nullable QuestComponent legacyQuests,
                                     @Nullable AchievementComponent legacyAchievements,
                                     @Nullable ZigProgressComponent progress) {
        // Uses the live achievement catalogue for criterion keys and the live bounty boards for
        // contracts.
        return migrateOnce(playerRef, legacyQuests, legacyAchievements, progress,
                AchievementService::progressKeyOrNull, ContractBoards.LIVE);
    }

    @Nonnull
    public static Result migrateOnce(@Nullable PlayerRef playerRef,
                                     @Nullable QuestComponent legacyQuests,
                                     @Nullable AchievementComponent legacyAchievements,
                                     @Nullable ZigProgressComponent progress,
                                     @Nonnull CriterionKeys criterionKeys) {
        return migrateOnce(playerRef, legacyQuests, legacyAchievements, progress,
                criterionKeys, ContractBoards.LIVE);
    }

    @Nonnull
    public static Result migrateOnce(@Nullable PlayerRef playerRef,
                                     @Nullable QuestComponent legacyQuests,
                                     @Nullable AchievementComponent legacyAchievements,
                                     @Nullable ZigProgressComponent progress,
                                     @Nonnull CriterionKeys criterionKeys,
                                     @Nonnull ContractBoards contractBoards) {
        // Without a destination there is nothing to write or stamp, so the state stays where it is
        // and a later ready can try again.
        if (progress == null) return Result.NOTHING;
        String who = nameOf(playerRef);
        try {
            // Checked before reading so a stamped character costs one lookup per ready and its
            // shared state is never overwritten by the old save.
            if (progress.hasMigrated(MIGRATION_ID)) return Result.ALREADY;

            Carried carried = read(legacyQuests, legacyAchievements);
            // Contracts are classified against the same read the write pass uses, so a quest id is
            // judged and written from one consistent snapshot.
            Contracts contracts = Contracts.classify(carried.questIds(), contractBoards);
            List<String> failures = new ArrayList<>();
            Set<String> unresolved = new LinkedHashSet<>();
            int moved = write(progress, carried, contracts, criterionKeys, failures, unresolved);

            // Any failed section leaves the run unstamped; the retry rewrites every section, which
            // is why the writes are setters and puts that can repeat without piling up.
            if (!failures.isEmpty()) {
                SafeLog.warn("[progression] the saved quest and achievement move for " + who + " did not finish ("
                        + String.join("; ", failures) + "); it will retry on their next ready");
                return Result.UNFINISHED;
            }
            // The claim comes only after every section succeeded; a false return means the stamp
            // was already there, so the run reports ALREADY and skips the notices.
            if (!progress.claimMigration(MIGRATION_ID)) return Result.ALREADY;

            if (!contracts.retired().isEmpty()) {
                SafeLog.info(droppedNotice(who, contracts.retired()));
            }
            if (!unresolved.isEmpty()) {
                SafeLog.warn(unresolvedNotice(who, unresolved));
            }
            if (moved > 0) {
                SafeLog.info("[progression] moved " + moved + " saved quest and achievement record(s) for " + who
                        + " onto the shared progress component");
            } else {
                SafeLog.fine("[progression] nothing to move for " + who);
            }
            return Result.MIGRATED;
        } catch (Throwable t) {
            SafeLog.warn("[progression] could not move the saved quest and achievement state for " + who
                    + "; it will retry on their next ready", t);
            return Result.UNFINISHED;
        }
    }

    /** Binding of {@code (achievement, index) -> key}. */
    @FunctionalInterface
    public interface CriterionKeys {

        /**
         * The stable key of one of {@code achievementId}'s criteria, or
         * {@code null} when none is known; the caller then keeps the saved
         * counter under its saved key.
         */
        @Nullable
        String keyOf(@Nonnull String achievementId, int index);
    }

    /**
     * Answers whether a saved quest id is a contract a board posts now (and
     * if so, where), or a contract no board posts any more.
     */
    @FunctionalInterface
    public interface ContractBoards {

        /** What the boards say {@code questId} is; see {@link Posting}. */
        @Nonnull
        Posting postingOf(@Nonnull String questId);

        /** The real loader: reads the posting site of a bounty from {@link MmoBounties}. */
        ContractBoards LIVE = questId -> {
            // Ids the bounty registry does not know are ordinary quests and are carried over
            // untouched.
            if (!MmoBounties.isBounty(questId)) return Posting.NOT_A_CONTRACT;
            return Posting.contractAt(MmoBounties.postingSiteOf(questId));
        };
    }

    /**
     * A saved quest id classified against the boards: a contract being posted
     * somewhere right now, a contract no board posts any more, or anything
     * else, which is left alone.
     */
    public record Posting(boolean contract, @Nullable String site) {

        public static final Posting NOT_A_CONTRACT = new Posting(false, null);

        @Nonnull
        public static Posting contractAt(@Nullable String site) {
            // A blank site is treated as no site, which makes the contract retired rather than
            // posted; a real site is trimmed.
            return new Posting(true, site == null || site.isBlank() ? null : site.trim());
        }

        /** A contract posted by a board on this install. */
        public boolean posted() {
            // NOT_A_CONTRACT is neither posted nor retired, so a plain quest is neither stamped
            // with a site nor dropped.
            return contract && site != null;
        }

        /** A contract no board posts; its rows retire with it. */
        public boolean retired() {
            return contract && site == null;
        }
    }

    /**
     * The saved quest and achievement state this move carries forward, read
     * once so that the pass which classifies the quests and the pass which
     * writes them are looking at the same save.
     */
    private record Carried(
            @Nonnull Map<String, String> questStates, @Nonnull Map<String, String> questProgress,
            @Nonnull Map<String, Long> questCooldowns, @Nonnull Map<String, Long> trackedQuests,
            @Nonnull Map<String, QuestProgressStore.CompletionRecord> questCompletions,
            @Nonnull Map<String, Long> achievementProgress, @Nonnull Map<String, AchievementStatus> achievementStates,
            @Nonnull Map<Integer, AchievementStatus> milestoneStates, @Nonnull Map<String, Long> achievementPins,
            @Nonnull Map<String, Long> unlockTimestamps) {

        /** Every quest id any of the carried quest maps knows about. */
        @Nonnull
        Set<String> questIds() {
            // Insertion order keeps quest-state ids first, so classification and the
            // retired-contract notice follow a stable order.
            var ids = new LinkedHashSet<>(questStates.keySet());
            ids.addAll(questProgress.keySet());
            ids.addAll(questCooldowns.keySet());
            ids.addAll(trackedQuests.keySet());
            return ids;
        }
    }

    /** Reads the live components into detached copies, holding no reference into the save. */
    @Nonnull
    private static Carried read(@Nullable QuestComponent quests, @Nullable AchievementComponent achievements) {
        // An absent component reads as empty maps, so the write pass simply writes nothing for it.
        var questStates = quests == null ? Map.<String, String>of() : copy(quests.questStates);
        var questProgress = quests == null ? Map.<String, String>of() : copy(quests.questProgress);
        var questCooldowns = quests == null ? Map.<String, Long>of() : copy(quests.questCooldowns);
        var trackedQuests = quests == null ? Map.<String, Long>of() : copy(quests.trackedQuests);
        var completions = quests == null ? Map.<String, QuestProgressStore.CompletionRecord>of()
                : copy(quests.questCompletions);

        var progress = achievements == null ? Map.<String, Long>of() : copy(achievements.progress);
        var pins = achievements == null ? Map.<String, Long>of() : copy(achievements.pinnedAchievements);
        var timestamps = achievements == null ? Map.<String, Long>of() : copy(achievements.unlockTimestamps);

        // Statuses are read through the component's own accessors; only the
        // maps' keys are taken from the save.
        var achievementStates = new LinkedHashMap<String, AchievementStatus>();
        var milestoneStates = new LinkedHashMap<Integer, AchievementStatus>();
        if (achievements != null) {
            for (String id : copy(achievements.states).keySet()) {
                achievementStates.put(id, achievements.statusOf(id));
            }
            for (Integer threshold : copy(achievements.milestoneStates).keySet()) {
                // A null key cannot be unboxed to an int threshold, so it is skipped instead of
                // throwing.
                if (threshold == null) continue;
                int t = threshold;
                // Claimed is checked before unlocked, so a claimed milestone is never carried over
                // as merely unlocked.
                milestoneStates.put(threshold, achievements.isMilestoneClaimed(t) ? AchievementStatus.CLAIMED
                        : achievements.isMilestoneUnlocked(t) ? AchievementStatus.UNLOCKED : AchievementStatus.LOCKED);
            }
        }
        return new Carried(questStates, questProgress, questCooldowns, trackedQuests, completions,
                progress, achievementStates, milestoneStates, pins, timestamps);
    }

    @Nonnull
    private static <K, V> Map<K, V> copy(@Nullable Map<K, V> map) {
        // A null or empty map becomes an immutable empty map; anything else is copied in its
        // iteration order.
        return map == null || map.isEmpty() ? Map.of() : new LinkedHashMap<>(map);
    }

    /**
     * Which saved contracts are still posted (with where each lives) and which
     * are retired.
     */
    private record Contracts(@Nonnull Map<String, String> sites, @Nonnull Set<String> retired) {

        /**
         * Every quest id falls into at most one bucket: posted (with its site), retired, or
         * neither.
         */
        @Nonnull
        static Contracts classify(@Nonnull Set<String> questIds, @Nonnull ContractBoards boards) {
            var sites = new LinkedHashMap<String, String>();
            var retired = new LinkedHashSet<String>();
            for (String questId : questIds) {
                var posting = boards.postingOf(questId);
                if (posting.posted()) {
                    sites.put(questId, posting.site());
                } else if (posting.retired()) {
                    retired.add(questId);
                }
            }
            return new Contracts(sites, retired);
        }

        /** True when {@code questId} is a contract no board posts any more. */
        boolean dropped(@Nonnull String questId) {
            return retired.contains(questId);
        }

        /** The board a still-posted contract lives on, or {@code null} when it is not a posted contract. */
        @Nullable
        String siteOf(@Nonnull String questId) {
            return sites.get(questId);
        }
    }

    /** A slice of the write pass — one store's section of the migration. */
    @FunctionalInterface
    private interface LeafWrite {
        int run();
    }

    /**
     * Writes the carried state into the shared component section by section,
     * recording which section threw rather than letting it unwind the rest.
     *
     * @return how many records were written
     */
    private static int write(@Nonnull ZigProgressComponent progress, @Nonnull Carried carried,
                             @Nonnull Contracts contracts, @Nonnull CriterionKeys criterionKeys,
                             @Nonnull List<String> failures, @Nonnull Set<String> unresolved) {
        int moved = 0;

        // Each section runs on its own so one failing store does not keep the others from being
        // written this run.
        moved += leaf("quest states", failures, () -> {
            int n = 0;
            for (var entry : carried.questStates().entrySet()) {
                // Retired contracts lose their state, progress, cooldown and pin; completion
                // records are still carried below.
                if (contracts.dropped(entry.getKey())) continue;
                progress.setQuestStatus(entry.getKey(), QuestStatus.fromString(entry.getValue()));
                n++;
            }
            return n;
        });
        moved += leaf("quest progress", failures, () -> {
            int n = 0;
            for (var entry : carried.questProgress().entrySet()) {
                if (contracts.dropped(entry.getKey())) continue;
                // A posted contract's payload is stamped with its posting site
                // unless it already records one.
                progress.putQuestPayload(entry.getKey(), stamped(entry.getValue(), contracts.siteOf(entry.getKey())));
                n++;
            }
            return n;
        });
        moved += leaf("quest cooldowns", failures, () -> {
            int n = 0;
            for (var entry : carried.questCooldowns().entrySet()) {
                if (contracts.dropped(entry.getKey())) continue;
                progress.setQuestCooldown(entry.getKey(), entry.getValue());
                n++;
            }
            return n;
        });
        moved += leaf("tracked quests", failures, () -> {
            int n = 0;
            for (var entry : carried.trackedQuests().entrySet()) {
                if (contracts.dropped(entry.getKey())) continue;
                progress.setTrackedPin(entry.getKey(), entry.getValue());
                n++;
            }
            return n;
        });
        // Completions are not filtered by contract status, which is what lets the dropped notice
        // say their records are kept.
        moved += leaf("quest completions", failures, () -> {
            int n = 0;
            for (var entry : carried.questCompletions().entrySet()) {
                progress.setQuestCompletions(entry.getKey(), entry.getValue());
                n++;
            }
            return n;
        });

        moved += leaf("achievement progress", failures, () -> {
            int n = 0;
            // Records carrying a criterion suffix are written first; a bare-id
            // record then only fills a counter that is still zero.
            for (var entry : carried.achievementProgress().entrySet()) {
                if (entry.getKey().indexOf('#') >= 0) {
                    progress.putAchievementProgress(rekeyed(entry.getKey(), criterionKeys, unresolved), entry.getValue());
                    n++;
                }
            }
            for (var entry : carried.achievementProgress().entrySet()) {
                if (entry.getKey().indexOf('#') < 0) {
                    String target = rekeyed(entry.getKey(), criterionKeys, unresolved);
                    // A zero counter counts as unset, so a bare record also fills a target whose
                    // carried value was zero.
                    if (progress.achievementProgress(target) == 0L) {
                        progress.putAchievementProgress(target, entry.getValue());
                        n++;
                    }
                }
            }
            return n;
        });
        moved += leaf("achievement states", failures, () -> {
            int n = 0;
            for (var entry : carried.achievementStates().entrySet()) {
                progress.setAchievementStatus(entry.getKey(), entry.getValue());
                n++;
            }
            return n;
        });
        moved += leaf("milestones", failures, () -> {
            int n = 0;
            for (var milestone : carried.milestoneStates().entrySet()) {
                progress.setMilestoneStatus(milestone.getKey(), milestone.getValue());
                n++;
            }
            return n;
        });
        moved += leaf("achievement pins", failures, () -> {
            int n = 0;
            for (var entry : carried.achievementPins().entrySet()) {
                progress.setAchievementPin(entry.getKey(), entry.getValue());
                n++;
            }
            return n;
        });
        moved += leaf("unlock timestamps", failures, () -> {
            int n = 0;
            for (var entry : carried.unlockTimestamps().entrySet()) {
                progress.setAchievementUnlockedAt(entry.getKey(), entry.getValue());
                n++;
            }
            return n;
        });
        return moved;
    }

    /** Runs one section, counting a throw into {@code failures} instead of out of it. */
    private static int leaf(@Nonnull String name, @Nonnull List<String> failures, @Nonnull LeafWrite writes) {
        try {
            return writes.run();
        } catch (Throwable t) {
            failures.add(name + " (" + t + ")");
            return 0;
        }
    }

    /**
     * Makes a contract payload carry a posting site. A payload that already
     * names a site keeps it; without a {@code site} the payload is returned
     * unchanged.
     */
    @Nonnull
    static String stamped(@Nonnull String payload, @Nullable String site) {
        // A quest with no posted site keeps its payload byte for byte, with no deserialize and
        // reserialize round trip.
        if (site == null) return payload;
        String recorded = QuestProgressPayload.acceptSite(payload);
        // A site already recorded in the payload wins over the board's current site.
        return QuestProgressPayload.serialize(QuestProgressPayload.deserialize(payload),
                recorded != null ? recorded : site);
    }

    /** One report line for a run whose saved contracts were dropped. */
    @Nonnull
    static String droppedNotice(@Nonnull String who, @Nonnull Collection<String> questIds) {
        return "[progression] dropped " + questIds.size() + " saved contract(s) for " + who
                + " that no board posts any more (" + String.join(", ", questIds) + "); their completion records are kept";
    }

    /**
     * One report line for a run that kept some achievement records on their
     * saved key because the catalogue could not name their criteria.
     */
    @Nonnull
    static String unresolvedNotice(@Nonnull String who, @Nonnull Collection<String> achievementIds) {
        return "[progression] " + achievementIds.size() + " achievement record(s) for " + who
                + " are kept under their saved key because nothing in the catalogue owns them ("
                + String.join(", ", achievementIds) + "); they move onto the criterion's own key "
                + "at a later login, once the pack that ships them is installed";
    }

    /**
     * The key a saved achievement record moves to: {@code "<byId>#<index>"}
     * and a bare {@code "<byId>"} (the first criterion) become
     * {@code "<byId>#<key>"}. Any other key is kept as it is.
     *
     * <p>Split at the last {@code #}, so a key whose first part holds a
     * {@code #} still parses its trailing index.</p>
     */
    @Nonnull
    static String rekeyed(@Nonnull String legacyKey, @Nonnull CriterionKeys criterionKeys,
                          @Nonnull Set<String> unresolved) {
        // Splitting at the last '#' turns "a#b#2" into id "a#b" at index 2.
        int split = legacyKey.lastIndexOf('#');
        if (split < 0) {
            // A bare id stands for the first criterion, so it is looked up at index 0.
            String key = criterionKeys.keyOf(legacyKey, 0);
            if (key == null) {
                // An unresolved record keeps its saved key, so a later unstamped run can still
                // rekey it; once stamped it stays under that key.
                unresolved.add(legacyKey);
                return legacyKey;
            }
            return legacyKey + '#' + key; // first criterion, formerly the bare-id slot
        }
        String byId = legacyKey.substring(0, split);
        int index = positionOf(legacyKey.substring(split + 1));
        // Keys like "#3" or "a#x" are not criterion records and pass through unchanged, and are
        // not reported as unresolved.
        if (byId.isEmpty() || index < 0) return legacyKey;
        String key = criterionKeys.keyOf(byId, index);
        if (key == null) {
            unresolved.add(byId);
            return legacyKey;
        }
        return byId + '#' + key;
    }

    /** The standalone decimal integer meaning of s, or -1 if it isn't one. */
    private static int positionOf(@Nonnull String s) {
        // The length cap keeps the accumulator from overflowing.
        if (s.isEmpty() || s.length() > 9) return -1;
        // At most nine digits are read, so the largest value, 999999999, still fits in an int.
        int result = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c < '0' || c > '9') return -1;
            result = result * 10 + (c - '0');
        }
        return result;
    }

    /** The character name for log lines, or a placeholder when it cannot be read. */
    @Nonnull
    static String nameOf(@Nullable PlayerRef playerRef) {
        // Catches Throwable because this feeds only log lines and must never fail the migration
        // itself.
        try {
            String name = playerRef == null ? null : playerRef.getUsername();
            return name == null || name.isEmpty() ? "an unnamed player" : name;
        } catch (Throwable unavailable) {
            return "an unnamed player";
        }
    }
}
