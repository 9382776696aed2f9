// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A button at the foot of a detail page.
 *
 * @param slot     which fixed button it fills
 * @param label    the button text
 * @param look     its colours
 * @param id       action id the page acts on
 * @param tooltip  hover text, or null
 * @param enabled  whether it can be pressed
 * @param reason   why it is disabled, shown under it, or null
 */
public record DetailAction(@Nonnull ActionSlot slot, @Nonnull Message label, @Nonnull ActionLook look,
                           @Nonnull String id, @Nullable Message tooltip, boolean enabled,
                           @Nullable Message reason) {

    public DetailAction {
        Objects.requireNonNull(slot, "slot");
        Objects.requireNonNull(label, "label");
        Objects.requireNonNull(look, "look");
        Objects.requireNonNull(id, "id");
    }
}
