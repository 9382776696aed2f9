// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared search row: a text field ({@code #SearchField}) with a search button
 * ({@code #SearchButton}) and a clear button ({@code #ClearButton}).
 */
public final class ZigSearchRow {

    private ZigSearchRow() {
    }

    /** The field's value selector inside a search row. */
    @Nonnull
    static String valueOf(@Nonnull String row) {
        return row + " #SearchField.Value";
    }

    /**
     * Adds the live text of the row's field to an event under {@code key} (an {@code @} key, read
     * from the field when the event fires), so a rebuild caused by another button keeps the text.
     */
    @Nonnull
    public static EventData carry(@Nonnull EventData data, @Nonnull String key, @Nonnull String row) {
        return data.append(key, valueOf(row));
    }

    /**
     * Seeds the field with {@code query} and binds the row: submitting the field or pressing search
     * sends {@code search} with the text under {@code key}; clear sends {@code clear}. The clear
     * button shows only while there is a query.
     */
    public static void wire(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events, @Nonnull String row,
                            @Nullable String query, @Nonnull String key, @Nonnull EventData search,
                            @Nonnull EventData clear) {
        boolean hasQuery = query != null && !query.isEmpty();
        cmd.set(valueOf(row), hasQuery ? query : "");
        cmd.set(row + " #ClearButton.Visible", hasQuery);
        events.addEventBinding(CustomUIEventBindingType.Activating, row + " #SearchButton",
                carry(search, key, row), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, row + " #SearchField",
                carry(search, key, row), false);
        events.addEventBinding(CustomUIEventBindingType.Activating, row + " #ClearButton", clear, false);
    }
}
