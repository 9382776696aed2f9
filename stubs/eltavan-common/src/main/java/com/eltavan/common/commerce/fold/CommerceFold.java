// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.commerce.fold;

import com.eltavan.common.currency.CurrencyDef;
import com.eltavan.common.currency.asset.CurrencyAsset;

import javax.annotation.Nonnull;

/** Folds authored commerce assets into the engines' value types. */
public final class CommerceFold {

    private CommerceFold() {}

    @Nonnull
    public static CurrencyDef currencyDef(@Nonnull CurrencyAsset asset) {
        return new CurrencyDef(asset.getId(), asset.getNameKey(), asset.getIcon(), asset.getColor(), asset.getCap(),
                asset.getItem(), asset.getMeta());
    }
}
