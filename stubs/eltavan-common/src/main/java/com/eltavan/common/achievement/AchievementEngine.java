// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.achievement;

import com.eltavan.common.achievement.event.AchievementClaimedEvent;
import com.eltavan.common.achievement.event.AchievementUnlockedEvent;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.common.progress.DispatchOptions;
import com.eltavan.common.progress.ObjectiveDef;
import com.eltavan.common.progress.ObjectiveIndex;
import com.eltavan.common.progress.ObjectiveMatch;
import com.eltavan.common.progress.ZoneRef;
import com.eltavan.common.progress.gate.GateSpec;
import com.eltavan.common.subject.Subject;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.event.IEventDispatcher;
import com.hypixel.hytale.server.core.HytaleServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The achievement runtime: indexes published criteria by kind, counts dispatched progress toward each locked
 * achievement, unlocks (server-first claims, meta children, point milestones), pays and claims rewards, and keeps
 * pins. Rows live in the {@link AchievementProgressStore}; the host supplies gates, rewards and stat reads through
 * {@link Hooks}.
 */
public class AchievementEngine {

    /** What the host supplies to the engine. */
    public interface Hooks {
        /** The first failing condition of the gate for the subject, or null when it passes. */
        @Nullable
        String gateFailure(@Nonnull Subject subject, @Nonnull GateSpec gate);

        @Nonnull
        RewardGrants.GrantOutcome grant(@Nonnull Subject subject, @Nonnull String sourceId, @Nonnull List<RewardSpec> rewards);

        /** Whether an objective kind counts a value rather than occurrences. */
        boolean valueBased(@Nonnull String kind);

        /** The subject's current value for a value-based criterion (a level, a stat), or null when unknown. */
        @Nullable
        Long currentValue(@Nonnull Subject subject, @Nonnull ObjectiveDef criterion);

        /** The pin limit; 0 or less is unlimited. */
        int maxPinned();

        void warn(@Nonnull String message);
    }

    private final AchievementProgressStore store;
    private final Supplier<Collection<Achievement>> catalog;
    private final Supplier<List<AchievementMilestone>> milestones;
    private final Hooks hooks;

    private Collection<Achievement> indexedCatalog;
    private ObjectiveIndex index;
    private Map<String, Achievement> byId = Map.of();

    public AchievementEngine(@Nonnull AchievementProgressStore store, @Nonnull Supplier<Collection<Achievement>> catalog,
                             @Nonnull Supplier<List<AchievementMilestone>> milestones, @Nonnull Hooks hooks) {
        this.store = store;
        this.catalog = catalog;
        this.milestones = milestones;
        this.hooks = hooks;
    }

    // ------------------------------------------------------------------ catalog

    @Nonnull
    public AchievementProgressStore store() {
        return store;
    }

    @Nonnull
    public Collection<Achievement> achievements() {
        return catalog.get();
    }

    @Nullable
    public Achievement achievement(@Nullable String id) {
        if (id == null) return null;
        index();
        return byId.get(id);
    }

    @Nonnull
    public List<AchievementMilestone> milestones() {
        return milestones.get();
    }

    /** Every criterion by kind, rebuilt when the catalog is republished. */
    @Nonnull
    public synchronized ObjectiveIndex index() {
        Collection<Achievement> current = catalog.get();
        if (index == null || current != indexedCatalog) {
            Map<String, List<ObjectiveDef>> byOwner = new LinkedHashMap<>();
            Map<String, Achievement> ids = new LinkedHashMap<>();
            for (Achievement a : current) {
                byOwner.put(a.id(), a.criteria());
                ids.put(a.id(), a);
            }
            index = ObjectiveIndex.of(byOwner);
            byId = ids;
            indexedCatalog = current;
        }
        return index;
    }

    // ------------------------------------------------------------------ reads

    @Nonnull
    public AchievementStatus status(@Nonnull Subject subject, @Nonnull String id) {
        return store.status(subject, id);
    }

    public boolean isUnlocked(@Nonnull Subject subject, @Nonnull String id) {
        return store.status(subject, id).isUnlocked();
    }

    /** Counter of one criterion. */
    public long progress(@Nonnull Subject subject, @Nonnull String id, @Nonnull String criterionId) {
        return store.criterionProgress(subject, id, criterionId);
    }

    /** Points of every unlocked achievement that counts toward the total. */
    public int points(@Nonnull Subject subject) {
        int total = 0;
        for (Achievement a : achievements()) {
            if (a.countsTowardTotal() && store.status(subject, a.id()).isUnlocked()) total += a.points();
        }
        return total;
    }

    // ------------------------------------------------------------------ progress

    /** Counts one event toward every matching criterion of the subject's locked achievements, unlocking those met. */
    public void dispatch(@Nonnull Subject subject, @Nonnull String kind, @Nonnull String target,
                         @Nullable String qualifier, long amount, @Nullable ZoneRef zone,
                         @Nonnull DispatchOptions options) {
        boolean valueBased = hooks.valueBased(kind);
        Map<String, Achievement> touched = new LinkedHashMap<>();
        for (ObjectiveIndex.Entry entry : index().forKind(kind)) {
            Achievement a = byId.get(entry.ownerId());
            if (a == null || !a.available() || store.status(subject, a.id()).isUnlocked()) continue;
            ObjectiveDef c = entry.objective();
            if (!options.counts(c)) continue;
            if (!ObjectiveMatch.matches(c, target, qualifier) || !ObjectiveMatch.zoneMatches(c.zone(), zone)) continue;
            if (advance(subject, a, c, amount, valueBased)) touched.put(a.id(), a);
        }
        for (Achievement a : touched.values()) tryUnlock(subject, a);
    }

    /** Re-reads the subject's current value for every value-based criterion and unlocks what is now met. */
    public void refreshStatThresholds(@Nonnull Subject subject) {
        for (Achievement a : achievements()) {
            if (!a.available() || store.status(subject, a.id()).isUnlocked()) continue;
            boolean changed = false;
            for (ObjectiveDef c : a.criteria()) {
                if (!hooks.valueBased(c.kind())) continue;
                Long value = hooks.currentValue(subject, c);
                if (value != null && advance(subject, a, c, value, true)) changed = true;
            }
            if (changed) tryUnlock(subject, a);
        }
    }

    private boolean advance(@Nonnull Subject subject, @Nonnull Achievement a, @Nonnull ObjectiveDef c, long amount,
                            boolean valueBased) {
        long have = store.criterionProgress(subject, a.id(), c.id());
        long need = Math.max(1L, c.amount());
        if (have >= need) return false;
        long next = Math.min(need, valueBased ? Math.max(have, amount) : have + Math.max(0L, amount));
        if (next == have) return false;
        store.setCriterionProgress(subject, a.id(), c.id(), next);
        return true;
    }

    /** Whether every criterion (or every meta child) is met. */
    public boolean criteriaMet(@Nonnull Subject subject, @Nonnull Achievement a) {
        if (a.isMeta()) {
            for (String child : a.metaChildren()) if (!store.status(subject, child).isUnlocked()) return false;
            if (a.criteria().isEmpty()) return true;
        }
        if (a.criteria().isEmpty()) return false;
        for (ObjectiveDef c : a.criteria()) {
            if (store.criterionProgress(subject, a.id(), c.id()) < Math.max(1L, c.amount())) return false;
        }
        return true;
    }

    private void tryUnlock(@Nonnull Subject subject, @Nonnull Achievement a) {
        if (criteriaMet(subject, a)) unlock(subject, a);
    }

    // ------------------------------------------------------------------ unlock / claim / revoke

    /**
     * Unlocks the achievement: its gate must pass, a server-first one must win its claim. Pays the auto rewards (an
     * achievement with no claim rewards is claimed at once), fires {@link AchievementUnlockedEvent}, then opens point
     * milestones and meta achievements this completes. False when it was already unlocked or refused.
     */
    public boolean unlock(@Nonnull Subject subject, @Nonnull Achievement a) {
        if (store.status(subject, a.id()).isUnlocked()) return false;
        if (!a.requires().isEmpty() && hooks.gateFailure(subject, a.requires()) != null) return false;
        if (a.serverFirst() && !FirstClaims.tryClaim(a.id(), subject.id(), subject.name())) return false;
        int before = points(subject);
        store.setStatus(subject, a.id(), a.claimRewards().isEmpty() ? AchievementStatus.CLAIMED : AchievementStatus.UNLOCKED);
        store.setUnlockedAt(subject, a.id(), System.currentTimeMillis());
        if (!a.autoRewards().isEmpty()) hooks.grant(subject, "achievement:" + a.id(), a.autoRewards());
        fire(new AchievementUnlockedEvent(subject.id(), a.id()));
        openMilestones(subject, before, points(subject));
        for (Achievement meta : achievements()) {
            if (meta.isMeta() && meta.metaChildren().contains(a.id()) && meta.available()
                    && !store.status(subject, meta.id()).isUnlocked() && criteriaMet(subject, meta)) {
                unlock(subject, meta);
            }
        }
        return true;
    }

    /** Claims an UNLOCKED achievement's claim rewards; null when there is nothing to claim or nothing was paid or queued. */
    @Nullable
    public RewardGrants.GrantOutcome claim(@Nonnull Subject subject, @Nonnull String id) {
        Achievement a = achievement(id);
        if (a == null || store.status(subject, id) != AchievementStatus.UNLOCKED) return null;
        RewardGrants.GrantOutcome paid = hooks.grant(subject, "achievement:" + id, a.claimRewards());
        if (!a.claimRewards().isEmpty() && paid.receipt().isEmpty()) return null;
        store.setStatus(subject, id, AchievementStatus.CLAIMED);
        fire(new AchievementClaimedEvent(subject.id(), id));
        return paid;
    }

    /** Locks the achievement again and clears its counters. */
    public void revoke(@Nonnull Subject subject, @Nonnull String id) {
        store.setStatus(subject, id, AchievementStatus.LOCKED);
        store.setUnlockedAt(subject, id, 0L);
        String prefix = id + "#";
        for (String key : new ArrayList<>(store.progressKeys(subject))) {
            if (key.startsWith(prefix)) store.putProgress(subject, key, 0L);
        }
        store.clearPin(subject, id);
    }

    /** Clears every achievement row, milestone and pin of the subject; the number of achievements reset. */
    public int resetAll(@Nonnull Subject subject) {
        int n = 0;
        for (String id : new ArrayList<>(store.knownAchievementIds(subject))) {
            revoke(subject, id);
            n++;
        }
        for (String key : new ArrayList<>(store.progressKeys(subject))) store.putProgress(subject, key, 0L);
        for (Integer t : new ArrayList<>(store.knownMilestones(subject))) {
            store.setMilestoneStatus(subject, t, AchievementStatus.LOCKED);
        }
        for (String pinned : new ArrayList<>(store.pins(subject).keySet())) store.clearPin(subject, pinned);
        return n;
    }

    // ------------------------------------------------------------------ milestones

    private void openMilestones(@Nonnull Subject subject, int before, int after) {
        for (AchievementMilestone m : milestones()) {
            if (m.threshold() > after || store.milestoneStatus(subject, m.threshold()).isUnlocked()) continue;
            store.setMilestoneStatus(subject, m.threshold(),
                    m.claimRewards().isEmpty() ? AchievementStatus.CLAIMED : AchievementStatus.UNLOCKED);
            if (!m.autoRewards().isEmpty()) hooks.grant(subject, "milestone:" + m.threshold(), m.autoRewards());
        }
    }

    /** Claims an UNLOCKED milestone's claim rewards; null when it is not claimable or nothing was paid or queued. */
    @Nullable
    public RewardGrants.GrantOutcome tryClaimMilestone(@Nonnull Subject subject, int threshold) {
        AchievementMilestone m = null;
        for (AchievementMilestone candidate : milestones()) if (candidate.threshold() == threshold) m = candidate;
        if (m == null) return null;
        if (store.milestoneStatus(subject, threshold) == AchievementStatus.LOCKED && points(subject) >= threshold) {
            store.setMilestoneStatus(subject, threshold, AchievementStatus.UNLOCKED);
        }
        if (store.milestoneStatus(subject, threshold) != AchievementStatus.UNLOCKED) return null;
        RewardGrants.GrantOutcome paid = hooks.grant(subject, "milestone:" + threshold, m.claimRewards());
        if (!m.claimRewards().isEmpty() && paid.receipt().isEmpty()) return null;
        store.setMilestoneStatus(subject, threshold, AchievementStatus.CLAIMED);
        return paid;
    }

    // ------------------------------------------------------------------ pins

    /** Pins an achievement; false at the pin limit (an already pinned one stays and answers true). */
    public boolean pin(@Nonnull Subject subject, @Nonnull String id) {
        Map<String, Long> pins = store.pins(subject);
        if (pins.containsKey(id)) return true;
        int max = hooks.maxPinned();
        if (max > 0 && pins.size() >= max) return false;
        store.setPin(subject, id, System.currentTimeMillis());
        return true;
    }

    public boolean unpin(@Nonnull Subject subject, @Nonnull String id) {
        return store.clearPin(subject, id);
    }

    /** Pinned ids, oldest pin first. */
    @Nonnull
    public List<String> pinned(@Nonnull Subject subject) {
        List<Map.Entry<String, Long>> entries = new ArrayList<>(store.pins(subject).entrySet());
        entries.sort(Map.Entry.comparingByValue());
        List<String> out = new ArrayList<>(entries.size());
        for (Map.Entry<String, Long> e : entries) out.add(e.getKey());
        return out;
    }

    @SuppressWarnings("unchecked")
    private <E extends IEvent<Void>> void fire(@Nonnull E event) {
        try {
            IEventDispatcher<E, E> d = HytaleServer.get().getEventBus()
                    .dispatchFor((Class<E>) event.getClass());
            if (d.hasListener()) d.dispatch(event);
        } catch (Throwable t) {
            hooks.warn("Achievement event " + event.getClass().getSimpleName() + " failed: " + t);
        }
    }
}
