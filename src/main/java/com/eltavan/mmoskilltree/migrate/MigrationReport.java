package com.eltavan.mmoskilltree.migrate;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Renders the findings of one scan as the Markdown report an operator reads.
 *
 * <p>The report is written for a person, not for code: it does not print enum names, but each
 * outcome's heading and a plain-language introduction. The closing section says that pack content is
 * converted by the web converter rather than in game.
 */
public final class MigrationReport {

    private MigrationReport() {}

    /**
     * Both formatters pin the zone to UTC and the locale to ROOT, so the same instant renders the
     * same text on any server, whatever its default zone or language.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter
            .ofPattern("yyyy-MM-dd HH:mm:ss 'UTC'", Locale.ROOT)
            .withZone(ZoneOffset.UTC);
    /**
     * Digits only, fixed width and zero-padded, so comparing file names as strings orders reports
     * by time; newestReport in MigrationRunner relies on this.
     */
    private static final DateTimeFormatter FILE_STAMP = DateTimeFormatter
            .ofPattern("yyyyMMdd_HHmmss", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    /** Where pack conversion lives, named in the report's closing section. */
    public static final String WEB_CONVERTER_URL =
            "https://converter.example/docs/migration-converter/";

    /** The timestamped file name a report is written under. */
    @Nonnull
    public static String fileNameFor(@Nonnull Instant at) {
        // Two runs within the same second get the same name, for example
        // report-20240101_120000.md.
        return "report-" + FILE_STAMP.format(at) + ".md";
    }

    /**
     * The whole report as Markdown.
     *
     * @param apply {@code true} for a run that wrote files, {@code false} for a look-only scan; the
     *     report says which one it is, because {@code CONVERTED} means two different things in those
     *     runs.
     */
    @Nonnull
    public static String render(@Nonnull List<MigrationFinding> findings,
                                @Nonnull Instant at,
                                boolean apply) {
        // Section order is fixed: title, generated line, run mode, summary table, one section per
        // status in enum order, then the pack section.
        StringBuilder sb = new StringBuilder();
        sb.append("# MMO Skill Tree migration report\n\n");
        sb.append("Generated ").append(STAMP.format(at)).append(".\n\n");
        // The mode line is what tells a reader whether the Converted rows were written or only
        // proposed.
        sb.append(apply
                ? "This run WROTE files. Every file it changed was copied into "
                    + "`mods/mmoskilltree/backup/` first, under a timestamped name, and every file it "
                    + "wrote was read back through the mod's own reader afterwards.\n\n"
                : "This was a look-only run: nothing on disk was changed. The rows under *Converted* "
                    + "are what `/mmomigrate --action=owner --confirm=yes` would write.\n\n");
        sb.append(summaryTable(findings)).append('\n');

        // Every status gets a section, even one with no findings, so a reader can see that a
        // category was checked and came up empty.
        for (MigrationStatus status : MigrationStatus.values()) {
            sb.append(section(status, findings, apply));
        }

        sb.append("## Converting a content pack\n\n");
        sb.append("Pack content is not converted in game: converting a pack rewrites whole files into "
                + "new stores, and an author should see that shape before committing to it. Upload the "
                + "pack's zip to the converter at ")
                .append(WEB_CONVERTER_URL)
                .append(" instead. It reads the same eight families and prints the same four outcomes "
                        + "as this report, and it hands back a converted zip.\n");
        return sb.toString();
    }

    /** The one-glance table: how many files fell into each outcome. */
    @Nonnull
    private static String summaryTable(@Nonnull List<MigrationFinding> findings) {
        Map<MigrationStatus, Integer> counts = countByStatus(findings);
        StringBuilder sb = new StringBuilder();
        sb.append("| Outcome | Files |\n");
        sb.append("|---|---:|\n");
        // Looping over the enum instead of the map gives every outcome a row, with a 0 count for
        // any status nothing hit.
        for (MigrationStatus status : MigrationStatus.values()) {
            sb.append("| ").append(status.heading()).append(" | ")
                    .append(counts.getOrDefault(status, 0)).append(" |\n");
        }
        return sb.toString();
    }

    /** How many findings carry each status. A status nothing hit is absent from the map. */
    @Nonnull
    public static Map<MigrationStatus, Integer> countByStatus(@Nonnull List<MigrationFinding> findings) {
        // LinkedHashMap keeps the order in which statuses were first seen, not enum order; callers
        // that need enum order loop over values() and look each status up here.
        Map<MigrationStatus, Integer> counts = new LinkedHashMap<>();
        for (MigrationFinding finding : findings) {
            counts.merge(finding.status(), 1, Integer::sum);
        }
        return counts;
    }

    /** One section per outcome, within each a subheading and either a table or a per-file block. */
    @Nonnull
    private static String section(@Nonnull MigrationStatus status,
                                  @Nonnull List<MigrationFinding> findings,
                                  boolean apply) {
        // Filtering keeps the scanner's order, and that order is sorted by path within each
        // surface.
        List<MigrationFinding> rows = findings.stream()
                .filter(finding -> finding.status() == status)
                .toList();

        StringBuilder sb = new StringBuilder();
        sb.append("## ").append(status.heading()).append("\n\n");
        // An empty section gets only its one-line empty message, with no intro, because the intro
        // speaks of rows that are not there.
        if (rows.isEmpty()) {
            sb.append(emptyLine(status)).append("\n\n");
            return sb.toString();
        }
        sb.append(intro(status, apply)).append("\n\n");

        // Subheadings follow the order in which each surface first appears among the rows.
        for (String surface : surfacesOf(rows)) {
            sb.append("### ").append(surface).append("\n\n");
            List<MigrationFinding> ofSurface = rows.stream()
                    .filter(finding -> finding.surface().equals(surface)).toList();
            // Only CONVERTED findings use the table. Every other status uses per-file blocks,
            // because their details can span several lines and include JSON.
            sb.append(status == MigrationStatus.CONVERTED
                    ? convertedTable(ofSurface) : detailRows(ofSurface));
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * The {@code CONVERTED} shape: a table of source file, output files and what changes.
     */
    @Nonnull
    private static String convertedTable(@Nonnull List<MigrationFinding> rows) {
        StringBuilder sb = new StringBuilder();
        sb.append("| From | To | What changes |\n");
        sb.append("|---|---|---|\n");
        for (MigrationFinding row : rows) {
            // With no outputs listed, the file is taken to be rewritten in place, so the To column
            // repeats the source name.
            String to = row.outputs().isEmpty()
                    ? row.file() : String.join(", ", row.outputs());
            // Only the detail goes through cell(). A pipe in a file name or output name would
            // still split the table cell.
            sb.append("| `").append(row.file()).append("` | `").append(to).append("` | ")
                    .append(cell(row.detail())).append(" |\n");
        }
        return sb.toString();
    }

    /**
     * The other shape: one block per file. The file first, then the reason, then the shape to write,
     * fenced as JSON.
     */
    @Nonnull
    private static String detailRows(@Nonnull List<MigrationFinding> rows) {
        StringBuilder sb = new StringBuilder();
        for (MigrationFinding row : rows) {
            sb.append("- **`").append(row.file()).append("`** (").append(row.family().token())
                    .append(")\n");
            // Two spaces of indent keep the detail inside the list item above it in Markdown.
            sb.append("  ").append(row.detail()).append('\n');
            String shape = row.targetShape();
            // A null or blank shape leaves out the whole "Write it like this" block.
            if (shape != null && !shape.isBlank()) {
                sb.append("\n  Write it like this:\n\n");
                sb.append("  ```json\n");
                // The -1 limit keeps trailing empty lines, and each line is indented two spaces so
                // the code fence stays part of the list item.
                for (String line : shape.split("\n", -1)) {
                    sb.append("  ").append(line).append('\n');
                }
                sb.append("  ```\n");
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * The text above a non-empty section. For CONVERTED it depends on whether the run wrote files.
     */
    @Nonnull
    private static String intro(@Nonnull MigrationStatus status, boolean apply) {
        // The switch covers every constant and has no default, so a new status fails to compile
        // until it is given an intro.
        return switch (status) {
            case CONVERTED -> apply
                    ? "These files were rewritten. A copy of each one, exactly as it was before, "
                        + "is in `mods/mmoskilltree/backup/`."
                    : "These have a conversion with one right answer, and nothing has been written "
                        + "yet. Run `/mmomigrate --action=owner --confirm=yes` to write them.";
            case NEEDS_HANDS ->
                    "These carry a choice only you can make, so nothing was written. Each row says "
                        + "what changed and quotes the shape to write.";
            case JAR_HANDLES_IT ->
                    "The mod deals with these itself the next time the server starts. Nothing to do, "
                        + "and this command deliberately leaves them alone: one file, one writer.";
            case DROPPED ->
                    "Left behind on purpose, with the reason on each row.";
        };
    }

    /**
     * The single line that stands in for a section with no findings.
     */
    @Nonnull
    private static String emptyLine(@Nonnull MigrationStatus status) {
        return switch (status) {
            case CONVERTED -> "Nothing to convert.";
            case NEEDS_HANDS -> "Nothing needs re-authoring by hand.";
            case JAR_HANDLES_IT -> "Nothing for the mod to deal with at boot.";
            case DROPPED -> "Nothing was left behind.";
        };
    }

    /** The surfaces that have findings, in the order the first of them appeared. */
    @Nonnull
    private static List<String> surfacesOf(@Nonnull List<MigrationFinding> rows) {
        Set<String> ordered = new LinkedHashSet<>();
        for (MigrationFinding row : rows) {
            ordered.add(row.surface());
        }
        return new ArrayList<>(ordered);
    }

    /** Markdown table cells may not contain a pipe or a newline. */
    @Nonnull
    private static String cell(@Nonnull String text) {
        // Pipes become "/" and newlines become spaces. For example, "a|b\nc" becomes "a/b c".
        return text.replace("|", "/").replace('\n', ' ').trim();
    }
}
