// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import javax.annotation.Nonnull;

/** The height of ledger rows, which picks the row template. */
public enum RowSize {
    STANDARD("Common/Kit/LedgerRow.ui");

    private final String template;

    RowSize(@Nonnull String template) {
        this.template = template;
    }

    @Nonnull
    public String template() {
        return template;
    }
}
