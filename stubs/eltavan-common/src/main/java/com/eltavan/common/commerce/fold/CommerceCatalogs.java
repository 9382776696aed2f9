// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.currency.CurrencyEngine;
import com.eltavan.common.currency.asset.CurrencyAsset;
import com.eltavan.common.currency.asset.CurrencyConfig;
import com.eltavan.common.quest.asset.QuestAxisRow;
import com.eltavan.common.quest.asset.QuestEnumeratorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/** The catalogs the commerce engines read: currencies from their config, and the axis values offers repeat over. */
public final class CommerceCatalogs {

    /** The values of a named axis (for offers authored with {@code ForEach}). */
    @FunctionalInterface
    public interface AxisValues {
        @Nonnull
        List<String> values(@Nonnull String axisId);
    }

    private static volatile Supplier<AxisValues> axisValues = () -> axis -> List.of();

    private CommerceCatalogs() {}

    /** The enabled currencies, folded into definitions. */
    @Nonnull
    public static CurrencyEngine.Catalog currencies() {
        return id -> {
            CurrencyAsset asset = CurrencyConfig.getInstance().resolve(id);
            return asset == null || !asset.isEnabled() ? null : CommerceFold.currencyDef(asset);
        };
    }

    /** Installs where axis values come from; read on every use. */
    public static void installAxisValues(@Nonnull Supplier<AxisValues> source) {
        axisValues = source;
    }

    @Nonnull
    public static AxisValues axisValues() {
        AxisValues v = axisValues.get();
        return v == null ? axis -> List.of() : v;
    }

    /** Axis values read from a quest enumerator registry (every row, unfiltered). */
    @Nonnull
    public static AxisValues axisValuesOf(@Nonnull QuestEnumeratorRegistry registry) {
        return axis -> {
            if (!registry.isRegistered(axis)) return List.of();
            List<String> out = new ArrayList<>();
            for (QuestAxisRow row : registry.rows(axis, Map.of())) out.add(row.value());
            return out;
        };
    }
}
