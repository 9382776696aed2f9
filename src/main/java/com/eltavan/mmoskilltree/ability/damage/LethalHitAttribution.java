package com.eltavan.mmoskilltree.ability.damage;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Short-lived record of lethal hits, so a kill can still credit the abilities that dealt the
 * lethal hit.
 *
 * <p>Each record maps <code>victim to (attacker UUID, skill ids)</code>. A lookup only returns
 * the skill ids when the victim is killed by that SAME attacker, so a third party cannot be
 * handed another player's credit; stale records just expire. Lock-free; the entry is removed on
 * the first lookup.</p>
 */
public final class LethalHitAttribution {

    /** Default correlation TTL. */
    public static final long DEFAULT_TTL_MS = 3000L;

    /**
     * Shared process-wide instance; the constructor stays package-private for direct construction.
     */
    private static final LethalHitAttribution INSTANCE = new LethalHitAttribution();

    private record Entry(
            @Nonnull UUID attackerUuid,
            @Nonnull List<String> skillIds,
            long expiresAtMs) {}

    private final ConcurrentHashMap<UUID, Entry> entries = new ConcurrentHashMap<>();

    /** Package-private: use {@link #getInstance()}. */
    LethalHitAttribution() {
    }

    @Nonnull
    public static LethalHitAttribution getInstance() {
        return INSTANCE;
    }

    /**
     * Record that a lethal hit on the victim was dealt by the player. No-op when any identity is
     * unknown, {@code ttlMs} is not positive, or {@code skillIds} is empty.
     */
    public void record(@Nullable UUID victimUuid, @Nullable UUID attackerUuid,
                       @Nonnull List<String> skillIds, long ttlMs) {
        // An empty skill list would credit nothing, so no record is made for it.
        if (victimUuid == null || attackerUuid == null || ttlMs <= 0L || skillIds.isEmpty()) {
            return;
        }
        // Pruning on each write keeps the map bounded by victims hit within one TTL window.
        pruneExpired();
        // A later lethal hit on the same victim overwrites the earlier attacker's record.
        entries.put(victimUuid, new Entry(
                attackerUuid,
                List.copyOf(skillIds),
                System.currentTimeMillis() + ttlMs));
    }

    /**
     * Consume the pending lethal-hit record for this victim. The entry is removed on any read,
     * whether or not it matches.
     *
     * @return the recorded skill ids, or {@code null} if absent, expired, or dealt by another
     *         attacker than {@code attackerUuid}.
     */
    @Nullable
    public List<String> peek(@Nullable UUID victimUuid, @Nullable UUID attackerUuid) {
        if (victimUuid == null || attackerUuid == null) {
            return null;
        }
        // Removed before any checks, so a non-matching or expired read still consumes the record
        // and a second lookup returns null.
        Entry e = entries.remove(victimUuid);
        if (e == null) {
            return null;
        }
        if (e.expiresAtMs() <= System.currentTimeMillis()) {
            return null;
        }
        // Credit only goes to the attacker that made the recorded hit; a different killer gets
        // null.
        if (!attackerUuid.equals(e.attackerUuid())) {
            return null;
        }
        return e.skillIds();
    }

    public int activeCount() {
        return entries.size();
    }

    /** Drop records past their expiry. */
    public void pruneExpired() {
        long now = System.currentTimeMillis();
        entries.values().removeIf(e -> e.expiresAtMs() <= now);
    }

    public void clear() {
        entries.clear();
    }
}
