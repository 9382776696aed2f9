// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.settings.page;

import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.DestinationType;
import com.eltavan.common.ui.route.Destinations;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/** The Settings screen as a destination ({@code Zig_Settings}) that menus, NPCs and commands can open. */
public final class SettingsDestinations {

    /** The destination of the shared Settings screen. */
    public static final class Settings extends Destination {
        public static final BuilderCodec<Settings> CODEC = BuilderCodec.builder(Settings.class, Settings::new).build();

        public Settings() {
        }
    }

    public static final Settings SETTINGS = new Settings();

    static {
        Destinations.register("ziggfreedcommon", DestinationType.of("Zig_Settings", Settings.class, Settings.CODEC,
                (d, ctx) -> open(ctx)));
    }

    private SettingsDestinations() {}

    /** Opens the Settings screen for the context's player; false when the entity is not a player. */
    private static boolean open(@Nonnull DestinationContext ctx) {
        PlayerRef playerRef = ctx.playerRef();
        if (playerRef == null) return false;
        ctx.player().getPageManager().openCustomPage(ctx.playerReference(), ctx.store(), new SettingsPage(playerRef));
        return true;
    }
}
