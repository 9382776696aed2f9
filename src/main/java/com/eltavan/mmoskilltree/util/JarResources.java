package com.eltavan.mmoskilltree.util;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * Walks a directory of resources out of the plugin's own jar (or an exploded
 * directory) and hands each file to a per-file callback as {@code (fileName, content)}.
 */
public final class JarResources {

    private JarResources() {}

    /**
     * Processes every regular file under {@code resourceDir} (walked recursively,
     * ordered by path) whose file name ends with {@code suffix}.
     * Handles both a packaged jar and an exploded-directory run. {@code resourceDir}
     * is absolute from the classpath root.
     *
     * @return {@code true} if the directory was found and walked (a file that can't be
     *         read is warned and skipped); {@code false} if the directory was not found
     *         or the walk failed.
     */
    public static boolean forEachFile(@Nonnull String resourceDir, @Nonnull String suffix,
                                      @Nonnull BiConsumer<String, String> perFile) {
        try {
            // A leading slash in resourceDir makes the lookup absolute from the classpath root
            // rather than relative to this class's package.
            URL url = JarResources.class.getResource(resourceDir);
            if (url == null) return false;
            URI uri = url.toURI();
            // Inside a packaged jar the URI cannot be turned into a default-filesystem Path, so a
            // zip filesystem must be opened to walk it.
            if ("jar".equals(uri.getScheme())) {
                boolean close = false;
                FileSystem fs;
                // Only a filesystem opened here is closed afterwards; one that already existed
                // belongs to another caller and must stay open.
                try { fs = FileSystems.newFileSystem(uri, Map.of()); close = true; }
                catch (FileSystemAlreadyExistsException already) { fs = FileSystems.getFileSystem(uri); }
                // Inside the jar filesystem the same absolute resourceDir string names the
                // directory.
                try { walk(fs.getPath(resourceDir), suffix, perFile); }
                finally { if (close) fs.close(); }
            } else {
                walk(Paths.get(uri), suffix, perFile);
            }
            return true;
        } catch (Throwable t) {
            SafeLog.warn("JarResources: walk of " + resourceDir + " failed: " + t.getMessage());
            return false;
        }
    }

    private static void walk(@Nonnull Path dir, @Nonnull String suffix,
                             @Nonnull BiConsumer<String, String> perFile) throws IOException {
        // The stream holds open directory handles, so it is closed by try-with-resources once the
        // match list is collected.
        try (Stream<Path> files = Files.walk(dir)) {
            List<Path> matches = files.filter(Files::isRegularFile)
                    .filter(p -> p.getFileName().toString().endsWith(suffix))
                    .sorted().toList();
            for (Path p : matches) {
                String content;
                try { content = Files.readString(p, StandardCharsets.UTF_8); }
                catch (IOException e) {
                    SafeLog.warn("JarResources: cannot read " + p + ": " + e.getMessage());
                    continue;
                }
                // Only the bare file name is passed on, so same-named files in different
                // subdirectories are indistinguishable to the callback.
                perFile.accept(p.getFileName().toString(), content);
            }
        }
    }
}
