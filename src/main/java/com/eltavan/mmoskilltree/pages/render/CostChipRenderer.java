package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.Anchor;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.util.MessageUtil;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Spawns and drives shared {@code Pages/CostChip.ui} instances, each expressing
 * a single price cell (one currency or one item). The template holds a
 * {@code #ChipIcon} item grid and a {@code #ChipText} label; a caller appends
 * one per cell.
 *
 * <p><b>Usage.</b>
 *
 * <pre>{@code
 * String chip = CostChipRenderer.appendChip(cmd, "#PriceChips", i);
 * CostChipRenderer.setAnchor(cmd, chip, width, height);
 * CostChipRenderer.applyIcon(cmd, chip, itemId, tooltipName);
 * CostChipRenderer.setText(cmd, chip, amountMsg, "#e0d2ba");
 * }</pre>
 */
public final class CostChipRenderer {

    public static final String TEMPLATE = "Pages/CostChip.ui";

    private CostChipRenderer() {}

    /**
     * Append a {@code CostChip} to {@code containerSel} and return the
     * selector {@code containerSel[index]} for follow-up commands.
     *
     * @param index 0-based position of this chip in the container
     */
    @Nonnull
    public static String appendChip(@Nonnull UICommandBuilder cmd,
                                    @Nonnull String containerSel,
                                    int index) {
        // The selector assumes index matches where the append lands; if the container already held
        // other children or chips are appended out of order, later commands address the wrong
        // chip.
        cmd.append(containerSel, TEMPLATE);
        // For example container "#PriceChips" and index 2 give "#PriceChips[2]".
        return containerSel + "[" + index + "]";
    }

    /**
     * Set the chip's Anchor width and height as one object.
     */
    public static void setAnchor(@Nonnull UICommandBuilder cmd,
                                 @Nonnull String chipSel,
                                 int chipWidth,
                                 int iconSize) {
        Anchor a = new Anchor();
        // The height takes iconSize, so the chip row is exactly as tall as its icon.
        a.setWidth(Value.of(chipWidth));
        a.setHeight(Value.of(iconSize));
        // Width and height are sent together as one Anchor object rather than as two separate
        // property sets.
        cmd.setObject(chipSel + ".Anchor", a);
    }

    /** Set the chip's label spans + text color (e.g. {@code #e0d2ba}). */
    public static void setText(@Nonnull UICommandBuilder cmd,
                               @Nonnull String chipSel,
                               @Nonnull Message text,
                               @Nonnull String colorHex) {
        cmd.set(chipSel + " #ChipText.TextSpans", text);
        cmd.set(chipSel + " #ChipText.Style.TextColor", colorHex);
    }

    /**
     * Fill the chip's item icon, or hide it when {@code itemId} is null/empty.
     * A non-null {@code tooltipName} becomes the slot's hover name.
     */
    public static void applyIcon(@Nonnull UICommandBuilder cmd,
                                 @Nonnull String chipSel,
                                 @Nullable String itemId,
                                 @Nullable Message tooltipName) {
        // An empty id is treated like null and hides the icon instead of building an item stack
        // with no item.
        if (itemId == null || itemId.isEmpty()) {
            cmd.set(chipSel + " #ChipIcon.Visible", false);
            return;
        }
        // A price chip always shows a single item, whatever count the cost carries; the count
        // belongs in the label.
        ItemGridSlot slot = new ItemGridSlot(new ItemStack(itemId, 1));
        if (tooltipName != null) {
            // The slot name takes plain text, so the message is flattened and loses its
            // formatting.
            slot.setName(flatten(tooltipName));
        }
        cmd.set(chipSel + " #ChipIcon.Slots", List.of(slot));
    }

    /** Flatten a {@link Message} to plain text for the ItemGridSlot tooltip name. */
    @Nonnull
    private static String flatten(@Nonnull Message msg) {
        String plain = MessageUtil.formatMessageToPlainString(msg.getFormattedMessage());
        // A null plain string becomes empty so the tooltip name is never null.
        return plain != null ? plain : "";
    }
}
