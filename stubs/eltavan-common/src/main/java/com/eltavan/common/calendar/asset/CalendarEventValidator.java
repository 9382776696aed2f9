// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.calendar.asset;

import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

/** Audits the calendar events: a schedule that does not read, an event with no title. */
public final class CalendarEventValidator {

    private static final String DOMAIN = "calendar";

    private CalendarEventValidator() {}

    @Nonnull
    public static List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        for (Map.Entry<String, CalendarEventAsset> e : CalendarEventConfig.getInstance().all().entrySet()) {
            String id = e.getKey();
            CalendarEventAsset event = e.getValue();
            if (!event.scheduleValid()) {
                out.add(Finding.error(DOMAIN, "BAD_SCHEDULE", "Calendar event '" + id + "' has a Schedule that does not"
                        + " read (Start and End as yyyy-mm-dd, or mm-dd for a yearly event, Start not after End)", id));
            }
            CalendarEventAsset.Presentation p = event.presentation();
            if (p == null || p.titleKey() == null) {
                out.add(Finding.warning(DOMAIN, "NO_TITLE", "Calendar event '" + id + "' has no Presentation.TitleKey,"
                        + " so it shows under its id", id));
            }
        }
        for (Map.Entry<String, String> refused : CalendarEventConfig.getInstance().modGateRefused().entrySet()) {
            out.add(Finding.info(DOMAIN, "MOD_GATED", "Calendar event '" + refused.getKey() + "' is off: "
                    + refused.getValue(), refused.getKey()));
        }
        return out;
    }
}
