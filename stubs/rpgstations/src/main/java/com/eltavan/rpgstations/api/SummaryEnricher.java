// Stand-in for the RpgStations plug-in's API.
package com.eltavan.rpgstations.api;

import com.eltavan.common.ui.rows.SummaryRow;

import java.util.List;

/** Adds rows (and styling) to a station session's summary page. */
public interface SummaryEnricher {

    List<SummaryRow> rows(SummaryContext ctx);

    default void decorate(SummaryDecorateContext ctx) {
    }
}
