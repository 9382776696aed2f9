// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce;

import com.eltavan.common.subject.Subject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-player economy records: wallet balances, lifetime spend per currency, purchase counts per shop offer and the
 * one-time migrations already run. Held in memory, keyed by the subject's UUID.
 */
public final class CommerceStore {

    /** Purchases of one offer: the UTC epoch day of {@code today}, the count that day, and the lifetime total. */
    public record Purchases(long epochDay, int today, int total) {

        public static final Purchases NONE = new Purchases(0L, 0, 0);

        /** The count bought on {@code day} (0 when the record is from another day). */
        public int on(long day) {
            return day == epochDay ? today : 0;
        }
    }

    private static final class Record {
        final Map<String, Long> balances = new LinkedHashMap<>();
        final Map<String, Long> spent = new LinkedHashMap<>();
        final Map<String, Purchases> purchases = new LinkedHashMap<>();
        final Set<String> migrations = new HashSet<>();
    }

    private final Map<UUID, Record> records = new ConcurrentHashMap<>();

    @Nonnull
    private Record of(@Nonnull Subject subject) {
        return records.computeIfAbsent(subject.id(), id -> new Record());
    }

    public synchronized long balance(@Nonnull Subject subject, @Nonnull String currencyId) {
        return of(subject).balances.getOrDefault(currencyId, 0L);
    }

    /** Sets a balance; null or 0 clears it. */
    public synchronized void setBalance(@Nonnull Subject subject, @Nonnull String currencyId, @Nullable Long amount) {
        if (amount == null || amount == 0L) of(subject).balances.remove(currencyId);
        else of(subject).balances.put(currencyId, amount);
    }

    public synchronized long lifetimeSpent(@Nonnull Subject subject, @Nonnull String currencyId) {
        return of(subject).spent.getOrDefault(currencyId, 0L);
    }

    public synchronized void setLifetimeSpent(@Nonnull Subject subject, @Nonnull String currencyId,
                                              @Nullable Long amount) {
        if (amount == null || amount == 0L) of(subject).spent.remove(currencyId);
        else of(subject).spent.put(currencyId, amount);
    }

    @Nonnull
    public synchronized Purchases purchases(@Nonnull Subject subject, @Nonnull String offerId) {
        return of(subject).purchases.getOrDefault(offerId, Purchases.NONE);
    }

    public synchronized void setPurchases(@Nonnull Subject subject, @Nonnull String offerId, long epochDay, int today,
                                          int total) {
        of(subject).purchases.put(offerId, new Purchases(epochDay, today, total));
    }

    /** Counts one purchase of {@code offerId} on {@code epochDay}. */
    public synchronized void recordPurchase(@Nonnull Subject subject, @Nonnull String offerId, long epochDay) {
        Purchases p = purchases(subject, offerId);
        setPurchases(subject, offerId, epochDay, p.on(epochDay) + 1, p.total() + 1);
    }

    /** Claims a one-time migration for the subject; false when it was already claimed. */
    public synchronized boolean claimMigration(@Nonnull Subject subject, @Nonnull String migrationId) {
        return of(subject).migrations.add(migrationId);
    }
}
