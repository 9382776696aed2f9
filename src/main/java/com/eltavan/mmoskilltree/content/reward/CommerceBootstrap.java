package com.eltavan.mmoskilltree.content.reward;

import com.eltavan.common.commerce.fold.CommerceCatalogs;
import com.eltavan.mmoskilltree.config.LegacyCommerceMigration;
import com.eltavan.mmoskilltree.content.objective.MmoCurrencyEvents;
import com.eltavan.mmoskilltree.pages.MmoCommerceDeps;
import com.eltavan.mmoskilltree.pages.render.MmoChipReading;
import com.eltavan.mmoskilltree.quest.MmoQuestAxes;

/**
 * Commerce's server wiring: installs every piece the {@code common-commerce} core takes through its
 * {@code install()} seams, once at plugin setup.
 *
 * <p>What this installs:
 * <ul>
 *   <li><b>The axis catalog</b> - catalog axis values resolve through the quest axis registry.</li>
 *   <li><b>Commerce deps</b> - {@link MmoCommerceDeps}.</li>
 *   <li><b>The chip</b> - {@link MmoChipReading}.</li>
 *   <li><b>The currency events</b> - {@link MmoCurrencyEvents}.</li>
 *   <li><b>The retry queue</b> - a reward that fails mid-payout is parked in {@link PendingRewards}.</li>
 * </ul>
 * Finally any legacy commerce data is migrated.
 */
public final class CommerceBootstrap {

    /**
     * Static wiring only; never instantiated.
     */
    private CommerceBootstrap() {}

    public static void install() {
        // Axis values are resolved lazily through the supplier, not captured once here.
        CommerceCatalogs.installAxisValues(() -> CommerceCatalogs.axisValuesOf(MmoQuestAxes.registry()));
        MmoCommerceDeps.install();
        MmoChipReading.install();
        MmoCurrencyEvents.install();
        // Without the retry queue a reward that fails mid-payout has nowhere to be parked.
        PendingRewards.installAsCommerceRetryQueue();
        // The migration runs last, after the retry queue and the other seams are installed.
        LegacyCommerceMigration.migrateIfPresent();
    }
}
