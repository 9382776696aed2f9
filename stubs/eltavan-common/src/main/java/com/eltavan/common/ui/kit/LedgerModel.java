// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The content of a ledger list: its sections in order. */
public record LedgerModel(@Nonnull List<LedgerSection> sections) {

    public LedgerModel {
        sections = sections == null ? List.of() : List.copyOf(sections);
    }

    @Nonnull
    public static LedgerModel of(@Nonnull List<LedgerSection> sections) {
        return new LedgerModel(sections);
    }

    /** True when no section holds a row. */
    public boolean isEmpty() {
        for (LedgerSection s : sections) {
            if (!s.rows().isEmpty()) return false;
        }
        return true;
    }

    /** The id of the first row of the first section open by default, or {@code null}. */
    @Nullable
    public String firstSelectable() {
        for (LedgerSection s : sections) {
            if (s.openByDefault() && !s.rows().isEmpty()) return s.rows().get(0).id();
        }
        return null;
    }
}
