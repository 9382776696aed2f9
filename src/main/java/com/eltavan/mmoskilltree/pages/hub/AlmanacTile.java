package com.eltavan.mmoskilltree.pages.hub;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.almanac.page.AlmanacPages;
import com.eltavan.mmoskilltree.i18n.Msg;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The MMO hub's almanac tile: its icon, and a subtitle that teases the almanac's headline
 * (see {@link AlmanacPages#headline}) when one exists.
 */
final class AlmanacTile {
    /**
     * The icon item id shown on the almanac tile; the hub's own almanac entry passes the same id
     * literally, so the two must be kept in step.
     */
    static final String ICON = "Deco_Scroll";

    private AlmanacTile() {}

    /** The headline teasing the almanac, or the tile's own hint when there is none. */
    static @Nonnull Message hint() {
        return hint(AlmanacPages.headline());
    }

    /** {@link #hint()}'s twin taking the headline already read, so a caller that reads it for
     *  its own use reads it once. */
    static @Nonnull Message hint(@Nullable Message headline) {
        // A null headline falls back to the fixed hint key, so the tile always has a subtitle.
        return headline != null ? headline : Msg.tr("ui.hub.cta.almanac_hint");
    }
}
