// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce;

import com.eltavan.common.subject.Subject;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-player economy records: wallet balances, lifetime spend per currency, purchase counts per shop offer and the
 * one-time migrations already run, keyed by the subject's UUID. Kept in a JSON file under the server root (read
 * from it on use, written on every change), so they survive a restart. Currency ids are matched as the currency
 * catalog matches them: trimmed, case-insensitive.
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

    private static final Logger LOG = Logger.getLogger(CommerceStore.class.getName());
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Type FILE_TYPE = new TypeToken<Map<UUID, Record>>() {}.getType();

    private final Path file;

    /** A store kept in {@code file} (relative to the server root). */
    public CommerceStore(@Nonnull Path file) {
        this.file = file;
    }

    @Nonnull
    private Record of(@Nonnull Subject subject) {
        return load().getOrDefault(subject.id(), new Record());
    }

    /** Changes the subject's record and writes the file. */
    private void change(@Nonnull Subject subject, @Nonnull Consumer<Record> edit) {
        Map<UUID, Record> records = load();
        edit.accept(records.computeIfAbsent(subject.id(), id -> new Record()));
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(records, FILE_TYPE), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOG.warning("Could not write " + file + ": " + e.getMessage());
        }
    }

    @Nonnull
    private Map<UUID, Record> load() {
        if (!Files.isRegularFile(file)) return new LinkedHashMap<>();
        try {
            Map<UUID, Record> read = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), FILE_TYPE);
            return read == null ? new LinkedHashMap<>() : read;
        } catch (IOException | RuntimeException e) {
            LOG.warning("Could not read " + file + ": " + e.getMessage());
            return new LinkedHashMap<>();
        }
    }

    @Nonnull
    private static String currency(@Nonnull String currencyId) {
        return currencyId.trim().toLowerCase(Locale.ROOT);
    }

    public synchronized long balance(@Nonnull Subject subject, @Nonnull String currencyId) {
        return of(subject).balances.getOrDefault(currency(currencyId), 0L);
    }

    /** Sets a balance; null or 0 clears it. */
    public synchronized void setBalance(@Nonnull Subject subject, @Nonnull String currencyId, @Nullable Long amount) {
        change(subject, r -> {
            if (amount == null || amount == 0L) r.balances.remove(currency(currencyId));
            else r.balances.put(currency(currencyId), amount);
        });
    }

    public synchronized long lifetimeSpent(@Nonnull Subject subject, @Nonnull String currencyId) {
        return of(subject).spent.getOrDefault(currency(currencyId), 0L);
    }

    public synchronized void setLifetimeSpent(@Nonnull Subject subject, @Nonnull String currencyId,
                                              @Nullable Long amount) {
        change(subject, r -> {
            if (amount == null || amount == 0L) r.spent.remove(currency(currencyId));
            else r.spent.put(currency(currencyId), amount);
        });
    }

    @Nonnull
    public synchronized Purchases purchases(@Nonnull Subject subject, @Nonnull String offerId) {
        return of(subject).purchases.getOrDefault(offerId, Purchases.NONE);
    }

    public synchronized void setPurchases(@Nonnull Subject subject, @Nonnull String offerId, long epochDay, int today,
                                          int total) {
        change(subject, r -> r.purchases.put(offerId, new Purchases(epochDay, today, total)));
    }

    /** Counts one purchase of {@code offerId} on {@code epochDay}. */
    public synchronized void recordPurchase(@Nonnull Subject subject, @Nonnull String offerId, long epochDay) {
        Purchases p = purchases(subject, offerId);
        setPurchases(subject, offerId, epochDay, p.on(epochDay) + 1, p.total() + 1);
    }

    /** Claims a one-time migration for the subject; false when it was already claimed. */
    public synchronized boolean claimMigration(@Nonnull Subject subject, @Nonnull String migrationId) {
        if (of(subject).migrations.contains(migrationId)) return false;
        change(subject, r -> r.migrations.add(migrationId));
        return true;
    }
}
