package com.eltavan.mmoskilltree.feedback;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.mmoskilltree.config.SkillConfig;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Per-player notification throttle. Keeps one entry per player and notification type, supporting
 * both value accumulation with a periodic flush ({@link #accumulate}) and a simple per-type
 * cooldown ({@link #shouldSend}).
 */
public class NotificationThrottle {

    // Throttle type constants (for accumulate() and shouldSend())
    public static final String CRITICAL_HIT = "crit";
    public static final String DEFENSE_BLOCK = "defense";
    public static final String LIFESTEAL = "lifesteal";
    public static final String FALL_REDUCTION = "fall";
    public static final String COMBO_DAMAGE = "combo";
    public static final String LUCK_BONUS = "luck";
    public static final String MOB_DROP = "mob_drop";
    /** Rewards-available reminder cooldown type. */
    public static final String REWARDS_AVAILABLE = "rewards_available";

    /** Rewards-available reminder cooldown — one reminder per 60s. */
    private static final long REWARDS_AVAILABLE_COOLDOWN_MS = 60_000L;

    /**
     * Players are keyed by PlayerRef.hashCode(), so two refs with the same hash share their
     * throttle state.
     */
    private static final ConcurrentHashMap<Integer, ConcurrentHashMap<String, AccumulatorEntry>> playerData =
        new ConcurrentHashMap<>();

    /**
     * One entry serves both accumulate() and shouldSend(), so using the same type string in both
     * makes them share one lastFlushTime.
     */
    private static class AccumulatorEntry {
        long lastFlushTime;
        double accumulated;

        AccumulatorEntry() {
            // Starting at 0 makes the first call for a type always pass the window check, so the
            // first event goes out at once.
            this.lastFlushTime = 0L;
            this.accumulated = 0.0;
        }
    }

    /**
     * Get the current batch window in milliseconds, as configured in SkillConfig.
     */
    public static long getBatchWindowMs() {
        return SkillConfig.getInstance().getNotificationBatchMs();
    }

    /**
     * Accumulate a value for batched notification. Returns the accumulated total if a flush
     * should occur (cooldown expired), or -1 if still accumulating.
     *
     * @param playerRef Target player (null returns -1)
     * @param type      Notification type constant (CRITICAL_HIT, DEFENSE_BLOCK, etc.)
     * @param value     Value to add to accumulation
     * @return Accumulated total if flush triggered, -1 otherwise
     */
    public static double accumulate(@Nullable PlayerRef playerRef, @Nullable String type, double value) {
        if (playerRef == null || type == null) return -1;

        // A PlayerRef equal to this one but held in a different object maps to the same data only
        // when it has the same hash.
        int playerKey = playerRef.hashCode();
        long now = System.currentTimeMillis();
        // The window is read from config on each call, so a change to the batch setting applies to
        // the next event.
        long cooldownMs = getBatchWindowMs();

        ConcurrentHashMap<String, AccumulatorEntry> entries =
            playerData.computeIfAbsent(playerKey, k -> new ConcurrentHashMap<>());

        AccumulatorEntry entry = entries.computeIfAbsent(type, k -> new AccumulatorEntry());

        // The lock on the entry keeps the add, the window check and the reset atomic when two
        // threads hit the same player and type.
        synchronized (entry) {
            entry.accumulated += value;

            // With a window of 0 or less this test always passes, so every value flushes at once
            // as its own total.
            if (now - entry.lastFlushTime >= cooldownMs) {
                double total = entry.accumulated;
                // Values are summed even when the window is still open, so the next flush reports
                // everything since the last one; a sum left over with no later event is never
                // reported.
                entry.accumulated = 0;
                entry.lastFlushTime = now;
                return total;
            }
            // -1 can't be told apart from a real total of -1, so callers should only pass values
            // that can't sum to it.
            return -1;
        }
    }

    /**
     * Check if a non-accumulating notification should be sent (simple cooldown check).
     *
     * @param playerRef  Target player (null returns false)
     * @param type       Notification type constant
     * @param cooldownMs Minimum time between duplicate notifications of this type
     * @return true if notification should be sent
     */
    public static boolean shouldSend(@Nullable PlayerRef playerRef, @Nullable String type, long cooldownMs) {
        if (playerRef == null || type == null) return false;

        int playerKey = playerRef.hashCode();
        long now = System.currentTimeMillis();

        ConcurrentHashMap<String, AccumulatorEntry> entries =
            playerData.computeIfAbsent(playerKey, k -> new ConcurrentHashMap<>());

        AccumulatorEntry entry = entries.computeIfAbsent(type, k -> new AccumulatorEntry());

        synchronized (entry) {
            // Only the time is tracked; a blocked call doesn't move lastFlushTime, so the window
            // runs from the last send and not the last try.
            if (now - entry.lastFlushTime >= cooldownMs) {
                entry.lastFlushTime = now;
                return true;
            }
            return false;
        }
    }

    /**
     * Once-per-minute gate for the rewards-available reminder: true at most once per 60s window.
     */
    public static boolean shouldAnnounceRewardsAvailable(@Nullable PlayerRef playerRef) {
        return shouldSend(playerRef, REWARDS_AVAILABLE, REWARDS_AVAILABLE_COOLDOWN_MS);
    }

    /**
     * Remove a player's notification data (call on disconnect).
     */
    public static void removePlayer(@Nullable PlayerRef playerRef) {
        if (playerRef == null) return;
        // A hash key is removed, so any other ref with the same hash loses its data too.
        playerData.remove(playerRef.hashCode());
    }

    /**
     * Clear all accumulators.
     */
    public static void clear() {
        playerData.clear();
    }
}
