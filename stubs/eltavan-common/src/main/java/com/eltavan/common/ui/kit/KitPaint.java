// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.kit;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The small painting steps the kit's painters share. */
final class KitPaint {

    /** Text colour of normal text. */
    static final String TEXT = "#e6edf5";
    /** Text colour of muted text. */
    static final String MUTED = "#6a7a8e";

    private KitPaint() {
    }

    /** A picture element: an item grid child {@code #Item} and a texture child {@code #Texture}. */
    static void picture(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nonnull Picture picture) {
        cmd.set(sel + ".Visible", !picture.isEmpty());
        if (picture.isEmpty()) return;
        boolean item = picture.itemId() != null;
        cmd.set(sel + " #Item.Visible", item);
        cmd.set(sel + " #Texture.Visible", !item);
        if (item) {
            ItemGridSlot slot = new ItemGridSlot(new ItemStack(picture.itemId(), 1));
            cmd.set(sel + " #Item.Slots", List.of(slot));
            // Only a tooltip picture shows the item's hover card.
            cmd.set(sel + " #Item.ShowTooltip", picture.tooltip());
        } else {
            cmd.set(sel + " #Texture.AssetPath", picture.texturePath());
        }
    }

    /** Sets a text element, hiding it for {@code null}. */
    static void text(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nullable Message text) {
        cmd.set(sel + ".Visible", text != null);
        if (text != null) cmd.set(sel + ".TextSpans", text);
    }

    /** A pill element with a {@code #PillText} child, hidden for {@code null}. */
    static void pill(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nullable Pill pill) {
        cmd.set(sel + ".Visible", pill != null);
        if (pill == null) return;
        cmd.set(sel + " #PillText.TextSpans", pill.text());
        cmd.set(sel + " #PillText.Style.TextColor", pill.tone().color());
        cmd.set(sel + ".Background", pill.tone().color() + "26");
    }

    /** A progress bar, hidden for {@code null}. */
    static void progress(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nullable Progress progress) {
        cmd.set(sel + ".Visible", progress != null);
        if (progress != null) cmd.set(sel + ".Value", progress.fraction());
    }

    /** Binds a click when there is data to send. */
    static void bind(@Nonnull UIEventBuilder events, @Nonnull String sel, @Nullable EventData data) {
        if (data != null) events.addEventBinding(CustomUIEventBindingType.Activating, sel, data, false);
    }
}
