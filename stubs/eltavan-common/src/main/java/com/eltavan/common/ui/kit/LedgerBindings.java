// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.ui.builder.EventData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The events a ledger list sends. A {@code null} answer leaves that element unbound. */
public interface LedgerBindings {

    /** Sent when a row is clicked. */
    @Nullable
    EventData row(@Nonnull LedgerSection section, @Nonnull LedgerRow row);

    /** Sent when a section header is clicked (fold/unfold). */
    @Nullable
    EventData section(@Nonnull LedgerSection section);

    /** Sent when a section's "show more" row is clicked. */
    @Nullable
    EventData showMore(@Nonnull LedgerSection section);
}
