// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.playerstats.asset;

import com.eltavan.common.instance.leaderboard.statboard.StatSectionConfig;
import com.eltavan.common.instance.leaderboard.statboard.StatSplit;
import com.eltavan.common.validation.Finding;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/** Checks the records sections: a split must rank at least one column, without blank or repeated stats. */
public final class StatValidator {

    public static final String DOMAIN = "stats";

    private StatValidator() {}

    @Nonnull
    public static List<Finding> audit() {
        List<Finding> out = new ArrayList<>();
        for (Map.Entry<String, StatSplit> e : StatSectionConfig.getInstance().splits().entrySet()) {
            String section = e.getKey();
            for (boolean allTime : new boolean[] {true, false}) {
                List<StatSplit.Column> columns = e.getValue().columns(allTime);
                if (columns.isEmpty()) {
                    out.add(Finding.error(DOMAIN, "NO_COLUMNS", "records section '" + section + "' ranks no column",
                            section));
                }
                Set<String> seen = new HashSet<>();
                for (StatSplit.Column c : columns) {
                    if (c.stat().isBlank()) {
                        out.add(Finding.error(DOMAIN, "BLANK_STAT", "records section '" + section
                                + "' has a column without a stat", section));
                    } else if (!seen.add(c.stat())) {
                        out.add(Finding.warning(DOMAIN, "REPEATED_STAT", "records section '" + section
                                + "' ranks stat '" + c.stat() + "' twice", section));
                    }
                }
            }
        }
        return out;
    }
}
