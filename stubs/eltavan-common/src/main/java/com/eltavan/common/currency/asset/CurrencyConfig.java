// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.currency.asset;

import com.eltavan.common.asset.StoreBackedKeyedConfig;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The currencies loaded from the asset store, merged with the owner layer. */
public final class CurrencyConfig extends StoreBackedKeyedConfig<CurrencyAsset> {

    private static final CurrencyConfig INSTANCE = new CurrencyConfig();

    private CurrencyConfig() {
        super(CurrencyAsset.class);
    }

    @Nonnull
    public static CurrencyConfig getInstance() {
        INSTANCE.refreshPack();
        return INSTANCE;
    }

    /** The enabled currencies, in load order. */
    @Nonnull
    public List<CurrencyAsset> enabled() {
        List<CurrencyAsset> out = new ArrayList<>();
        for (CurrencyAsset a : all().values()) if (a.isEnabled()) out.add(a);
        return out;
    }

    /** True when {@code id} names an enabled currency a reward or cost can use. */
    public boolean isSpendable(@Nullable String id) {
        CurrencyAsset a = resolve(id);
        return a != null && a.isEnabled();
    }
}
