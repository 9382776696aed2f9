// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.currency.CurrencyEngine;

import javax.annotation.Nonnull;

/** The default commerce services; the host may install its own currency engine (with observers). */
public final class CommerceDefaults {

    private static volatile CurrencyEngine currencyEngine =
            CurrencyEngine.builder().catalog(CommerceCatalogs.currencies()).build();

    private CommerceDefaults() {}

    @Nonnull
    public static CurrencyEngine currencyEngine() {
        return currencyEngine;
    }

    public static void installCurrencyEngine(@Nonnull CurrencyEngine engine) {
        currencyEngine = engine;
    }
}
