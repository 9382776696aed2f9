// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.menu;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.Destinations;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The rail as it was painted on a page: the entries shown, by id, and the landing. A page offers
 * each click to {@link #handle} first.
 */
public final class MenuRail {

    /** A rail with nothing on it; it handles no click. */
    public static final MenuRail EMPTY = new MenuRail(Map.of(), null);

    private final Map<String, MenuEntry> entries;
    @Nullable
    private final Destination landing;

    MenuRail(@Nonnull Map<String, MenuEntry> entries, @Nullable Destination landing) {
        this.entries = new LinkedHashMap<>(entries);
        this.landing = landing;
    }

    /**
     * Handles a rail click: {@code menuId} is the clicked entry's id (the {@code Menu} key of the
     * event), or null for a click that is not the rail's. Opens the entry's destination for the
     * player; when nothing opens (hidden entry, refusal), {@code answer} is run so the client still
     * gets a reply. Returns false when the click is not the rail's.
     */
    public boolean handle(@Nullable String menuId, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                          @Nullable Player player, @Nonnull Runnable answer) {
        if (menuId == null) return false;
        MenuEntry entry = entries.get(menuId);
        Destination target = entry != null ? entry.opens() : ZigMenu.LANDING_ID.equals(menuId) ? landing : null;
        if (target == null) return false;
        if (player == null) {
            answer.run();
            return true;
        }
        DestinationContext ctx = DestinationContext.of(store, ref, player);
        // Visibility is checked again: it may have changed since the rail was painted.
        boolean opened = (entry == null || entry.visible().test(ctx)) && Destinations.open(target, ctx);
        if (!opened) answer.run();
        return true;
    }
}
