// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cost;

import com.eltavan.common.currency.CurrencyEngine;
import com.eltavan.common.currency.NativeItemWallet;
import com.eltavan.common.progress.gate.GateEvaluator;
import com.eltavan.common.subject.Subject;

import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Checks and takes costs from a subject's wallets and inventory. */
public final class CostEngine {

    /**
     * What a check or drain found.
     *
     * @param ok     true when the cost can be (or was) paid
     * @param reason why not ("gate", "cannot_pay"), or null
     * @param leg    the leg paid under ANY ("currency:id" / "item:id"), "all" under ALL, or null
     */
    public record Result(boolean ok, @Nullable String reason, @Nullable String leg) {
        static Result refused(@Nonnull String reason) {
            return new Result(false, reason, null);
        }
    }

    private final Supplier<CurrencyEngine> currencies;
    private final Supplier<GateEvaluator> gates;

    public CostEngine(@Nonnull Supplier<CurrencyEngine> currencies, @Nonnull Supplier<GateEvaluator> gates) {
        this.currencies = currencies;
        this.gates = gates;
    }

    /** Whether {@code subject} could pay {@code cost} now. */
    @Nonnull
    public Result canPay(@Nonnull Subject subject, @Nonnull Cost cost) {
        if (cost.requires() != null && !gates.get().passes(subject, cost.requires())) return Result.refused("gate");
        if (cost.isFree()) return new Result(true, null, "all");
        CurrencyEngine wallet = currencies.get();
        if (cost.combine() == Cost.Combine.ANY) {
            String leg = firstAffordableLeg(subject, cost, wallet);
            return leg == null ? Result.refused("cannot_pay") : new Result(true, null, leg);
        }
        for (Map.Entry<String, Long> e : cost.currencies().entrySet()) {
            if (wallet.balance(subject, e.getKey()) < e.getValue()) return Result.refused("cannot_pay");
        }
        for (ItemCost it : cost.items()) {
            if (NativeItemWallet.INSTANCE.count(subject, it.item()) < it.count()) return Result.refused("cannot_pay");
        }
        return new Result(true, null, "all");
    }

    /** Takes {@code cost}: every leg under ALL (nothing when one is short), one affordable leg under ANY. */
    @Nonnull
    public synchronized Result drain(@Nonnull Subject subject, @Nonnull Cost cost) {
        Result check = canPay(subject, cost);
        if (!check.ok() || cost.isFree()) return check;
        CurrencyEngine wallet = currencies.get();
        if (cost.combine() == Cost.Combine.ANY) {
            String leg = check.leg();
            boolean paid = leg != null && (leg.startsWith("currency:")
                    ? wallet.debit(subject, leg.substring(9), cost.currencies().get(leg.substring(9)))
                    : takeItem(subject, cost, leg.substring(5)));
            return paid ? check : Result.refused("cannot_pay");
        }
        for (Map.Entry<String, Long> e : cost.currencies().entrySet()) {
            if (!wallet.debit(subject, e.getKey(), e.getValue())) return Result.refused("cannot_pay");
        }
        for (ItemCost it : cost.items()) {
            if (!NativeItemWallet.INSTANCE.take(subject, it.item(), it.count())) return Result.refused("cannot_pay");
        }
        return check;
    }

    @Nullable
    private static String firstAffordableLeg(@Nonnull Subject subject, @Nonnull Cost cost,
                                             @Nonnull CurrencyEngine wallet) {
        for (Map.Entry<String, Long> e : cost.currencies().entrySet()) {
            if (wallet.balance(subject, e.getKey()) >= e.getValue()) return "currency:" + e.getKey();
        }
        for (ItemCost it : cost.items()) {
            if (NativeItemWallet.INSTANCE.count(subject, it.item()) >= it.count()) return "item:" + it.item();
        }
        return null;
    }

    private static boolean takeItem(@Nonnull Subject subject, @Nonnull Cost cost, @Nonnull String itemId) {
        for (ItemCost it : cost.items()) {
            if (it.item().equals(itemId)) return NativeItemWallet.INSTANCE.take(subject, itemId, it.count());
        }
        return false;
    }
}
