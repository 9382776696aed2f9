// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.loot.reward.RewardChip;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One line of a detail block.
 *
 * @param picture the line's icon
 * @param text    the line's text
 * @param value   trailing value such as a count, or null
 * @param pill    trailing state pill, or null
 * @param tick    trailing check box
 * @param tooltip hover text, or null
 * @param dimmed  drawn muted
 */
public record DetailLine(@Nonnull Picture picture, @Nonnull Message text, @Nullable Message value,
                         @Nullable Pill pill, @Nonnull Tick tick, @Nullable Message tooltip, boolean dimmed) {

    public DetailLine {
        Objects.requireNonNull(text, "text");
        picture = picture == null ? Picture.NONE : picture;
        tick = tick == null ? Tick.NONE : tick;
    }

    /** A reward line from a reward chip: its item as a tooltip picture and its label. */
    @Nonnull
    public static DetailLine reward(@Nonnull RewardChip chip, @Nullable Pill pill) {
        return new DetailLine(Picture.tooltipItem(chip.iconItemId()), chip.label(), null, pill, Tick.NONE, null, false);
    }

    /** A copy with hover text. */
    @Nonnull
    public DetailLine withTooltip(@Nullable Message tooltip) {
        return new DetailLine(picture, text, value, pill, tick, tooltip, dimmed);
    }
}
