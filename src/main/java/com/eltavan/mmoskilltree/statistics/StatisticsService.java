package com.eltavan.mmoskilltree.statistics;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.playerstats.PlayerStats;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;

import java.util.EnumMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Adapter that translates a subset of gameplay {@link ObjectiveType} events, damage taken and
 * movement distances into writes against the {@link PlayerStats} substrate.
 */
public final class StatisticsService {

    /**
     * A single shared instance; the distance maps inside are concurrent because players report
     * movement independently.
     */
    private static final StatisticsService INSTANCE = new StatisticsService();

    public static StatisticsService getInstance() { return INSTANCE; }

    /** Per-player sub-distance accumulators — movement deltas arrive fractional, the substrate counts whole metres. */
    private final ConcurrentHashMap<UUID, Double> sprintAccum = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<UUID, Double> swimAccum = new ConcurrentHashMap<>();

    private StatisticsService() {}

    /** Stat id + whether the event target is recorded as a breakdown element. */
    private record StatSpec(@Nonnull String statId, boolean broken) {
        static StatSpec total(@Nonnull String statId) { return new StatSpec(statId, false); }
        static StatSpec broken(@Nonnull String statId) { return new StatSpec(statId, true); }
    }

    /** The event kinds that are recorded as a stat; broken-down stats use the event target as the element. */
    private static final EnumMap<ObjectiveType, StatSpec> SPECS = new EnumMap<>(ObjectiveType.class);
    static {
        // Combat
        SPECS.put(ObjectiveType.DEAL_DAMAGE, StatSpec.total("Damage_Dealt"));
        // Fishing
        SPECS.put(ObjectiveType.CATCH_FISH, StatSpec.broken("Fish_Caught"));
        // XP
        SPECS.put(ObjectiveType.GAIN_XP, StatSpec.broken("Xp_Earned"));
        // Abilities
        SPECS.put(ObjectiveType.ABILITY_CAST, StatSpec.broken("Ability_Casts"));
        // Husbandry / bounty
        SPECS.put(ObjectiveType.BREED_ANIMAL, StatSpec.total("Breeding_Count"));
        SPECS.put(ObjectiveType.FEED_ANIMAL, StatSpec.total("Companions_Fed"));
        SPECS.put(ObjectiveType.HARVEST_ANIMAL, StatSpec.total("Companions_Harvested"));
        SPECS.put(ObjectiveType.COMPANION_COMBAT, StatSpec.total("Companion_Attacks"));
        SPECS.put(ObjectiveType.COMPLETE_BOUNTY, StatSpec.total("Bounties_Completed"));
        // Economy
        SPECS.put(ObjectiveType.CONSUME_ITEM, StatSpec.broken("Items_Consumed"));
        SPECS.put(ObjectiveType.SPEND_CURRENCY, StatSpec.broken("Currency_Spent"));
    }

    /**
     * Write an event to the substrate when its type has a stat mapping and the amount is positive.
     */
    public void handleEvent(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                            @Nonnull ObjectiveType type, @Nonnull String target, long amount) {
        StatSpec spec = SPECS.get(type);
        if (spec == null) return;
        // Zero and negative amounts are dropped so counters only grow from events.
        if (amount <= 0) return;
        // Only broken-down stats record the target as an element; totals pass null.
        PlayerStats.add(store, ref, spec.statId(), spec.broken() ? target : null, amount);
    }

    /**
     * Credit a hit to the {@code Damage_Taken} lifetime stat.
     */
    public void onTakeDamage(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                             long amount) {
        // The amount is passed on without a sign check, unlike handleEvent.
        PlayerStats.add(store, ref, StatisticsComponent.KEY_DAMAGE_TAKEN, null, amount);
    }

    // ── movement stats ────────────────────────────────────────────────────────
    // Fractional metres are staged per player and only whole metres are committed.

    /** Commit a sprint-movement metres delta, with the whole part landing in {@code Sprint_Distance_Meters}. */
    public long accumulateSprintDistance(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                         @Nonnull UUID playerId, double meters) {
        return commitDistance(store, ref, playerId, meters, sprintAccum, StatisticsComponent.KEY_SPRINT_DISTANCE_METERS);
    }

    /** Commit a swim metres delta, with the whole part landing in {@code Swim_Distance_Meters}. */
    public long accumulateSwimDistance(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                       @Nonnull UUID playerId, double meters) {
        return commitDistance(store, ref, playerId, meters, swimAccum, StatisticsComponent.KEY_SWIM_DISTANCE_METERS);
    }

    /**
     * Shared accumulate-and-remainder body: add the sample, and commit the whole-metre part to the
     * given stat, keeping the fractional remainder staged. Returns the committed whole metres (0 when
     * the running total is still sub-metre). Non-positive samples are ignored.
     */
    private long commitDistance(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                @Nonnull UUID playerId, double meters,
                                @Nonnull ConcurrentHashMap<UUID, Double> accum, @Nonnull String statId) {
        if (meters <= 0) return 0L;
        // merge adds the sample to the player's staged remainder, starting from the sample when
        // none is staged.
        double total = accum.merge(playerId, meters, Double::sum);
        // Below one metre the total stays staged and nothing is committed.
        if (total < 1.0) return 0L;
        // The cast truncates: a staged 0.4 plus a 2.9 sample gives 3.3, commits 3 and keeps 0.3.
        long whole = (long) total;
        // The merge and this put are two separate steps, so concurrent samples for one player
        // between them can be lost.
        accum.put(playerId, total - whole);
        PlayerStats.add(store, ref, statId, null, whole);
        return whole;
    }

    /** Drop a player's sub-metre remainders. */
    public void clearPlayer(@Nullable UUID playerId) {
        // A null id is ignored so callers need no guard.
        if (playerId == null) return;
        // Unflushed sub-metre remainders are discarded and never counted.
        sprintAccum.remove(playerId);
        swimAccum.remove(playerId);
    }
}
