// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.icon;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Paints item icons. A "plain" icon is an icon element itself; a row icon is the {@code #Icon}
 * item grid inside a row. Each falls back to {@code fallbackItemId} when the item is missing.
 */
public final class IconRenderer {

    /** The item grid inside a row that row icons paint into. */
    public static final String ROW_ICON = " #Icon";

    private IconRenderer() {
    }

    /** Paints {@code selector} itself as an item icon; hides it when there is no item. */
    public static void applyPlainIcon(@Nonnull UICommandBuilder cmd, @Nonnull String selector,
                                      @Nullable String itemId, @Nullable String fallbackItemId) {
        String item = pick(itemId, fallbackItemId);
        cmd.set(selector + ".Visible", item != null);
        if (item != null) cmd.set(selector + ".ItemId", item);
    }

    /** Paints the row's icon grid with one item; returns whether an icon was painted. */
    public static boolean applyIcon(@Nonnull UICommandBuilder cmd, @Nonnull String row,
                                    @Nullable String itemId, @Nullable String fallbackItemId) {
        String item = pick(itemId, fallbackItemId);
        return applyItemSlot(cmd, row, item == null ? null : new ItemGridSlot(new ItemStack(item, 1)));
    }

    /** Paints the row's icon grid with a prepared slot; a {@code null} slot empties it. Returns
     *  whether an icon was painted. */
    public static boolean applyItemSlot(@Nonnull UICommandBuilder cmd, @Nonnull String row,
                                        @Nullable ItemGridSlot slot) {
        cmd.set(row + ROW_ICON + ".Slots", slot == null ? List.<ItemGridSlot>of() : List.of(slot));
        return slot != null;
    }

    @Nullable
    private static String pick(@Nullable String itemId, @Nullable String fallbackItemId) {
        if (itemId != null && !itemId.isBlank()) return itemId;
        return fallbackItemId != null && !fallbackItemId.isBlank() ? fallbackItemId : null;
    }
}
