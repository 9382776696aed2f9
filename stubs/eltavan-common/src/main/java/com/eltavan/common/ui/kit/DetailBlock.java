// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** A titled list of lines on a detail page, with an optional caption under the title. */
public record DetailBlock(@Nonnull String id, @Nonnull Message label, @Nullable Message caption,
                          @Nonnull List<DetailLine> lines) {

    public DetailBlock {
        Objects.requireNonNull(id, "id");
        Objects.requireNonNull(label, "label");
        lines = lines == null ? List.of() : List.copyOf(lines);
    }
}
