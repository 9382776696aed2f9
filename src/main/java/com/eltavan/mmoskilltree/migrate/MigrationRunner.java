package com.eltavan.mmoskilltree.migrate;

import com.eltavan.mmoskilltree.config.LegacyOwnerFile;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs the migration: the scan, the owner-folder apply, and the bookkeeping around them.
 *
 * <p>Report files are timestamped and never overwritten.
 */
public final class MigrationRunner {

    /** The folder under the owner directory that reports are written to. */
    public static final String REPORT_DIR = "migration";

    private MigrationRunner() {}

    /** What the operator asked to scan. */
    public enum Scope {
        /** The boot owner folder plus every loaded pack. The default. */
        ALL,
        /** Only {@code mods/mmoskilltree/}. */
        OWNER,
        /** Only loaded content packs. */
        PACKS;

        /** Parses leniently: {@code pack} and {@code packs} mean {@link #PACKS}; anything unknown is {@link #ALL}. */
        @Nonnull
        public static Scope parse(@Nullable String word) {
            // A missing word means the default scope, ALL.
            if (word == null) return ALL;
            // Matching ignores case and surrounding spaces, so " Packs " parses as PACKS. A
            // misspelling quietly widens the scan to ALL.
            return switch (word.trim().toLowerCase(java.util.Locale.ROOT)) {
                case "owner", "owners", "config", "configs" -> OWNER;
                case "pack", "packs" -> PACKS;
                default -> ALL;
            };
        }
    }

    /**
     * One scan or apply, and where its report went.
     *
     * @param findings everything the run classified
     * @param report   the file that was written, or {@code null} if writing it failed
     * @param applied  {@code true} if this run wrote converted files to disk
     */
    public record Run(
            @Nonnull List<MigrationFinding> findings,
            @Nullable Path report,
            boolean applied
    ) {
        public Run {
            // The defensive copy makes the findings list unmodifiable. It also throws on a null
            // list or a null element.
            findings = List.copyOf(findings);
        }

        /** How many findings carry {@code status}. */
        public int count(@Nonnull MigrationStatus status) {
            int n = 0;
            for (MigrationFinding finding : findings) {
                if (finding.status() == status) n++;
            }
            return n;
        }

        /** The findings that need an operator's hands, in report order. */
        @Nonnull
        public List<MigrationFinding> needsHands() {
            return findings.stream()
                    .filter(finding -> finding.status() == MigrationStatus.NEEDS_HANDS)
                    .toList();
        }
    }

    /**
     * Scans and writes a report, without touching anything else.
     *
     * @param at the run's timestamp, used for the report's name and its generated line
     */
    @Nonnull
    public static Run scan(@Nonnull Scope scope, @Nonnull PackRoots packs, @Nonnull Instant at) {
        List<MigrationFinding> findings = MigrationScanner.scan(surfaces(scope, packs));
        return finish(findings, at, false);
    }

    /**
     * Converts the plugin's own owner folder: what {@code /mmomigrate --action=owner
     * --confirm=yes} runs.
     *
     * <p>A read-only scan of all surfaces runs alongside, so the one report also carries every
     * non-converted finding the apply did not already report.
     */
    @Nonnull
    public static Run applyOwner(boolean verify,
                                 @Nonnull PackRoots packs,
                                 @Nonnull Instant at) {
        // Apply findings go in first, so when the scan reports on the same file later, the apply's
        // entry is the one kept.
        List<MigrationFinding> findings = new ArrayList<>(OwnerApply.apply(
                LegacyOwnerFile.OWNER_DIR, verify, at));

        // Add the scan's non-converted findings for files the apply has not already reported on.
        Set<String> alreadySaid = new HashSet<>();
        for (MigrationFinding finding : findings) {
            alreadySaid.add(key(finding));
        }

        for (MigrationFinding finding : MigrationScanner.scan(surfaces(Scope.ALL, packs))) {
            // add returns false for a key already present, so each surface-and-file pair appears
            // only once. Scan CONVERTED rows are always skipped, because the apply's own result
            // stands for those.
            if (finding.status() != MigrationStatus.CONVERTED && alreadySaid.add(key(finding))) {
                findings.add(finding);
            }
        }
        // The report is written even when the apply produced nothing, marked as a run that wrote
        // files.
        return finish(findings, at, true);
    }

    @Nonnull
    private static String key(@Nonnull MigrationFinding finding) {
        // A NUL separator keeps two different pairs from joining into the same key, for example
        // "a"+"b/c" and "a/b"+"c".
        return finding.surface() + "\0" + finding.file();
    }

    /** The surfaces a {@link Scope} names, loaded packs included. */
    @Nonnull
    public static List<MigrationSurface> surfaces(@Nonnull Scope scope, @Nonnull PackRoots packs) {
        List<MigrationSurface> surfaces = new ArrayList<>();
        // The owner surface comes before the packs, so owner findings come first in the report.
        if (scope != Scope.PACKS) {
            surfaces.add(MigrationSurface.owner("mods/mmoskilltree", LegacyOwnerFile.OWNER_DIR));
        }
        if (scope != Scope.OWNER) {
            for (PackRoots.Entry pack : packs.list()) {
                // A pack without content for this mod has nothing to migrate.
                if (!carriesMmoContent(pack.root())) {
                    continue;
                }
                surfaces.add(MigrationSurface.pack(pack.name(), pack.root()));
            }
        }
        return surfaces;
    }

    /**
     * Whether {@code packRoot} carries anything this mod reads: a {@code server/mmoskilltree/} or a
     * {@code server/ziggfreedcommon/} directory, matched case-blind.
     *
     * <p>This is deliberately generous: if the pack cannot be looked at, it is scanned anyway.
     */
    static boolean carriesMmoContent(@Nonnull Path packRoot) {
        try {
            // The result is true only when a "server" directory holds a directory with one of the
            // two names.
            Path server = childNamed(packRoot, "server");
            return server != null
                    && (childNamed(server, "mmoskilltree") != null
                        || childNamed(server, "ziggfreedcommon") != null);
        } catch (IOException | RuntimeException e) {
            // Could not look. That is not evidence of absence, so the pack is scanned after all.
            return true;
        }
    }

    @Nullable
    private static Path childNamed(@Nonnull Path dir, @Nonnull String lowerName) throws IOException {
        // A missing path, or one that is not a directory, counts as having no such child rather
        // than raising an error.
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> children = Files.list(dir)) {
            return children
                    .filter(p -> {
                        Path fileName = p.getFileName();
                        if (fileName == null) return false;
                        String name = fileName.toString();
                        // Some filesystems, such as zip filesystems, report directory names with a
                        // trailing slash, which is dropped before comparing.
                        if (name.endsWith("/")) name = name.substring(0, name.length() - 1);
                        return name.toLowerCase(java.util.Locale.ROOT).equals(lowerName);
                    })
                    .filter(child -> Files.isDirectory(child))
                    .findFirst()
                    .orElse(null);
        }
    }

    /**
     * One loaded pack that has migration findings, with those findings.
     */
    public record StalePack(@Nonnull PackRoots.Entry pack, @Nonnull List<MigrationFinding> findings) {
        public StalePack {
            findings = List.copyOf(findings);
        }
    }

    /**
     * Scans every loaded pack for migration findings, optionally narrowed to packs whose name
     * contains {@code nameFilter} (case-blind).
     */
    @Nonnull
    public static List<StalePack> stalePacks(@Nonnull PackRoots packs, @Nullable String nameFilter) {
        List<StalePack> stale = new ArrayList<>();
        for (PackRoots.Entry pack : packs.list()) {
            // Same gate as the pack surfaces: a pack without content for this mod is skipped.
            if (!carriesMmoContent(pack.root())) {
                continue;
            }
            // A null or blank filter matches every pack. The filter is trimmed, but the pack name
            // is not.
            if (nameFilter != null && !nameFilter.isBlank()
                    && !pack.name().toLowerCase(java.util.Locale.ROOT)
                        .contains(nameFilter.trim().toLowerCase(java.util.Locale.ROOT))) {
                continue;
            }
            List<MigrationFinding> findings = MigrationScanner.scanOne(
                    MigrationSurface.pack(pack.name(), pack.root()));
            // Only packs with at least one finding are returned.
            if (!findings.isEmpty()) {
                stale.add(new StalePack(pack, findings));
            }
        }
        return stale;
    }

    /**
     * The newest previously written migration report, or {@code null} if none exists.
     *
     * <p>Report names are {@code report-yyyyMMdd_HHmmss.md}, so the lexicographically largest name is
     * the newest.
     */
    @Nullable
    public static Path newestReport() {
        Path dir = LegacyOwnerFile.OWNER_DIR.resolve(REPORT_DIR);
        if (!Files.isDirectory(dir)) return null;
        try (Stream<Path> files = Files.list(dir)) {
            Optional<Path> newest = files
                    .filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().toLowerCase(java.util.Locale.ROOT)
                            .endsWith(".md"))
                    .max(Comparator.comparing(p -> p.getFileName().toString()));
            return newest.orElse(null);
        } catch (IOException | RuntimeException e) {
            SafeLog.fine("Could not look for an earlier migration report: " + e.getMessage());
            return null;
        }
    }

    /** Reads a report back. {@code null} if it cannot be read. */
    @Nullable
    public static String readReport(@Nonnull Path report) {
        try {
            return Files.readString(report, StandardCharsets.UTF_8);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Nonnull
    private static Run finish(@Nonnull List<MigrationFinding> findings,
                              @Nonnull Instant at,
                              boolean applied) {
        Path report = writeReport(findings, at, applied);
        return new Run(findings, report, applied);
    }

    /**
     * Returns the written file, or {@code null} on failure.
     */
    @Nullable
    private static Path writeReport(@Nonnull List<MigrationFinding> findings,
                                    @Nonnull Instant at,
                                    boolean applied) {
        Path dir = LegacyOwnerFile.OWNER_DIR.resolve(REPORT_DIR);
        Path file = dir.resolve(MigrationReport.fileNameFor(at));
        try {
            // writeReport runs after the apply has written its files, so a failure here leaves
            // those writes in place and only loses the report.
            OwnerFileWriter.writeText(file, MigrationReport.render(findings, at, applied));
            return file;
        } catch (Throwable t) {
            SafeLog.severe("Could not write the migration report to " + file + ": " + t.getMessage());
            return null;
        }
    }
}
