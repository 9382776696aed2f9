// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.shop;

import com.eltavan.common.commerce.CommerceStore;
import com.eltavan.common.commerce.fold.ShopEntryOffer;
import com.eltavan.common.cost.CostEngine;
import com.eltavan.common.loot.reward.RewardGrants;
import com.eltavan.common.loot.reward.RewardKinds;
import com.eltavan.common.progress.gate.GateEvaluator;
import com.eltavan.common.subject.Subject;

import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Buying shop offers: the entry's Requires, its per-day and total limits, then its cost; a purchase takes the cost,
 * counts the purchase and pays the rewards (a reward that can't be paid now is parked on the retry queue).
 */
public final class ShopEngine {

    /**
     * A purchase check or attempt.
     *
     * @param reason null when allowed (or bought); else "gate", "limit:daily", "limit:total", "cost:cannot_pay"
     * @param paid   the reward grant of a purchase, or null
     */
    public record Verdict(@Nullable String reason, @Nullable RewardGrants.GrantOutcome paid) {
        public boolean ok() {
            return reason == null;
        }
    }

    private static final long DAY_MS = 24L * 60L * 60L * 1000L;

    private final CostEngine costs;
    private final CommerceStore store;
    private final Supplier<GateEvaluator> gates;
    private final Supplier<BiConsumer<Subject, String>> retryQueue;
    private final Consumer<String> warn;

    public ShopEngine(@Nonnull CostEngine costs, @Nonnull CommerceStore store, @Nonnull Supplier<GateEvaluator> gates,
                      @Nonnull Supplier<BiConsumer<Subject, String>> retryQueue, @Nonnull Consumer<String> warn) {
        this.costs = costs;
        this.store = store;
        this.gates = gates;
        this.retryQueue = retryQueue;
        this.warn = warn;
    }

    @Nonnull
    public Verdict canPurchase(@Nonnull Subject subject, @Nonnull ShopEntryOffer offer, long now) {
        if (offer.asset().getRequires() != null && !gates.get().passes(subject, offer.asset().getRequires())) {
            return new Verdict("gate", null);
        }
        CommerceStore.Purchases bought = store.purchases(subject, offer.offerId());
        int perDay = offer.asset().getPerDay();
        if (perDay > 0 && bought.on(Math.floorDiv(now, DAY_MS)) >= perDay) return new Verdict("limit:daily", null);
        int total = offer.asset().getTotal();
        if (total > 0 && bought.total() >= total) return new Verdict("limit:total", null);
        CostEngine.Result pay = costs.canPay(subject, offer.cost());
        if (!pay.ok()) return new Verdict("gate".equals(pay.reason()) ? "gate" : "cost:" + pay.reason(), null);
        return new Verdict(null, null);
    }

    /** Buys {@code offer}: checks, takes the cost, counts the purchase and grants the rewards. */
    @Nonnull
    public synchronized Verdict purchase(@Nonnull Subject subject, @Nonnull ShopEntryOffer offer, long now) {
        Verdict check = canPurchase(subject, offer, now);
        if (!check.ok()) return check;
        CostEngine.Result drained = costs.drain(subject, offer.cost());
        if (!drained.ok()) return new Verdict("cost:" + drained.reason(), null);
        store.recordPurchase(subject, offer.offerId(), Math.floorDiv(now, DAY_MS));
        RewardGrants.GrantOutcome paid = RewardGrants.grantAll(offer.rewards(), subject, "shop:" + offer.offerId(),
                RewardKinds.shared(), subject.playerRef() != null, retryQueue.get(), warn);
        return new Verdict(null, paid);
    }
}
