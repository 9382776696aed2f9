package com.eltavan.mmoskilltree.power;

import javax.annotation.Nullable;

/**
 * Per-player cache of the power-level value.
 *
 * <p>Invalidation is checked lazily on read:
 *
 * <ul>
 *   <li><b>mutations</b> call {@link #invalidate} (dirty flag);</li>
 *   <li><b>epoch</b> changes (see {@link PowerLevelService#currentEpoch()}) self-invalidate because the
 *       stored epoch stops matching;</li>
 *   <li><b>live max-HP</b> changes self-invalidate via {@link #get}'s health check.</li>
 * </ul>
 */
public final class PowerLevelCache {

    /** Sentinel {@link #maxHealthSeen} value: live max-HP was unavailable. */
    public static final float MAX_HEALTH_UNKNOWN = -1f;

    private volatile double value;
    private volatile long epoch = -1;
    /**
     * Live max-HP captured at the last recompute, or {@link #MAX_HEALTH_UNKNOWN} when it could not
     * be read. A different known reading on the next read forces a recompute.
     */
    private volatile float maxHealthSeen = MAX_HEALTH_UNKNOWN;
    private volatile boolean dirty = true;

    /**
     * Return the cached value when still valid for {@code epoch}, or {@code null} when it must be
     * recomputed (never computed, dirty-flagged, stale epoch, or max-HP moved since the cached value
     * was derived).
     */
    @Nullable
    public Double get(long epoch, float liveMaxHealth) {
        // The epoch starts at -1, so the first read always misses even if the dirty flag were ever
        // cleared by some other means.
        if (dirty || this.epoch != epoch) {
            return null;
        }
        // Only a known live reading that differs from the stored one misses; an unknown reading
        // falls back to the epoch check alone.
        if (isKnown(liveMaxHealth) && liveMaxHealth != maxHealthSeen) {
            return null;
        }
        return value;
    }

    /** Store a freshly computed value, stamping the {@code epoch} and live max-HP it was derived under. */
    public void put(double value, long epoch, float liveMaxHealth) {
        // The fields are written one at a time with no lock, so a concurrent get can see a new
        // value paired with an older stamp. This is benign only while the dirty flag is written
        // last.
        this.value = value;
        this.epoch = epoch;
        this.maxHealthSeen = liveMaxHealth;
        this.dirty = false;
    }

    /** Mark the cache stale; the next read recomputes. O(1). */
    public void invalidate() {
        this.dirty = true;
    }

    /** Whether a max-HP reading is known. Sentinel &lt; 0. */
    public static boolean isKnown(float maxHealth) {
        // Zero counts as known; only the negative sentinel range counts as unknown.
        return maxHealth >= 0f;
    }
}
