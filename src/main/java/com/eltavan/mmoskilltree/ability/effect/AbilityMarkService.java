package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Server-side mark registry.
 *
 * <p>A "mark" is a player-affiliated tag attached to a target entity.
 * Applying a mark adds a damage multiplier that the next N consuming hits
 * use. Each consuming hit gets multiplied by the bonus, and optionally
 * fires a detonation hit. After the consume budget is exhausted OR the
 * duration expires, the mark is removed.
 *
 */
public final class AbilityMarkService {

    private static final AbilityMarkService INSTANCE = new AbilityMarkService();

    /** Mark map keyed by (casterId, target index). One active mark per
     *  pair — re-applying refreshes (overwrites). */
    private final ConcurrentHashMap<MarkKey, MarkState> marks = new ConcurrentHashMap<>();

    private AbilityMarkService() {}

    public static AbilityMarkService getInstance() {
        return INSTANCE;
    }

    // ─── Apply ──────────────────────────────────────────────────────────

    public void applyMark(@Nullable UUID casterId,
                           @Nonnull Ref<EntityStore> targetRef,
                           double bonusMultiplier,
                           int maxConsumes,
                           long durationMs,
                           float detonateDamage,
                           @Nullable String markEffectAsset,
                           @Nullable String damageCauseAsset) {
        // Marks without a caster cannot be keyed and are ignored.
        if (casterId == null || !targetRef.isValid()) return;
        // A multiplier of 1.0 or less would add no bonus, so such marks are never stored.
        if (bonusMultiplier <= 1.0 || maxConsumes <= 0 || durationMs <= 0L) return;
        MarkState s = new MarkState();
        s.bonusMultiplier = bonusMultiplier;
        s.consumesRemaining = maxConsumes;
        s.expiresAtMs = System.currentTimeMillis() + durationMs;
        s.detonateDamage = detonateDamage;
        s.markEffectAsset = markEffectAsset;
        s.damageCauseAsset = damageCauseAsset;
        // Keyed by the target's index, not the ref, so consumeOne can look up with a bare index;
        // put replaces any earlier mark from the same caster on that target, resetting its budget
        // and expiry.
        marks.put(new MarkKey(casterId, targetRef.getIndex()), s);
    }

    // ─── Consume ────────────────────────────────────────────────────────

    /**
     * Look up + decrement the mark on (casterId, targetIndex). Returns
     * the consume info (bonus multiplier, detonate damage, exhausted flag)
     * — or {@code null} if no active mark exists.
     */
    @Nullable
    public ConsumedMark consumeOne(@Nullable UUID casterId, long targetIndex) {
        if (casterId == null) return null;
        MarkKey key = new MarkKey(casterId, targetIndex);
        MarkState s = marks.get(key);
        if (s == null) return null;
        // Expiry is checked lazily here; an expired mark that is never consumed stays in the map
        // until clearPlayer or a later lookup.
        if (s.expiresAtMs <= System.currentTimeMillis()) {
            marks.remove(key);
            return null;
        }
        // The decrement is a plain read-modify-write on shared state, so the map itself gives no
        // atomicity for this step.
        s.consumesRemaining--;
        // Example: maxConsumes 3 yields two results with exhausted false, then a third with
        // exhausted true, after which the mark is gone.
        boolean exhausted = s.consumesRemaining <= 0;
        if (exhausted) {
            marks.remove(key);
        }
        ConsumedMark out = new ConsumedMark();
        out.bonusMultiplier = s.bonusMultiplier;
        out.detonateDamage = s.detonateDamage;
        out.exhausted = exhausted;
        out.damageCauseAsset = s.damageCauseAsset;
        return out;
    }

    /** Clear all marks for a caster. */
    public void clearPlayer(@Nullable UUID casterId) {
        if (casterId == null) return;
        Iterator<MarkKey> it = marks.keySet().iterator();
        while (it.hasNext()) {
            MarkKey k = it.next();
            // Removing through the key-set iterator removes the whole mapping from the
            // ConcurrentHashMap.
            if (casterId.equals(k.casterId)) it.remove();
        }
    }

    public int activeCount() {
        return marks.size();
    }

    // ──────────────────────────────────────────────────────────────────
    // Internal types
    // ──────────────────────────────────────────────────────────────────

    private static final class MarkKey {
        final UUID casterId;
        final long targetIndex;
        MarkKey(UUID casterId, long targetIndex) {
            this.casterId = casterId;
            this.targetIndex = targetIndex;
        }
        @Override public boolean equals(Object o) {
            if (!(o instanceof MarkKey other)) return false;
            // casterId is never null here, since both constructors' callers reject a null caster
            // first.
            return targetIndex == other.targetIndex && casterId.equals(other.casterId);
        }
        @Override public int hashCode() {
            return casterId.hashCode() * 31 + (int) (targetIndex ^ (targetIndex >>> 32));
        }
    }

    private static final class MarkState {
        double bonusMultiplier;
        int consumesRemaining;
        long expiresAtMs;
        float detonateDamage;
        String markEffectAsset;
        String damageCauseAsset;
    }

    /** Returned by {@link #consumeOne(UUID, long)}. */
    public static final class ConsumedMark {
        public double bonusMultiplier;
        public float detonateDamage;
        public boolean exhausted;
        public String damageCauseAsset;
    }
}
