package com.eltavan.mmoskilltree.migrate;

import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Walks the files under each migration surface and asks {@link MigrationClassifier} what to say about
 * each. Scanning reads only; it changes nothing on disk.
 */
public final class MigrationScanner {

    private MigrationScanner() {}

    /** How many levels below a surface's root the walk descends. */
    private static final int MAX_DEPTH = 12;

    /** Scans many surfaces, returning every finding for each. */
    @Nonnull
    public static List<MigrationFinding> scan(@Nonnull List<MigrationSurface> surfaces) {
        List<MigrationFinding> findings = new ArrayList<>();
        for (MigrationSurface surface : surfaces) {
            findings.addAll(scanOne(surface));
        }
        return findings;
    }

    /** Scans one surface: every regular file under it, in a stable order. */
    @Nonnull
    public static List<MigrationFinding> scanOne(@Nonnull MigrationSurface surface) {
        List<MigrationFinding> findings = new ArrayList<>();
        Path root = surface.root();
        // A missing root yields no findings and no warning.
        if (!Files.isDirectory(root)) {
            return findings;
        }

        List<Path> files = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root, MAX_DEPTH)) {
            // Only regular files are reported; directories are not.
            walk.filter(Files::isRegularFile).forEach(files::add);
        } catch (IOException | RuntimeException e) {
            SafeLog.warn("Migration scan could not read '" + surface.label() + "': " + e.getMessage());
            // One unreadable spot ends the scan of the whole surface with no findings, rather than
            // returning a partial list.
            return findings;
        }
        // Files.walk yields in filesystem order; sorting keeps reports stable from run to run.
        files.sort(Comparator.comparing(Path::toString));

        for (Path file : files) {
            MigrationFinding finding = classify(surface, root, file);
            if (finding != null) {
                findings.add(finding);
                // One log line per file; the report carries the table.
                SafeLog.info("Migration scan [" + surface.label() + "] " + finding.file()
                        + ": " + finding.status().heading() + " ("
                        + finding.family().token() + ") - " + finding.detail());
            }
        }
        return findings;
    }

    /** Classifies one file, or {@code null} if it is not worth reporting on. */
    @Nullable
    private static MigrationFinding classify(@Nonnull MigrationSurface surface,
                                             @Nonnull Path root,
                                             @Nonnull Path file) {
        String relative = relativize(root, file);
        // A file is read only if a classifier asks for its text, so files chosen by name alone are
        // never opened.
        LazyText text = new LazyText(file);
        try {
            return surface.kind() == MigrationSurface.Kind.OWNER
                    ? MigrationClassifier.classifyOwner(surface.label(), relative, text)
                    : MigrationClassifier.classifyPack(surface.label(), relative, text);
        } catch (RuntimeException e) {
            SafeLog.warn("Migration scan could not classify '" + relative + "' in '"
                    + surface.label() + "': " + e.getMessage());
            // A classifier failure is still reported, as a NEEDS_HANDS finding, so the file is
            // never left out of the report.
            return MigrationFinding.of(surface.label(), relative, MigrationFamily.OWNER_FOLDS,
                    MigrationStatus.NEEDS_HANDS,
                    "This file could not be read well enough to say anything about it: "
                            + e.getMessage() + ". Check it by hand.");
        }
    }

    /** The path a finding is reported under: relative to its surface, always with {@code /} separators. */
    @Nonnull
    static String relativize(@Nonnull Path root, @Nonnull Path file) {
        try {
            return root.relativize(file).toString().replace('\\', '/');
        } catch (IllegalArgumentException e) {
            // Cannot be made relative to the root; fall back to the bare file name.
            return file.getFileName().toString();
        }
    }

    /**
     * Reads a file at most once, on first request.
     */
    private static final class LazyText implements Supplier<String> {
        private final Path file;
        /**
         * The read flag is separate from the text, so an empty or failed read is not retried.
         */
        private boolean read;
        private String text = "";

        private LazyText(@Nonnull Path file) {
            this.file = file;
        }

        @Override
        public String get() {
            if (!read) {
                read = true;
                try {
                    text = Files.readString(file, StandardCharsets.UTF_8);
                } catch (IOException | RuntimeException e) {
                    // The classifier cannot tell an unreadable file from an empty one.
                    text = ""; // an unreadable file reads as empty
                }
            }
            return text;
        }
    }
}
