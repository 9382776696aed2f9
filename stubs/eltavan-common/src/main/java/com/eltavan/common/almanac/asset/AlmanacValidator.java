// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.almanac.asset;

import com.eltavan.common.almanac.page.AlmanacMenuTab;
import com.eltavan.common.calendar.asset.CalendarEventConfig;
import com.eltavan.common.validation.Finding;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/** Audits the Almanac owner layer: a menu-tab file that does not read, a live-only tab with no events to be live. */
public final class AlmanacValidator {

    private static final String DOMAIN = "almanac";

    private AlmanacValidator() {}

    @Nonnull
    public static List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        if (Files.exists(AlmanacOwnerLayers.menuTabFile()) && AlmanacOwnerLayers.readMenuTab() == null) {
            out.add(Finding.error(DOMAIN, "MENU_TAB_UNREADABLE", AlmanacOwnerLayers.menuTabFile()
                    + " does not read as {\"Show\": bool, \"OnlyWhileLive\": bool}; the default knobs are used", null));
        }
        AlmanacMenuTab.Knobs knobs = AlmanacMenuTab.knobs();
        if (knobs.show() && knobs.onlyWhileLive() && CalendarEventConfig.getInstance().all().isEmpty()) {
            out.add(Finding.warning(DOMAIN, "TAB_NEVER_LIVE", "The Almanac tab shows only while an event is live,"
                    + " but no calendar event is loaded, so it never shows", null));
        }
        return out;
    }
}
