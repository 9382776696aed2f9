package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Writes and cleans up generated reference files inside the {@link #DIR_NAME reference folder} of an MMO
 * config directory.
 * <p>
 * <b>Nothing here is an override.</b> Writes are skipped when the on-disk bytes already match.
 */
public final class ReferenceFiles {

    /** The subfolder every generated reference file lives in. */
    public static final String DIR_NAME = "_reference";

    private ReferenceFiles() {}

    /** The {@link #DIR_NAME reference folder} in the same directory as {@code ownerFile}. */
    @Nonnull
    public static Path dirBeside(@Nonnull Path ownerFile) {
        Path parent = ownerFile.getParent();
        return parent != null ? parent.resolve(DIR_NAME) : Path.of(DIR_NAME);
    }

    /**
     * Write {@code fileName} inside {@code dir}, skipping the write when the on-disk bytes already
     * match.
     *
     * <p>Never throws: a failed write (permissions, a full disk) is logged and reported as no change.
     *
     * @return whether the file changed on disk
     */
    public static boolean write(@Nonnull Path dir, @Nonnull String fileName, @Nonnull Body body) {
        try {
            Path target = dir.resolve(fileName);
            StringWriter rendered = new StringWriter();
            body.writeTo(rendered);
            byte[] bytes = rendered.toString().getBytes(StandardCharsets.UTF_8);
            // Comparing the encoded bytes keeps an unchanged file's modification time untouched
            // and makes the method report false for it.
            if (Files.isRegularFile(target) && Arrays.equals(Files.readAllBytes(target), bytes)) {
                return false;
            }
            // The folder is created only when a write is actually needed, so an up-to-date run
            // leaves the disk as it is.
            Files.createDirectories(dir);
            Files.write(target, bytes);
            return true;
        } catch (IOException | RuntimeException e) {
            SafeLog.warn("Could not write the reference file " + fileName + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Remove generated reference files this build no longer ships. Each name must be passed explicitly;
     * blank names and names containing a path separator are skipped.
     *
     * <p>Never throws &mdash; failures are logged per file.
     *
     * @return the file names actually deleted (empty when nothing was stale)
     */
    @Nonnull
    public static List<String> removeRetired(@Nonnull Path dir, @Nonnull String... names) {
        return removeRetired(dir, SafeLog::info, names);
    }

    /**
     * @param info where to report a non-empty cleanup
     */
    @Nonnull
    static List<String> removeRetired(@Nonnull Path dir, @Nonnull Consumer<String> info, @Nonnull String... names) {
        List<String> removed = new ArrayList<>();
        for (String name : names) {
            // Rejecting names with separators keeps every deletion a direct child of dir; null and
            // blank entries are skipped without logging.
            if (name == null || name.isBlank() || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) continue;
            try {
                Path file = dir.resolve(name);
                // The isRegularFile check means directories and missing names are never deleted or
                // counted; a name is reported only when deleteIfExists actually removed it.
                if (Files.isRegularFile(file) && Files.deleteIfExists(file)) removed.add(name);
            } catch (IOException | RuntimeException e) {
                SafeLog.warn("Could not remove the retired reference file " + name + ": " + e.getMessage());
            }
        }
        // A report is made only when something was removed, so an ordinary startup stays quiet.
        if (!removed.isEmpty()) {
            info.accept("Removed " + removed.size() + " retired reference file(s) from " + dir + ": "
                    + String.join(", ", removed));
        }
        return removed;
    }

    /**
     * Renders a reference file's body.
     */
    @FunctionalInterface
    public interface Body {
        void writeTo(@Nonnull Writer writer) throws IOException;
    }
}
