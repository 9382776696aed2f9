package com.eltavan.mmoskilltree.classes;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A class-switch policy: how a player changes their active class. A global default exists;
 * a per-class policy overrides it as a whole (not per cost leg).
 *
 * <p>{@link #permanentLock} makes the choice one-way. It lives here (not on
 * {@code ClassDefinition} directly) so the gate math reads one policy object regardless of
 * where it was sourced.
 *
 * <p>Cost: a currency amount (defaulting to {@code mastery_points}), optional item costs,
 * escalation per prior paid switch, and {@link #firstSwitchFree} to keep the first
 * selection free.
 */
public final class SwitchPolicy {

    /** Policy with all builder defaults. */
    public static final SwitchPolicy DEFAULT = builder().build();

    /** True → the FIRST class selection costs nothing (the {@code switchCount==0} case). */
    private final boolean firstSwitchFree;

    /** Cost currency id (e.g. mastery_points). */
    private final String costCurrencyId;

    /** Flat cost amount for a switch (0 = no currency cost). */
    private final long costAmount;

    /** Optional item costs {@code itemId → count} to switch. Empty = none. */
    private final Map<String, Integer> costItems;

    /** Cooldown between switches, in ms. 0 = no cooldown. */
    private final long cooldownMs;

    /** Escalation multiplier applied to the CURRENCY cost per prior paid switch. 1.0 = flat. */
    private final double escalationMultiplier;

    /** One-way choice: NO re-selecting once a class is chosen. */
    private final boolean permanentLock;

    private SwitchPolicy(@Nonnull Builder b) {
        this.firstSwitchFree = b.firstSwitchFree;
        this.costCurrencyId = b.costCurrencyId;
        this.costAmount = b.costAmount;
        // The copy is wrapped read-only, so later builder calls cannot change a policy that was
        // already built.
        this.costItems = Collections.unmodifiableMap(new LinkedHashMap<>(b.costItems));
        this.cooldownMs = b.cooldownMs;
        this.escalationMultiplier = b.escalationMultiplier;
        this.permanentLock = b.permanentLock;
    }

    public boolean isFirstSwitchFree() { return firstSwitchFree; }
    public String getCostCurrencyId() { return costCurrencyId; }
    public long getCostAmount() { return costAmount; }
    public @Nonnull Map<String, Integer> getCostItems() { return costItems; }
    public long getCooldownMs() { return cooldownMs; }
    public double getEscalationMultiplier() { return escalationMultiplier; }
    public boolean isPermanentLock() { return permanentLock; }

    /** Effective currency cost for a paid switch given the prior paid switch count (escalation). */
    public long effectiveCurrencyCost(int paidSwitchCount) {
        // With a multiplier of 1.0 or less, or no prior paid switch, the flat cost applies; the
        // builder clamps the multiplier to at least 1.0.
        if (paidSwitchCount <= 0 || escalationMultiplier <= 1.0) return costAmount;
        // Example: cost 100, multiplier 1.5, two prior paid switches give 100 × 2.25 = 225.
        double mult = Math.pow(escalationMultiplier, paidSwitchCount);
        // Rounded to the nearest whole unit; a very large product saturates at Long.MAX_VALUE.
        return Math.round(costAmount * mult);
    }

    public static @Nonnull Builder builder() { return new Builder(); }

    /** Fluent builder; its defaults make up {@link #DEFAULT}. */
    public static final class Builder {
        private boolean firstSwitchFree = true;
        private String costCurrencyId = "mastery_points";
        private long costAmount = 100L;
        private final Map<String, Integer> costItems = new LinkedHashMap<>();
        /**
         * Default cooldown of 24 hours: 24 × 60 × 60 × 1000 = 86,400,000 ms.
         */
        private long cooldownMs = 24L * 60L * 60L * 1000L;
        private double escalationMultiplier = 1.0;
        private boolean permanentLock = false;

        public Builder firstSwitchFree(boolean v) { this.firstSwitchFree = v; return this; }
        public Builder costCurrency(String id, long amount) { this.costCurrencyId = id; this.costAmount = amount; return this; }
        /**
         * Repeated item ids add their counts together instead of replacing them.
         */
        public Builder costItem(@Nonnull String itemId, int count) { this.costItems.merge(itemId, count, Integer::sum); return this; }
        /**
         * A negative value is clamped to 0, which disables the cooldown.
         */
        public Builder cooldownMs(long ms) { this.cooldownMs = Math.max(0L, ms); return this; }
        public Builder escalationMultiplier(double mult) { this.escalationMultiplier = Math.max(1.0, mult); return this; }
        public Builder permanentLock(boolean v) { this.permanentLock = v; return this; }
        public @Nonnull SwitchPolicy build() { return new SwitchPolicy(this); }
    }
}
