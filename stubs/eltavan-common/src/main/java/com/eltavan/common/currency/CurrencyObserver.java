// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.currency;

import com.eltavan.common.subject.Subject;

import javax.annotation.Nonnull;

/** Told about every wallet gain and spend. */
public interface CurrencyObserver {

    void earned(@Nonnull Subject subject, @Nonnull CurrencyDef currency, long amount, long balance);

    void spent(@Nonnull Subject subject, @Nonnull CurrencyDef currency, long amount);
}
