package com.eltavan.mmoskilltree.migrate;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The one way {@code migrate apply} puts bytes on disk: back the original up, write the replacement through a temp file
 * and a move, and put the original back when the write cannot be proven.
 *
 * <p>The backup name is derived from the file's stem and the caller's instant, and an existing backup is never
 * overwritten, so a second run for the same file makes a second backup rather than destroying the first. New content
 * lands through a same-directory temp file moved over the target.</p>
 */
public final class OwnerFileWriter {

    private OwnerFileWriter() {}

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * UTC keeps backup names from shifting with the server's time zone, and this pattern sorts in
     * time order.
     */
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", Locale.ROOT).withZone(ZoneOffset.UTC);

    /**
     * What it takes to undo one rewrite: where it was, and where its pre-migration bytes are kept.
     *
     * @param source the file that was rewritten
     * @param backup the backup written beside it, or null when the file did not exist before the run
     */
    public record Backup(@Nonnull Path source, @Nullable Path backup) {

        /** Whether a pre-existing file was backed up, as opposed to a file the run created from nothing. */
        public boolean existed() {
            return backup != null;
        }
    }

    /**
     * Copies {@code file} into {@code backupDir} before it changes, named by its stem and the caller's {@code at}
     * instant (UTC); when that name is taken a numbered suffix is added, so an existing backup is not overwritten.
     *
     * @return the backup, or a marker of "nothing to back up" when {@code file} does not exist yet (in which case there
     *         is nothing to restore and {@link #restore} deletes what the run wrote)
     */
    @Nonnull
    public static Backup backup(@Nonnull Path file, @Nonnull Path backupDir, @Nonnull Instant at) throws IOException {
        // Nothing is copied here. restore() then deletes whatever the run wrote at this path.
        if (!Files.exists(file)) return new Backup(file, null);
        Files.createDirectories(backupDir);
        final String name = file.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        // The stem is cut at the last dot only when that dot is not the first character.
        // "world-rules.json" gives "world-rules", while ".json" is kept whole.
        final String stem = dot > 0 ? name.substring(0, dot) : name;
        final Path target = firstFree(backupDir, stem + "-" + TIMESTAMP.format(at));
        // There is no REPLACE_EXISTING, so a taken name makes the copy fail rather than overwrite
        // an earlier backup.
        Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
        return new Backup(file, target);
    }

    /** Writes a document as pretty-printed JSON, through a same-directory temp file. */
    public static void writeJson(@Nonnull Path file, @Nonnull JsonObject document) throws IOException {
        // A trailing newline ends every written file.
        writeText(file, GSON.toJson(document) + "\n");
    }

    /** Writes text via a temp file in the destination's own directory and a move over it. */
    public static void writeText(@Nonnull Path file, @Nonnull String text) throws IOException {
        final Path parent = file.getParent();
        if (parent != null) Files.createDirectories(parent);
        // The temp file sits in the target's own directory so the move stays on one file system.
        // Its name looks like "world-rules.json.<random>.tmp".
        final Path temp = Files.createTempFile(parent == null ? file.toAbsolutePath().getParent() : parent,
                file.getFileName().toString() + ".", ".tmp");
        try {
            Files.writeString(temp, text, StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            // After a successful move the temp file is gone and this does nothing. After a failure
            // it clears the leftover temp file.
            Files.deleteIfExists(temp);
        }
    }

    /** Puts {@code backup}'s original back over its source; a run that created a new file removes it instead. */
    public static void restore(@Nonnull Backup backup) throws IOException {
        if (backup.backup() == null) {
            Files.deleteIfExists(backup.source());
            return;
        }
        // Copying rather than moving keeps the backup in place after the restore.
        Files.copy(backup.backup(), backup.source(), StandardCopyOption.REPLACE_EXISTING);
    }

    @Nonnull
    private static Path firstFree(@Nonnull Path dir, @Nonnull String stem) {
        Path candidate = dir.resolve(stem + ".json");
        int n = 2;
        // Candidates run stem.json, stem_2.json, and so on up to stem_999.json. Past that the last
        // candidate is returned even when taken, and the copy in backup() then fails.
        while (Files.exists(candidate) && n < 1000) {
            candidate = dir.resolve(stem + "_" + n + ".json");
            n++;
        }
        return candidate;
    }
}
