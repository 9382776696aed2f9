// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.almanac.page;

import com.eltavan.common.calendar.asset.CalendarEventAsset;
import com.eltavan.common.calendar.asset.CalendarEventConfig;
import com.eltavan.common.i18n.Msg;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.DestinationType;
import com.eltavan.common.ui.route.Destinations;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/**
 * The Almanac destination. Opening it lists the calendar events to the player: the live ones first, then the others.
 */
public final class AlmanacDestinations {

    /** The Almanac itself (no arguments). */
    public static final class Almanac extends Destination {
        public static final BuilderCodec<Almanac> CODEC = BuilderCodec.builder(Almanac.class, Almanac::new).build();
    }

    public static final Destination ALMANAC = new Almanac();

    static {
        Destinations.register("EltavanCommon",
                DestinationType.of("almanac", Almanac.class, Almanac.CODEC, (d, ctx) -> open(ctx)));
    }

    private AlmanacDestinations() {}

    private static boolean open(@Nonnull DestinationContext ctx) {
        PlayerRef player = ctx.playerRef();
        if (player == null) return false;
        CalendarEventConfig config = CalendarEventConfig.getInstance();
        player.sendMessage(Msg.key("ziggfreedcommon.almanac.title"));
        for (CalendarEventAsset e : config.liveToday()) player.sendMessage(line(e, true));
        for (CalendarEventAsset e : config.all().values()) {
            if (!config.liveToday().contains(e)) player.sendMessage(line(e, false));
        }
        return true;
    }

    @Nonnull
    private static com.hypixel.hytale.server.core.Message line(@Nonnull CalendarEventAsset e, boolean live) {
        CalendarEventAsset.Presentation p = e.presentation();
        com.hypixel.hytale.server.core.Message title = p != null && p.titleKey() != null
                ? Msg.key(p.titleKey()) : Msg.raw(e.getId());
        return Msg.join(Msg.raw(live ? "* " : "  "), title);
    }
}
