// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.quest;

import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.DispatchOptions;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveIndex;
import com.eltavan.common.progress.ObjectiveMatch;
import com.eltavan.common.progress.ObjectiveProgressState;
import com.eltavan.common.progress.ZoneRef;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.progress.runtime.ProgressionRuntime;
import com.eltavan.common.quest.asset.QuestPool;
import com.eltavan.common.quest.event.QuestClaimedEvent;
import com.eltavan.common.quest.event.QuestCompletedEvent;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.server.core.HytaleServer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The quest runtime: indexes the pool's objectives by kind, feeds dispatched progress to the matching objectives of a
 * subject's active quests, and runs the lifecycle (accept with gates and limits, track, abandon, completion, claim
 * with rewards, cooldowns and repeat periods). Per-subject rows live in the {@link QuestProgressStore}; what the host
 * supplies (gates, inventory, rewards, limits) comes through {@link Hooks}.
 */
public class QuestEngine {

    /** The objective kind a turn-in objective has; such objectives advance only through {@link #attemptTurnIn}. */
    public static final String TURN_IN = "TURN_IN";
    /** The kind dispatched when a quest is settled, with the quest id as target and its cadence as qualifier. */
    public static final String COMPLETE_QUEST = "COMPLETE_QUEST";

    /** What the host supplies to the engine. */
    public interface Hooks {
        /** The first failing condition of the gate for the subject, or null when it passes. */
        @Nullable
        String gateFailure(@Nonnull Subject subject, @Nonnull GateSpec gate);

        /** Whether the subject holds at least {@code min} of the item. */
        boolean possesses(@Nonnull Subject subject, @Nonnull String itemId, int min);

        /** Takes up to {@code max} of the item from the subject; the units taken. */
        int takeFromInventory(@Nonnull Subject subject, @Nonnull String itemId, int max);

        /** Pays rewards to the subject. */
        @Nonnull
        RewardGrants.GrantOutcome grant(@Nonnull Subject subject, @Nonnull String sourceId, @Nonnull List<RewardSpec> rewards);

        /** The active-quest limit; 0 or less is unlimited. */
        int maxActiveQuests();

        /** The tracked-quest limit; 0 or less is unlimited. */
        int maxTrackedQuests();

        /** Whether an objective kind counts a value (a level, a total) rather than occurrences. */
        boolean valueBased(@Nonnull String kind);

        /** The settlement qualifier of a quest id (its cadence), or null for the engine's own. */
        @Nullable
        String completionQualifier(@Nonnull String questId);

        void warn(@Nonnull String message);
    }

    /** The answer to "can this subject accept this quest now": allowed, or the reason it is not. */
    public record Acceptance(boolean allowed, @Nullable String reason) {
        static final Acceptance OK = new Acceptance(true, null);

        static Acceptance refused(@Nonnull String reason) {
            return new Acceptance(false, reason);
        }
    }

    private final QuestProgressStore store;
    private final Supplier<QuestPool> pool;
    private final Hooks hooks;

    private QuestPool indexedPool;
    private ObjectiveIndex index;

    public QuestEngine(@Nonnull QuestProgressStore store, @Nonnull Supplier<QuestPool> pool, @Nonnull Hooks hooks) {
        this.store = store;
        this.pool = pool;
        this.hooks = hooks;
    }

    // ------------------------------------------------------------------ catalog

    @Nonnull
    public QuestProgressStore store() {
        return store;
    }

    public long now() {
        return System.currentTimeMillis();
    }

    @Nonnull
    public QuestPool pool() {
        return pool.get();
    }

    /** The quest with this id, unavailable ones included; null when unknown. */
    @Nullable
    public Quest quest(@Nullable String questId) {
        return questId == null ? null : pool().quest(questId);
    }

    /** Every quest objective by kind, rebuilt when the pool is republished. */
    @Nonnull
    public synchronized ObjectiveIndex index() {
        QuestPool current = pool();
        if (index == null || current != indexedPool) {
            Map<String, List<ObjectiveDef>> byQuest = new LinkedHashMap<>();
            for (Quest q : current.quests()) byQuest.put(q.id(), q.objectives());
            index = ObjectiveIndex.of(byQuest);
            indexedPool = current;
        }
        return index;
    }

    // ------------------------------------------------------------------ status

    /**
     * The effective status: a completed repeatable quest reads ON_COOLDOWN until it can be offered again, then
     * NOT_STARTED.
     */
    @Nonnull
    public QuestStatus status(@Nonnull Subject subject, @Nonnull Quest quest) {
        QuestStatus stored = store.status(subject, quest.id());
        if ((stored == QuestStatus.COMPLETED || stored == QuestStatus.ON_COOLDOWN) && quest.repeatable()) {
            return QuestLifecycle.offerableInMs(quest, subject, store, now()) > 0
                    ? QuestStatus.ON_COOLDOWN : QuestStatus.NOT_STARTED;
        }
        return stored == QuestStatus.ON_COOLDOWN ? QuestStatus.COMPLETED : stored;
    }

    public long cooldownRemainingMs(@Nonnull Subject subject, @Nonnull Quest quest) {
        return Math.max(0L, store.cooldownStamp(subject, quest.id()) - now());
    }

    /** Quests the subject has ACTIVE or COMPLETED_UNCLAIMED, in stored order. */
    @Nonnull
    public List<Quest> activeAndUnclaimed(@Nonnull Subject subject) {
        List<Quest> out = new ArrayList<>();
        for (String id : store.knownQuestIds(subject)) {
            QuestStatus s = store.status(subject, id);
            if (s != QuestStatus.ACTIVE && s != QuestStatus.COMPLETED_UNCLAIMED) continue;
            Quest q = quest(id);
            if (q != null) out.add(q);
        }
        return out;
    }

    /** Each objective's counter against its amount. */
    @Nonnull
    public Map<String, ObjectiveProgressState> progressOf(@Nonnull Subject subject, @Nonnull String questId) {
        Map<String, ObjectiveProgressState> out = new LinkedHashMap<>();
        Quest quest = quest(questId);
        Map<String, Integer> counters = counters(subject, questId);
        if (quest == null) {
            for (Map.Entry<String, Integer> e : counters.entrySet()) {
                out.put(e.getKey(), new ObjectiveProgressState(e.getValue(), e.getValue()));
            }
            return out;
        }
        for (ObjectiveDef o : quest.objectives()) {
            out.put(o.id(), new ObjectiveProgressState(counters.getOrDefault(o.id(), 0), Math.max(0, o.amountAsInt())));
        }
        return out;
    }

    public int remainingFor(@Nonnull Subject subject, @Nonnull Quest quest, @Nonnull ObjectiveDef objective) {
        int have = counters(subject, quest.id()).getOrDefault(objective.id(), 0);
        return Math.max(0, objective.amountAsInt() - have);
    }

    /**
     * The objectives currently in play: all of them, or for a sequential quest those of the first step with an
     * objective not yet done (empty once every step is).
     */
    @Nonnull
    public List<ObjectiveDef> activeStepObjectives(@Nonnull Subject subject, @Nonnull Quest quest) {
        if (!quest.flow().sequential()) return quest.objectives();
        Map<String, Integer> counters = counters(subject, quest.id());
        Integer current = null;
        for (ObjectiveDef o : quest.objectives()) {
            if (counters.getOrDefault(o.id(), 0) < o.amountAsInt()) {
                current = quest.steps().getOrDefault(o.id(), 0);
                break;
            }
        }
        if (current == null) return List.of();
        List<ObjectiveDef> out = new ArrayList<>();
        for (ObjectiveDef o : quest.objectives()) {
            if (current.equals(quest.steps().getOrDefault(o.id(), 0))) out.add(o);
        }
        return out;
    }

    // ------------------------------------------------------------------ accept / track / abandon

    @Nonnull
    public Acceptance canAccept(@Nonnull Subject subject, @Nonnull Quest quest) {
        if (!quest.available()) return Acceptance.refused("unavailable");
        QuestStatus status = status(subject, quest);
        if (status == QuestStatus.ON_COOLDOWN) return Acceptance.refused("on_cooldown");
        if (status != QuestStatus.NOT_STARTED) return Acceptance.refused("already_" + status.name().toLowerCase());
        int max = hooks.maxActiveQuests();
        if (max > 0 && activeCount(subject) >= max) return Acceptance.refused("too_many_active");
        if (!quest.requires().isEmpty()) {
            String failure = hooks.gateFailure(subject, quest.requires());
            if (failure != null) return Acceptance.refused(failure);
        }
        return Acceptance.OK;
    }

    public boolean accept(@Nonnull Subject subject, @Nonnull Quest quest) {
        return accept(subject, quest, null);
    }

    /** Starts the quest when {@link #canAccept} allows it, recording the accepting site. */
    public boolean accept(@Nonnull Subject subject, @Nonnull Quest quest, @Nullable String siteId) {
        if (!canAccept(subject, quest).allowed()) return false;
        store.setStatus(subject, quest.id(), QuestStatus.ACTIVE);
        store.putProgressPayload(subject, quest.id(), QuestProgressPayload.serialize(Map.of(), siteId));
        if (quest.flow().autoTrack()) track(subject, quest.id());
        return true;
    }

    /** Accepts every available auto-accept quest the subject can take; the count started. */
    public int autoAcceptAvailable(@Nonnull Subject subject) {
        int n = 0;
        for (Quest q : pool().quests()) {
            if (!q.flow().autoAccept() || !canAccept(subject, q).allowed()) continue;
            if (accept(subject, q, null)) {
                n++;
                checkCompletion(subject, q);
            }
        }
        return n;
    }

    /** Pins an ACTIVE quest; an already-pinned one is kept. False at the tracked limit or for a quest not active. */
    public boolean track(@Nonnull Subject subject, @Nonnull String questId) {
        Map<String, Long> pins = store.trackedPins(subject);
        if (pins.containsKey(questId)) return true;
        if (store.status(subject, questId) != QuestStatus.ACTIVE) return false;
        for (String pinned : new ArrayList<>(pins.keySet())) {
            if (store.status(subject, pinned) != QuestStatus.ACTIVE) store.clearTrackedPin(subject, pinned);
        }
        int max = hooks.maxTrackedQuests();
        if (max > 0 && store.trackedPins(subject).size() >= max) return false;
        store.setTrackedPin(subject, questId, now());
        return true;
    }

    public boolean untrack(@Nonnull Subject subject, @Nonnull String questId) {
        return store.clearTrackedPin(subject, questId);
    }

    /** Drops an ACTIVE quest (row, progress and pin); nothing is paid. */
    public boolean abandon(@Nonnull Subject subject, @Nonnull String questId) {
        if (store.status(subject, questId) != QuestStatus.ACTIVE) return false;
        store.clearQuest(subject, questId);
        return true;
    }

    /** Clears the quest's row so it can be taken again; completion history is kept. */
    public void clearQuest(@Nonnull Subject subject, @Nonnull String questId) {
        // The id is matched as quest(id) matches it, so an entry in another letter case clears the stored row.
        Quest quest = quest(questId);
        store.clearQuest(subject, quest != null ? quest.id() : questId);
    }

    // ------------------------------------------------------------------ progress

    /**
     * Feeds one event to the matching objectives of the subject's active quests, then settles every quest it
     * finished.
     */
    public void dispatch(@Nonnull Subject subject, @Nonnull String kind, @Nonnull String identifier,
                         @Nullable String qualifier, long amount, @Nullable ZoneRef zone,
                         @Nonnull DispatchOptions options) {
        List<ObjectiveIndex.Entry> entries = index().forKind(kind);
        if (entries.isEmpty() || TURN_IN.equalsIgnoreCase(kind)) return;
        boolean valueBased = hooks.valueBased(kind);
        Map<String, Quest> touched = new LinkedHashMap<>();
        for (ObjectiveIndex.Entry entry : entries) {
            String questId = entry.ownerId();
            if (store.status(subject, questId) != QuestStatus.ACTIVE) continue;
            Quest quest = quest(questId);
            if (quest == null) continue;
            ObjectiveDef o = entry.objective();
            if (!options.counts(o)) continue;
            if (!activeStepObjectives(subject, quest).contains(o)) continue;
            if (!ObjectiveMatch.matches(o, identifier, qualifier) || !ObjectiveMatch.zoneMatches(o.zone(), zone)) continue;
            Map<String, Integer> counters = counters(subject, questId);
            int have = counters.getOrDefault(o.id(), 0);
            int need = Math.max(0, o.amountAsInt());
            if (have >= need) continue;
            long next = valueBased ? Math.max(have, amount) : have + Math.max(0L, amount);
            int capped = (int) Math.min(need, next);
            if (capped == have) continue;
            counters.put(o.id(), capped);
            saveCounters(subject, questId, counters);
            touched.put(questId, quest);
        }
        for (Quest quest : touched.values()) checkCompletion(subject, quest);
    }

    /** Settles the quest when it is ACTIVE and every objective is met. Returns whether it settled. */
    public boolean checkCompletion(@Nonnull Subject subject, @Nonnull Quest quest) {
        return trySettle(subject, quest, null) != null;
    }

    /**
     * Settles an ACTIVE quest whose objectives are all met: pays its auto rewards and marks it completed (or parked
     * awaiting a claim). Null when it is not active or not finished.
     */
    @Nullable
    public RewardGrants.GrantOutcome trySettle(@Nonnull Subject subject, @Nonnull Quest quest, @Nullable String atId) {
        if (store.status(subject, quest.id()) != QuestStatus.ACTIVE || !objectivesMet(subject, quest)) return null;
        return settle(subject, quest, atId, false);
    }

    /**
     * Completes an ACTIVE (or not started) quest as if every objective were met, paying every reward at once (auto
     * and claim), so it ends COMPLETED. Null for any other state.
     */
    @Nullable
    public RewardGrants.GrantOutcome tryForceComplete(@Nonnull Subject subject, @Nonnull Quest quest) {
        QuestStatus s = store.status(subject, quest.id());
        if (s != QuestStatus.ACTIVE && status(subject, quest) != QuestStatus.NOT_STARTED) return null;
        if (s != QuestStatus.ACTIVE) {
            store.setStatus(subject, quest.id(), QuestStatus.ACTIVE);
            store.putProgressPayload(subject, quest.id(), "");
        }
        Map<String, Integer> counters = counters(subject, quest.id());
        for (ObjectiveDef o : quest.objectives()) counters.put(o.id(), Math.max(0, o.amountAsInt()));
        saveCounters(subject, quest.id(), counters);
        return settle(subject, quest, null, true);
    }

    public void forceComplete(@Nonnull Subject subject, @Nonnull Quest quest) {
        tryForceComplete(subject, quest);
    }

    /** Marks the quest COMPLETED without paying anything, recording the completion. */
    public void markCompleted(@Nonnull Subject subject, @Nonnull Quest quest) {
        store.setStatus(subject, quest.id(), QuestStatus.COMPLETED);
        recordCompletion(subject, quest, true);
        store.clearTrackedPin(subject, quest.id());
    }

    /** Marks the quest completed and awaiting its claim, without paying anything. */
    public void markUnclaimed(@Nonnull Subject subject, @Nonnull Quest quest) {
        store.setStatus(subject, quest.id(), QuestStatus.COMPLETED_UNCLAIMED);
        recordCompletion(subject, quest, false);
    }

    // ------------------------------------------------------------------ turn-in and claim

    /** The first not-yet-met turn-in objective in play that can be handed in at {@code atId} (any NPC for null). */
    @Nullable
    public ObjectiveDef firstActiveTurnIn(@Nonnull Subject subject, @Nonnull Quest quest, @Nullable String atId) {
        if (store.status(subject, quest.id()) != QuestStatus.ACTIVE) return null;
        for (ObjectiveDef o : activeStepObjectives(subject, quest)) {
            if (!TURN_IN.equalsIgnoreCase(o.kind()) || remainingFor(subject, quest, o) <= 0) continue;
            if (atId == null || turnInAt(quest, o, atId)) return o;
        }
        return null;
    }

    /** Whether every objective but the turn-ins is met and a turn-in is waiting at {@code atId}. */
    public boolean readyToTurnInAt(@Nonnull Subject subject, @Nonnull Quest quest, @Nullable String atId) {
        if (firstActiveTurnIn(subject, quest, atId) == null) return false;
        for (ObjectiveDef o : quest.objectives()) {
            if (!TURN_IN.equalsIgnoreCase(o.kind()) && remainingFor(subject, quest, o) > 0) return false;
        }
        return true;
    }

    /**
     * Hands in a turn-in objective at {@code atId}: takes the named item from the inventory (an objective without an
     * item is met outright) and settles the quest when that finishes it. Returns the units handed in.
     */
    public int attemptTurnIn(@Nonnull Subject subject, @Nonnull Quest quest, @Nonnull String objectiveId,
                             @Nullable String atId) {
        ObjectiveDef o = quest.objective(objectiveId);
        if (o == null || !TURN_IN.equalsIgnoreCase(o.kind())) return 0;
        if (!readyToTurnInAt(subject, quest, atId) || (atId != null && !turnInAt(quest, o, atId))) return 0;
        if (!activeStepObjectives(subject, quest).contains(o)) return 0;
        int remaining = remainingFor(subject, quest, o);
        if (remaining <= 0) return 0;
        String item = o.target();
        boolean named = item != null && !item.isBlank();
        if (named && !hooks.possesses(subject, item, 1)) return 0;
        int taken = named ? hooks.takeFromInventory(subject, item, remaining) : remaining;
        if (taken <= 0) return 0;
        Map<String, Integer> counters = counters(subject, quest.id());
        counters.merge(o.id(), taken, Integer::sum);
        saveCounters(subject, quest.id(), counters);
        trySettle(subject, quest, atId);
        return taken;
    }

    /** Whether a parked quest can be claimed at {@code atId} given its turn-in rule. */
    public boolean canCompleteAt(@Nonnull Subject subject, @Nonnull Quest quest, @Nullable String atId) {
        String rule = quest.turnInAt();
        if (rule == null || rule.isBlank() || "anywhere".equalsIgnoreCase(rule)) return true;
        if (atId == null || atId.isBlank()) return false;
        if ("site".equalsIgnoreCase(rule)) {
            String site = QuestProgressPayload.acceptSite(store.progressPayload(subject, quest.id()));
            return site == null || site.equalsIgnoreCase(atId);
        }
        if ("giver".equalsIgnoreCase(rule)) {
            return atId.equalsIgnoreCase(quest.turnInNpcId()) || atId.equalsIgnoreCase(quest.npcViewId());
        }
        return atId.equalsIgnoreCase(rule);
    }

    public boolean claim(@Nonnull Subject subject, @Nonnull Quest quest) {
        return claim(subject, quest, null);
    }

    /**
     * Claims a COMPLETED_UNCLAIMED quest at {@code atId}: pays its claim rewards, marks it COMPLETED and fires
     * {@link QuestClaimedEvent}. False when it is not parked, not claimable here, or none of its rewards was paid or queued.
     */
    public boolean claim(@Nonnull Subject subject, @Nonnull Quest quest, @Nullable String atId) {
        if (store.status(subject, quest.id()) != QuestStatus.COMPLETED_UNCLAIMED) return false;
        if (!canCompleteAt(subject, quest, atId)) return false;
        if (!quest.claimRewards().isEmpty()) {
            RewardGrants.GrantOutcome paid = hooks.grant(subject, "quest:" + quest.id(), quest.claimRewards());
            if (paid.receipt().isEmpty()) return false;
        }
        collect(subject, quest);
        return true;
    }

    // ------------------------------------------------------------------ repair

    /**
     * Repairs the subject's rows: drops pins of quests not active, settles active quests already finished and
     * clears progress left on quests no longer active. Returns the number of rows changed.
     */
    public int selfHeal(@Nonnull Subject subject) {
        int changed = 0;
        for (String pinned : new ArrayList<>(store.trackedPins(subject).keySet())) {
            if (store.status(subject, pinned) != QuestStatus.ACTIVE && store.clearTrackedPin(subject, pinned)) changed++;
        }
        for (String id : new ArrayList<>(store.knownQuestIds(subject))) {
            QuestStatus s = store.status(subject, id);
            Quest quest = quest(id);
            if (s == QuestStatus.ACTIVE && quest != null && objectivesMet(subject, quest)) {
                settle(subject, quest, null, false);
                changed++;
            } else if ((s == QuestStatus.NOT_STARTED || s == QuestStatus.COMPLETED)
                    && store.progressPayload(subject, id) != null && !store.progressPayload(subject, id).isEmpty()) {
                store.putProgressPayload(subject, id, "");
                changed++;
            }
        }
        return changed;
    }

    // ------------------------------------------------------------------ internals

    private int activeCount(@Nonnull Subject subject) {
        int n = 0;
        for (String id : store.knownQuestIds(subject)) if (store.status(subject, id) == QuestStatus.ACTIVE) n++;
        return n;
    }

    private boolean objectivesMet(@Nonnull Subject subject, @Nonnull Quest quest) {
        Map<String, Integer> counters = counters(subject, quest.id());
        for (ObjectiveDef o : quest.objectives()) {
            if (counters.getOrDefault(o.id(), 0) < o.amountAsInt()) return false;
        }
        return true;
    }

    private static boolean turnInAt(@Nonnull Quest quest, @Nonnull ObjectiveDef o, @Nonnull String atId) {
        String lock = o.turnInLockId();
        if (lock == null || lock.isBlank()) lock = quest.turnInNpcId();
        if (lock == null || lock.isBlank() || "giver".equalsIgnoreCase(lock)) lock = quest.npcViewId();
        return lock == null || lock.isBlank() || lock.equalsIgnoreCase(atId);
    }

    @Nonnull
    private Map<String, Integer> counters(@Nonnull Subject subject, @Nonnull String questId) {
        return QuestProgressPayload.deserialize(store.progressPayload(subject, questId));
    }

    private void saveCounters(@Nonnull Subject subject, @Nonnull String questId, @Nonnull Map<String, Integer> counters) {
        String site = QuestProgressPayload.acceptSite(store.progressPayload(subject, questId));
        store.putProgressPayload(subject, questId, QuestProgressPayload.serialize(counters, site));
    }

    /**
     * Completion: auto rewards (every reward when {@code force}), status, history, cooldown, events, then the claim
     * for quests that do not park.
     */
    @Nonnull
    private RewardGrants.GrantOutcome settle(@Nonnull Subject subject, @Nonnull Quest quest, @Nullable String atId,
                                             boolean force) {
        RewardGrants.GrantOutcome paid = hooks.grant(subject, "quest:" + quest.id(),
                force ? quest.rewards() : quest.autoRewards());
        boolean parks = !force && (!quest.claimRewards().isEmpty() || !canCompleteAt(subject, quest, atId));
        store.setStatus(subject, quest.id(), parks ? QuestStatus.COMPLETED_UNCLAIMED : QuestStatus.COMPLETED);
        recordCompletion(subject, quest, false);
        store.clearTrackedPin(subject, quest.id());
        fire(new QuestCompletedEvent(subject.id(), quest.id(), parks));
        String authored = hooks.completionQualifier(quest.id());
        String qualifier = authored != null ? authored : QuestCadence.of(quest.repeat()).qualifier();
        dispatch(subject, COMPLETE_QUEST, quest.id(), qualifier, 1L, null, DispatchOptions.FULL);
        // Achievements counting quest completions hear of it too.
        try {
            ProgressionRuntime.achievementScope().run(subject, s -> ProgressionRuntime.achievements()
                    .dispatch(s, COMPLETE_QUEST, quest.id(), qualifier, 1L, null, DispatchOptions.FULL));
        } catch (RuntimeException e) {
            hooks.warn("Quest completion of '" + quest.id() + "' did not reach the achievements: " + e);
        }
        if (!parks) collect(subject, quest);
        return paid;
    }

    /** The claimed side of a completion: status (its progress is done with), claimed tally, cooldown, claim event. */
    private void collect(@Nonnull Subject subject, @Nonnull Quest quest) {
        store.setStatus(subject, quest.id(), QuestStatus.COMPLETED);
        store.putProgressPayload(subject, quest.id(), "");
        if (store.recordsCompletions()) {
            store.setCompletions(subject, quest.id(), store.completions(subject, quest.id()).claimed());
        }
        if (quest.repeat() != null && quest.repeat().cooldownMs() > 0) {
            store.setCooldownStamp(subject, quest.id(), now() + quest.repeat().cooldownMs());
        }
        fire(new QuestClaimedEvent(subject.id(), quest.id()));
    }

    private void recordCompletion(@Nonnull Subject subject, @Nonnull Quest quest, boolean claimed) {
        if (!store.recordsCompletions()) return;
        long now = now();
        QuestProgressStore.CompletionRecord before = store.completions(subject, quest.id());
        QuestCadence cadence = QuestCadence.of(quest.repeat());
        boolean samePeriod = before.lastCompletionMs() > 0
                && cadence.periodStart(before.lastCompletionMs()) == cadence.periodStart(now);
        QuestProgressStore.CompletionRecord after = before.completed(now, samePeriod);
        store.setCompletions(subject, quest.id(), claimed ? after.claimed() : after);
    }

    @SuppressWarnings("unchecked")
    private <E extends com.hypixel.hytale.event.IEvent<Void>> void fire(@Nonnull E event) {
        try {
            IEventDispatcher<E, E> d = HytaleServer.get().getEventBus()
                    .dispatchFor((Class<E>) event.getClass());
            if (d.hasListener()) d.dispatch(event);
        } catch (Throwable t) {
            hooks.warn("Quest event " + event.getClass().getSimpleName() + " failed: " + t);
        }
    }
}
