// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A mod's contribution to a shared ledger: its sections and the detail page of each row. */
public interface LedgerSource {

    /** Stable id of the source. */
    @Nonnull
    String id();

    /** Place among the slot's sources; lower comes first. */
    int order();

    @Nonnull
    List<LedgerSection> sections(@Nonnull LedgerContext ctx);

    /** The detail page of a row, or {@code null} when the row is not this source's. */
    @Nullable
    DetailView page(@Nonnull String rowId, @Nonnull LedgerContext ctx);
}
