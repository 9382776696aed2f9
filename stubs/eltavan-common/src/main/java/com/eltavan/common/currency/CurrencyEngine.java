// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.currency;

import com.eltavan.common.commerce.CommerceStore;
import com.eltavan.common.commerce.CommerceStores;
import com.eltavan.common.subject.Subject;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wallets: balances per player and currency, capped by the currency's cap. Item-backed currencies read and move the
 * backing item in the inventory instead. Observers hear every gain and spend.
 */
public final class CurrencyEngine {

    /** Where currency definitions come from. */
    @FunctionalInterface
    public interface Catalog {
        @Nullable
        CurrencyDef definition(@Nonnull String id);
    }

    private final Catalog catalog;
    private final List<CurrencyObserver> observers;
    private final CommerceStore store;

    private CurrencyEngine(@Nonnull Catalog catalog, @Nonnull List<CurrencyObserver> observers,
                           @Nonnull CommerceStore store) {
        this.catalog = catalog;
        this.observers = List.copyOf(observers);
        this.store = store;
    }

    @Nonnull
    public static Builder builder() {
        return new Builder();
    }

    public static final class Builder {
        private Catalog catalog = id -> null;
        private final List<CurrencyObserver> observers = new ArrayList<>();
        private CommerceStore store = CommerceStores.get();

        @Nonnull
        public Builder catalog(@Nonnull Catalog catalog) {
            this.catalog = catalog;
            return this;
        }

        @Nonnull
        public Builder observer(@Nonnull CurrencyObserver observer) {
            observers.add(observer);
            return this;
        }

        @Nonnull
        public Builder store(@Nonnull CommerceStore store) {
            this.store = store;
            return this;
        }

        @Nonnull
        public CurrencyEngine build() {
            return new CurrencyEngine(catalog, observers, store);
        }
    }

    @Nullable
    public CurrencyDef definition(@Nullable String id) {
        return id == null || id.isBlank() ? null : catalog.definition(id);
    }

    public long balance(@Nonnull Subject subject, @Nonnull String currencyId) {
        CurrencyDef def = definition(currencyId);
        if (def != null && def.isItemBacked()) return NativeItemWallet.INSTANCE.count(subject, def.itemId());
        return store.balance(subject, currencyId);
    }

    /** Adds {@code amount} (clamped to the cap); returns the new balance. Unknown currencies are refused (0 added). */
    public synchronized long credit(@Nonnull Subject subject, @Nonnull String currencyId, long amount) {
        CurrencyDef def = definition(currencyId);
        long before = balance(subject, currencyId);
        if (def == null || amount <= 0) return before;
        long after;
        if (def.isItemBacked()) {
            int n = (int) Math.min(Integer.MAX_VALUE, amount);
            after = NativeItemWallet.INSTANCE.give(subject, def.itemId(), n) ? before + n : before;
        } else {
            after = clamp(def, before + amount);
            store.setBalance(subject, currencyId, after);
        }
        long gained = after - before;
        if (gained > 0) for (CurrencyObserver o : observers) o.earned(subject, def, gained, after);
        return after;
    }

    /** Takes {@code amount}, all or nothing; counts it as spent. */
    public synchronized boolean debit(@Nonnull Subject subject, @Nonnull String currencyId, long amount) {
        CurrencyDef def = definition(currencyId);
        if (def == null || amount < 0) return false;
        if (amount == 0) return true;
        if (def.isItemBacked()) {
            if (amount > Integer.MAX_VALUE || !NativeItemWallet.INSTANCE.take(subject, def.itemId(), (int) amount)) {
                return false;
            }
        } else {
            long have = store.balance(subject, currencyId);
            if (have < amount) return false;
            store.setBalance(subject, currencyId, have - amount);
        }
        store.setLifetimeSpent(subject, currencyId, store.lifetimeSpent(subject, currencyId) + amount);
        for (CurrencyObserver o : observers) o.spent(subject, def, amount);
        return true;
    }

    /** Sets the balance (clamped to 0..cap); returns the balance now held. */
    public synchronized long set(@Nonnull Subject subject, @Nonnull String currencyId, long amount) {
        CurrencyDef def = definition(currencyId);
        if (def == null) return 0L;
        long before = balance(subject, currencyId);
        long target = clamp(def, Math.max(0L, amount));
        if (def.isItemBacked()) {
            if (target > before) credit(subject, currencyId, target - before);
            else if (target < before) NativeItemWallet.INSTANCE.take(subject, def.itemId(), (int) (before - target));
            return balance(subject, currencyId);
        }
        store.setBalance(subject, currencyId, target);
        return target;
    }

    /** Gives back an earlier spend: credited like a gain, and taken off the lifetime spend. */
    public synchronized long refund(@Nonnull Subject subject, @Nonnull String currencyId, long amount) {
        if (amount <= 0) return balance(subject, currencyId);
        long spent = store.lifetimeSpent(subject, currencyId);
        store.setLifetimeSpent(subject, currencyId, Math.max(0L, spent - amount));
        return credit(subject, currencyId, amount);
    }

    private static long clamp(@Nonnull CurrencyDef def, long value) {
        return def.isUncapped() ? value : Math.min(def.cap(), value);
    }
}
