// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.menu;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;

import java.util.Objects;
import java.util.function.Predicate;

import javax.annotation.Nonnull;

/**
 * One sidebar row of the menu rail.
 *
 * @param id      stable id, sent back by the click and used to mark the current page
 * @param label   the row's caption
 * @param icon    the row's icon
 * @param opens   where a click goes
 * @param visible whether a viewer sees the row
 */
public record MenuEntry(@Nonnull String id, @Nonnull Message label, @Nonnull IconSpec icon,
                        @Nonnull Destination opens, @Nonnull Predicate<DestinationContext> visible) {

    public MenuEntry {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(icon, "icon");
        Objects.requireNonNull(opens, "opens");
        Objects.requireNonNull(visible, "visible");
    }
}
