// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Where each row of a painted ledger landed, so a later update can restyle rows in place. */
public final class LedgerIndex {

    private final Map<String, String> rows = new LinkedHashMap<>();

    LedgerIndex() {
    }

    void put(@Nonnull String rowId, @Nonnull String selector) {
        rows.put(rowId, selector);
    }

    /** The selector of a painted row, or {@code null} when no row with this id was painted. */
    @Nullable
    public String rowSelector(@Nullable String rowId) {
        return rowId == null ? null : rows.get(rowId);
    }
}
