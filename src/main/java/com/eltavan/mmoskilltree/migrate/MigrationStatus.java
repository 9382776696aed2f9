package com.eltavan.mmoskilltree.migrate;

import javax.annotation.Nonnull;

/**
 * What a migration scan says should happen to one existing file.
 */
public enum MigrationStatus {
    /**
     * A conversion with one right answer; {@code /mmomigrate --action=owner --confirm=yes} writes it.
     */
    CONVERTED("Converted"),

    /**
     * The conversion needs a choice only the operator can make. Left untouched on disk; the report
     * says what to write instead.
     */
    NEEDS_HANDS("Needs your attention"),

    /**
     * Nothing to convert: the mod deals with this content itself the next time the server starts.
     */
    JAR_HANDLES_IT("Handled by the mod at boot"),

    /**
     * Left behind on purpose, with the reason given in the report.
     */
    DROPPED("Dropped");

    /**
     * The heading is the text readers see in report sections, the summary table and log lines.
     * Renaming a constant leaves it unchanged.
     */
    private final String heading;

    MigrationStatus(@Nonnull String heading) {
        this.heading = heading;
    }

    /** The section heading used in the Markdown report. */
    @Nonnull
    public String heading() {
        return heading;
    }
}
