// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.menu;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.ui.ItemGridSlot;
import com.hypixel.hytale.server.core.ui.builder.EventData;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.theme.Palette;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared left menu rail. One consumer mod supplies the rail's content ({@link MenuDeps});
 * every page with a {@code #MenuRail} paints it through {@link #paint} and offers clicks to the
 * returned {@link MenuRail}. Each click sends the entry id under the {@code Menu} key.
 */
public final class ZigMenu {

    private static final Logger LOG = Logger.getLogger(ZigMenu.class.getName());

    /** The rail container every menu page carries. */
    public static final String RAIL = "#MenuRail";
    /** The list inside the rail that entries are appended to. */
    public static final String ENTRIES = RAIL + " #MenuEntries";
    /** Event key of a rail click. */
    public static final String MENU_KEY = "Menu";
    /** Id the rail heading sends; it opens the landing destination. */
    public static final String LANDING_ID = "zig.landing";

    static final String ENTRY_TEMPLATE = "Common/Menu/MenuEntry.ui";
    static final String SELECTED_BACKGROUND = "#1f3347";
    static final String IDLE_BACKGROUND = "#00000000";
    static final String TEXT = "#c6d9ee";
    static final String SELECTED_TEXT = "#ffffff";

    @Nullable
    private static volatile Supplier<MenuDeps> consumer;

    private ZigMenu() {
    }

    /** Installs the rail's consumer; asked again on every paint, so its content stays live. */
    public static void consumer(@Nullable Supplier<MenuDeps> deps) {
        consumer = deps;
    }

    /** The consumer's current deps, or {@code null} when there is no consumer or it fails. */
    @Nullable
    public static MenuDeps deps() {
        Supplier<MenuDeps> c = consumer;
        if (c == null) return null;
        try {
            return c.get();
        } catch (RuntimeException e) {
            LOG.log(Level.WARNING, "The menu consumer failed to supply its rail", e);
            return null;
        }
    }

    /**
     * Paints the rail: branding, the heading (which opens the landing), and each entry the viewer
     * may see, the {@code selectedId} one highlighted. Without a consumer or a player the rail is
     * hidden and {@link MenuRail#EMPTY} is returned.
     */
    @Nonnull
    public static MenuRail paint(@Nonnull UICommandBuilder cmd, @Nonnull UIEventBuilder events,
                                 @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                 @Nullable Player player, @Nullable String selectedId, boolean titleRow) {
        MenuDeps deps = deps();
        if (deps == null || player == null) {
            cmd.set(RAIL + ".Visible", false);
            return MenuRail.EMPTY;
        }
        cmd.set(RAIL + ".Visible", true);
        if (deps.branding() != null) deps.branding().paint(cmd, titleRow);

        Palette palette = deps.palette();
        String selectedBg = SELECTED_BACKGROUND;
        String text = TEXT;
        if (palette != null) {
            if (palette.background != null) cmd.set(RAIL + ".Background", palette.background);
            if (palette.accent != null) cmd.set(RAIL + " #MenuAccent.Background", palette.accent);
            if (palette.primary != null) selectedBg = palette.primary;
            if (palette.textPrimary != null) text = palette.textPrimary;
        }

        MenuSection section = deps.section();
        cmd.set(RAIL + " #MenuHeading.TextSpans", section.title());
        if (deps.landing() != null) {
            events.addEventBinding(CustomUIEventBindingType.Activating, RAIL + " #MenuHeading",
                    EventData.of(MENU_KEY, LANDING_ID), false);
        }

        DestinationContext ctx = DestinationContext.of(store, ref, player);
        Map<String, MenuEntry> shown = new LinkedHashMap<>();
        cmd.clear(ENTRIES);
        int i = 0;
        for (MenuEntry entry : section.entries()) {
            if (!visible(entry, ctx)) continue;
            cmd.append(ENTRIES, ENTRY_TEMPLATE);
            String sel = ENTRIES + "[" + i++ + "]";
            boolean selected = entry.id().equals(selectedId);
            cmd.set(sel + " #EntryLabel.TextSpans", entry.label());
            cmd.set(sel + " #EntryLabel.Style.TextColor", selected ? SELECTED_TEXT : text);
            cmd.set(sel + ".Background", selected ? selectedBg : IDLE_BACKGROUND);
            cmd.set(sel + " #EntryMarker.Visible", selected);
            paintIcon(cmd, sel, entry.icon());
            events.addEventBinding(CustomUIEventBindingType.Activating, sel,
                    EventData.of(MENU_KEY, entry.id()), false);
            shown.put(entry.id(), entry);
        }
        return new MenuRail(shown, deps.landing());
    }

    private static boolean visible(@Nonnull MenuEntry entry, @Nonnull DestinationContext ctx) {
        try {
            return entry.visible().test(ctx);
        } catch (RuntimeException e) {
            // One failing gate hides its entry instead of breaking the whole rail.
            LOG.log(Level.FINE, "Menu entry '" + entry.id() + "' visibility check failed", e);
            return false;
        }
    }

    private static void paintIcon(@Nonnull UICommandBuilder cmd, @Nonnull String sel, @Nonnull IconSpec icon) {
        String item = icon.itemId();
        String texture = icon.texturePath();
        boolean hasItem = item != null && !item.isEmpty();
        cmd.set(sel + " #EntryIcon.Visible", hasItem);
        cmd.set(sel + " #EntryTexture.Visible", !hasItem && texture != null && !texture.isEmpty());
        if (hasItem) {
            cmd.set(sel + " #EntryIcon.Slots", List.of(new ItemGridSlot(new ItemStack(item, 1))));
        } else if (texture != null && !texture.isEmpty()) {
            cmd.set(sel + " #EntryTexture.AssetPath", texture);
        }
    }
}
