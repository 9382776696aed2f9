// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.instance.leaderboard;

import com.eltavan.common.instance.leaderboard.statboard.StatBoard;
import com.eltavan.common.ui.route.Destination;
import com.eltavan.common.ui.route.DestinationContext;
import com.eltavan.common.ui.route.DestinationType;
import com.eltavan.common.ui.route.Destinations;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import javax.annotation.Nonnull;

/** The records (leaderboard) destination. */
public final class RecordsDestinations {

    public static final class Records extends Destination {
        public static final BuilderCodec<Records> CODEC = BuilderCodec.builder(Records.class, Records::new).build();

        public Records() {
        }
    }

    public static final Records RECORDS = new Records();

    static {
        Destinations.register("ziggfreedcommon", DestinationType.of("Zig_Records", Records.class, Records.CODEC,
                (d, ctx) -> open(ctx)));
    }

    private RecordsDestinations() {}

    /** Opens the records page; false when nothing is on the board yet. */
    private static boolean open(@Nonnull DestinationContext ctx) {
        PlayerRef playerRef = ctx.playerRef();
        if (playerRef == null || StatBoard.isEmpty()) return false;
        ctx.player().getPageManager().openCustomPage(ctx.playerReference(), ctx.store(), new RecordsPage(playerRef));
        return true;
    }
}
