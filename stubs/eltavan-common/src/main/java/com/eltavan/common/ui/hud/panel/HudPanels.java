// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.hud.panel;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.ui.hud.HudPosition;
import com.eltavan.common.ui.hud.KeyedCustomHud;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared bar panel: mods report that a bar moved (e.g. a skill gained XP) and the panel shows
 * one row per recently moved bar with the amount gained. Rows reported {@link #movedInWorld in the
 * world} fade after {@link #LINGER_MS}; rows with a held display stay. The panel is installed on
 * the player's HUD the first time one of their bars moves.
 */
public final class HudPanels {

    /** The panel's HUD key. */
    public static final String KEY = "zig.hud_panels";
    /** Most rows on screen at once. */
    public static final int MAX_ROWS = 5;
    /** How long an unheld row stays after its last move. */
    public static final long LINGER_MS = 6000L;

    private static volatile HudPosition position =
            new HudPosition(HudPosition.AnchorEdge.TOP, HudPosition.HorizontalEdge.RIGHT, 20, 140);
    private static volatile boolean enabled = true;

    private HudPanels() {
    }

    /** A bar moved while the player works in a station: the row is held on screen. */
    public static void moved(@Nonnull PlayerRef playerRef, @Nonnull String row, long gained,
                             @Nonnull HudBarReading reading, @Nonnull HudRowDisplay display) {
        push(playerRef, row, gained, reading, display.held());
    }

    /** A bar moved out in the world: the row fades after {@link #LINGER_MS} unless its display is held. */
    public static void movedInWorld(@Nonnull PlayerRef playerRef, @Nonnull String row, long gained,
                                    @Nonnull HudBarReading reading, @Nonnull HudRowDisplay display) {
        push(playerRef, row, gained, reading, display);
    }

    /** Where the panel sits. */
    @Nonnull
    public static HudPosition position() {
        return position;
    }

    /** Moves the panel for every online player. */
    public static void setPosition(@Nonnull HudPosition next) {
        position = next;
        KeyedCustomHud.refreshPositionForAllOnline(KEY, next);
    }

    /** Whether the panel shows at all. */
    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    private static void push(@Nonnull PlayerRef playerRef, @Nonnull String row, long gained,
                             @Nonnull HudBarReading reading, @Nonnull HudRowDisplay display) {
        if (!enabled) return;
        PanelHud hud = panelFor(playerRef);
        if (hud != null) hud.move(row, gained, reading, display);
    }

    /** The player's panel, installed on their HUD when they have none yet; null when offline. */
    @Nullable
    private static PanelHud panelFor(@Nonnull PlayerRef playerRef) {
        UUID id = playerRef.getUuid();
        PanelHud hud = id == null ? null : KeyedCustomHud.get(id, KEY, PanelHud.class);
        if (hud != null && hud.getPlayerRef() == playerRef) return hud;
        Ref<EntityStore> ref = playerRef.getReference();
        if (ref == null) return null;
        Store<EntityStore> store = ref.getStore();
        Player player = store.getComponent(ref, Player.getComponentType());
        if (player == null) return null;
        hud = new PanelHud(playerRef);
        player.getHudManager().addCustomHud(playerRef, hud);
        return hud;
    }
}
