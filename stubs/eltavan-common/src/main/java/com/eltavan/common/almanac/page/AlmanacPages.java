// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.almanac.page;

import com.eltavan.common.calendar.asset.CalendarEventAsset;
import com.eltavan.common.calendar.asset.CalendarEventConfig;
import com.eltavan.common.i18n.Msg;
import com.hypixel.hytale.server.core.Message;

import java.util.List;

import javax.annotation.Nullable;

/** What the menu shows of the Almanac: whether its tab is visible, and the headline teasing the live event. */
public final class AlmanacPages {

    private AlmanacPages() {}

    /** Shown per the knobs; a live-only tab needs a calendar event live today. */
    public static boolean menuTabVisible() {
        AlmanacMenuTab.Knobs knobs = AlmanacMenuTab.knobs();
        if (!knobs.show()) return false;
        return !knobs.onlyWhileLive() || !CalendarEventConfig.getInstance().liveToday().isEmpty();
    }

    /** The first live event's headline (else its title), or null when nothing is live. */
    @Nullable
    public static Message headline() {
        List<CalendarEventAsset> live = CalendarEventConfig.getInstance().liveToday();
        for (CalendarEventAsset e : live) {
            CalendarEventAsset.Presentation p = e.presentation();
            if (p == null) continue;
            if (p.headlineKey() != null) return Msg.key(p.headlineKey());
            if (p.titleKey() != null) return Msg.key(p.titleKey());
        }
        return live.isEmpty() ? null : Msg.raw(live.get(0).getId());
    }
}
