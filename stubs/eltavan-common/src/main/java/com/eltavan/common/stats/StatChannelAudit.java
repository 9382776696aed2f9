// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.stats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

/**
 * Checks that the stat channels a mod writes exist as loaded stat types; a missing one would make every
 * mirror write to it a silent no-op, so each is logged once per audit.
 */
public final class StatChannelAudit {

    private static final Logger LOG = Logger.getLogger(StatChannelAudit.class.getName());

    private StatChannelAudit() {}

    /** Logs and returns the expected stat ids that are not loaded (duplicates and blanks ignored). */
    @Nonnull
    public static List<String> audit(@Nonnull Collection<String> expectedStatIds) {
        List<String> missing = new ArrayList<>();
        for (String id : new LinkedHashSet<>(expectedStatIds)) {
            if (id == null || id.isBlank()) continue;
            if (StatChannels.indexOf(id) < 0) missing.add(id);
        }
        if (!missing.isEmpty()) {
            LOG.warning("Stat channel audit: " + missing.size() + " of " + expectedStatIds.size()
                    + " expected stat types are not loaded: " + String.join(", ", missing));
        }
        return missing;
    }
}
