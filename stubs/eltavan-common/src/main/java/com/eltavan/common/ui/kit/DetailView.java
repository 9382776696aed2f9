// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;

import java.util.List;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The detail page beside a ledger: header (picture, title, meta lines, badges, toggle), a progress
 * bar with its label, a lead paragraph, blocks of lines, footer actions and a hint.
 */
public record DetailView(@Nonnull Picture picture, @Nonnull Message title, @Nullable Message meta,
                         @Nullable Message subMeta, @Nonnull List<Pill> badges, @Nullable DetailToggle toggle,
                         @Nullable Progress progress, @Nullable Message progressLabel, @Nullable Message lead,
                         @Nonnull List<DetailBlock> blocks, @Nonnull List<DetailAction> actions,
                         @Nullable Message hint) {

    public DetailView {
        Objects.requireNonNull(title, "title");
        picture = picture == null ? Picture.NONE : picture;
        badges = badges == null ? List.of() : List.copyOf(badges);
        blocks = blocks == null ? List.of() : List.copyOf(blocks);
        actions = actions == null ? List.of() : List.copyOf(actions);
    }

    /** The action in a slot, or {@code null}. */
    @Nullable
    public DetailAction action(@Nonnull ActionSlot slot) {
        for (DetailAction a : actions) {
            if (a.slot() == slot) return a;
        }
        return null;
    }
}
