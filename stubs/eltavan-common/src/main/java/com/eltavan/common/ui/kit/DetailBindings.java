// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.ui.builder.EventData;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The events a detail page sends. A {@code null} answer leaves that element unbound. */
public interface DetailBindings {

    /** Sent when a line is clicked. */
    @Nullable
    EventData line(@Nonnull DetailBlock block, @Nonnull DetailLine line);

    /** Sent when the header toggle is flipped. */
    @Nullable
    EventData toggle(@Nonnull DetailToggle toggle);
}
