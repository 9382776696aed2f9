// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.board.BoardEngine;
import com.eltavan.common.commerce.CommerceStores;
import com.eltavan.common.cost.CostEngine;
import com.eltavan.common.progress.gate.GateEvaluator;
import com.eltavan.common.progress.runtime.ProgressionGates;
import com.eltavan.common.shop.ShopEngine;
import com.eltavan.common.subject.Subject;

import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/** The commerce engines over the default stores, gates and currency engine. */
public final class CommerceEngines {

    private static volatile Supplier<BiConsumer<Subject, String>> retryQueue = () -> (subject, command) ->
            System.err.println("[EltavanCommon] no retry queue for " + subject.name() + ", lost reward: " + command);

    private static final CostEngine COSTS = new CostEngine(CommerceDefaults::currencyEngine, CommerceEngines::gates);
    private static final ShopEngine SHOPS = new ShopEngine(COSTS, CommerceStores.get(), CommerceEngines::gates,
            () -> retryQueue.get(), msg -> System.err.println("[EltavanCommon] " + msg));
    private static final BoardEngine BOARDS = new BoardEngine(CommerceEngines::gates);

    private CommerceEngines() {}

    @Nonnull public static ShopEngine shops() { return SHOPS; }

    @Nonnull public static BoardEngine boards() { return BOARDS; }

    @Nonnull public static CostEngine costs() { return COSTS; }

    /** The requirement gates of shops, boards and costs. */
    @Nonnull public static GateEvaluator gates() { return ProgressionGates.evaluator(); }

    /** Where a reward that fails mid-payout is parked. */
    public static void installRetryQueue(@Nonnull Supplier<BiConsumer<Subject, String>> queue) {
        retryQueue = queue;
    }
}
