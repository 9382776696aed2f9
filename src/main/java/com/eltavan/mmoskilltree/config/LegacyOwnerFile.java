package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The one way a mod:: config file stops being read.
 *
 * mod:: files are authoring intent - they NEVER silently delete anyone's work.
 * A loader retires a file that nothing reads any more by renaming it in place
 * to {@code <name>.legacy} (or into a backup folder, or by leaving it where it
 * is), always announced. The header, the wording, the renaming, and the
 * never-delete rule live in the {@link Builder} below.
 */
public final class LegacyOwnerFile {

    /** The directory the plugin's own config files live in. */
    public static final Path OWNER_DIR = Paths.get("mods", "mmoskilltree");

    /** Renamed-in-place copies get this appended. */
    private static final String LEGACY_SUFFIX = ".legacy";

    /**
     * Fixed-width, digits-only stamp, so backup names sort by time. Locale.ROOT keeps the digits
     * ASCII whatever the server locale is. Example: 20240102_030405.
     */
    private static final DateTimeFormatter TIMESTAMP_FORMAT =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.ROOT);

    private LegacyOwnerFile() {}

    /**
     * What happens to the legacy file once it is seen.
     */
    public enum Disposal {
        /** Keep it in its folder, readable, with a {@code .legacy} suffix. */
        RENAME,
        /** Move it out of the live folder into a backup folder, with a UTC timestamp in its name. */
        BACKUP,
        /** Leave it untouched in place. */
        NONE
    }

    /**
     * Start a recipe for the given file name(s). The owning folder defaults to
     * {@link #OWNER_DIR}; {@link Disposal#RENAME} is the default disposal.
     */
    @Nonnull
    public static Builder of(@Nonnull String... fileNames) {
        // Blank or null names are dropped in the constructor, so of() with no usable name gives a
        // recipe whose retire() finds nothing and logs nothing.
        return new Builder(fileNames);
    }

    /**
     * Retirement recipe. Call {@link #retire()} once per loader; any legacy
     * file found is disposed of and named - logged as a warning, or at severe
     * level when {@link #severe()} was set.
     */
    public static final class Builder {

        private final List<String> fileNames = new ArrayList<>();
        /**
         * Each setter overwrites the earlier value, so with several disposal calls the last one
         * wins.
         */
        private Path dir = OWNER_DIR;
        private Disposal disposal = Disposal.RENAME;
        private Path backupDir;
        private String headline = "";
        private String replacement = "";
        private boolean severe;

        /**
         * Keeps caller order and duplicates; a duplicate name is only disposed of once because the
         * first pass moves the file away.
         */
        private Builder(@Nonnull String... names) {
            for (String name : names) {
                if (name != null && !name.isBlank()) {
                    fileNames.add(name);
                }
            }
        }

        /** File lives somewhere other than {@link #OWNER_DIR}. */
        @Nonnull
        public Builder in(@Nonnull Path directory) {
            this.dir = directory;
            return this;
        }

        /** Keep in place, renamed to {@code <name>.legacy}. */
        @Nonnull
        public Builder rename() {
            this.disposal = Disposal.RENAME;
            return this;
        }

        /** Move out of the live folder into the given backup directory. */
        @Nonnull
        public Builder backup(@Nonnull Path backupDirectory) {
            this.disposal = Disposal.BACKUP;
            // A null directory here falls back to "backup" under the owning folder when disposing.
            this.backupDir = backupDirectory;
            return this;
        }

        /** Leave where it is, only announce it. */
        @Nonnull
        public Builder probeOnly() {
            this.disposal = Disposal.NONE;
            return this;
        }

        /** First line of the announcement. */
        @Nonnull
        public Builder headline(@Nonnull String text) {
            this.headline = text;
            return this;
        }

        /** Successor pointer appended to the announcement. */
        @Nonnull
        public Builder replacement(@Nonnull String text) {
            this.replacement = text;
            return this;
        }

        /** Log the announcement at severe level instead of as a warning. */
        @Nonnull
        public Builder severe() {
            this.severe = true;
            return this;
        }

        /**
         * Dispose of every present legacy file and announce the set in one
         * block. Returns the disposed file descriptions (empty when nothing was
         * found). A file whose disposal failed is logged on its own and left
         * out of the list.
         */
        @Nonnull
        public List<String> retire() {
            // Files are handled independently: one failed move does not stop the others, and the
            // failed one is absent from the result.
            List<String> retired = new ArrayList<>();
            for (String fileName : fileNames) {
                Path source = dir.resolve(fileName);
                // A missing file is the normal case, so it is skipped quietly and nothing is
                // announced when none of the names exist.
                if (!Files.exists(source)) {
                    continue;
                }
                String note = dispose(source, fileName);
                if (note != null) {
                    retired.add(note);
                }
            }
            if (!retired.isEmpty()) {
                announce(retired);
            }
            return retired;
        }

        /** @return the "old -> new" description, or null when the move itself failed. */
        @Nullable
        private String dispose(@Nonnull Path source, @Nonnull String fileName) {
            try {
                switch (disposal) {
                    case RENAME -> {
                        Path dest = renameInPlace(source);
                        return fileName + " -> " + dest.getFileName();
                    }
                    case BACKUP -> {
                        // Backup names always end in ".json" whatever the source extension was;
                        // stemOf drops only the last extension, so "a.b.json" becomes
                        // "a.b-<stamp>.json".
                        Path target = backupDir != null ? backupDir : dir.resolve("backup");
                        Files.createDirectories(target);
                        String stem = stemOf(fileName);
                        String stamp = TIMESTAMP_FORMAT.format(
                                Instant.now().atOffset(ZoneOffset.UTC));
                        // Two files with the same stem retired in the same second would collide;
                        // firstFree adds "_2", "_3" so no backup is overwritten.
                        Path dest = firstFree(target.resolve(stem + "-" + stamp + ".json"),
                                n -> target.resolve(stem + "-" + stamp + "_" + n + ".json"));
                        // Files.move with no options fails rather than replacing an existing
                        // target; that failure lands in the catch below.
                        Files.move(source, dest);
                        return fileName + " -> " + dest;
                    }
                    default -> {
                        // NONE touches nothing on disk, so it can never fail and always appears in
                        // the announcement.
                        return fileName + " (left in place, nothing reads it)";
                    }
                }
            } catch (IOException e) {
                // Logged here on its own because announce only lists the successful disposals.
                SafeLog.severe("Could not retire legacy owner file '" + source + "': " + e.getMessage());
                return null;
            }
        }

        private void announce(@Nonnull List<String> retired) {
            StringBuilder sb = new StringBuilder();
            sb.append("===== ").append(headline.isBlank() ? "Legacy config file retired" : headline)
                    .append(" =====\n");
            // The wording depends on the disposal, so a probe-only run does not claim the file was
            // retired.
            sb.append(disposal == Disposal.NONE ? "No longer read: " : "Retired (never read, never deleted): ")
                    .append(String.join(", ", retired));
            if (!replacement.isBlank()) {
                sb.append('\n').append(replacement);
            }
            String message = sb.toString();
            if (severe) {
                SafeLog.severe(message);
            } else {
                SafeLog.warn(message);
            }
        }
    }

    /**
     * Rename a file in place to {@code <name>.legacy}, suffixing a counter on
     * collision rather than overwriting.
     */
    @Nonnull
    static Path renameInPlace(@Nonnull Path source) throws IOException {
        // A bare relative file name has no parent; resolving against the empty path keeps the new
        // name in the current working directory.
        Path dir = source.getParent() == null ? Paths.get("") : source.getParent();
        String fileName = source.getFileName().toString();
        // "x.json" becomes "x.json.legacy", then "x.json.legacy.2", "x.json.legacy.3" and so on
        // while earlier names exist.
        Path dest = firstFree(dir.resolve(fileName + LEGACY_SUFFIX),
                n -> dir.resolve(fileName + LEGACY_SUFFIX + "." + n));
        Files.move(source, dest);
        return dest;
    }

    /** First of {@code first, alternate(2), alternate(3)...} that does not yet exist. */
    @Nonnull
    private static Path firstFree(@Nonnull Path first, @Nonnull IntFunction<Path> alternate) {
        Path candidate = first;
        int n = 2;
        Set<Path> seen = new LinkedHashSet<>();
        // The seen set stops the loop if alternate returns a path already tried, so an alternate
        // that ignores n cannot spin forever; the last candidate is then returned even though it
        // exists, and the move fails.
        while (Files.exists(candidate) && seen.add(candidate)) {
            candidate = alternate.apply(n++);
        }
        return candidate;
    }

    @Nonnull
    private static String stemOf(@Nonnull String fileName) {
        int dot = fileName.lastIndexOf('.');
        // A leading dot (dot == 0) counts as part of the name, so ".json" keeps its whole name as
        // the stem.
        return dot > 0 ? fileName.substring(0, dot) : fileName;
    }
}
