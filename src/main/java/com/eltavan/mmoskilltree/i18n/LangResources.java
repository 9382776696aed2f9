package com.eltavan.mmoskilltree.i18n;

import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Reads the {@code .lang} files bundled in the plugin jar under
 * {@code Server/Languages/<bcp47>/<file>} into maps keyed by the bare key (the file's own
 * {@code key = text} lines, without the namespace the server adds from the file name).
 */
public final class LangResources {

    /** Classpath root of the bundled language folders. */
    private static final String ROOT = "Server/Languages/";

    /** This plugin's own lang file, read by the server as the {@code mmoskilltree.} namespace. */
    private static final String MAIN_FILE = "mmoskilltree.lang";

    /** English, the last fallback locale. */
    private static final String ENGLISH = "en-US";

    /** Parsed files by resource path; the jar does not change while the plugin runs. */
    private static final Map<String, Map<String, String>> CACHE = new ConcurrentHashMap<>();

    private LangResources() {
    }

    /** The bundled English messages of {@code mmoskilltree.lang}. */
    @Nonnull
    public static Map<String, String> english() {
        return bundled(ENGLISH);
    }

    /** The bundled {@code mmoskilltree.lang} of {@code bcp47}, or an empty map when none ships. */
    @Nonnull
    public static Map<String, String> bundled(@Nonnull String bcp47) {
        return file(bcp47, MAIN_FILE);
    }

    /**
     * The bundled {@code Server/Languages/<bcp47>/<fileName>} as an unmodifiable map of bare key to
     * text, or an empty map when the resource is absent or unreadable.
     */
    @Nonnull
    public static Map<String, String> file(@Nonnull String bcp47, @Nonnull String fileName) {
        // Each path is loaded once. An absent or unreadable file caches its empty map too, so it
        // is not read again.
        return CACHE.computeIfAbsent(ROOT + bcp47 + "/" + fileName, LangResources::load);
    }

    @Nonnull
    private static Map<String, String> load(@Nonnull String path) {
        ClassLoader loader = LangResources.class.getClassLoader();
        // Without a class loader the stream is null and is handled as an absent file;
        // try-with-resources skips closing a null resource.
        try (InputStream in = loader != null ? loader.getResourceAsStream(path) : null) {
            if (in == null) {
                return Map.of();
            }
            // Decoded as UTF-8 whatever the platform default charset is.
            return Collections.unmodifiableMap(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            SafeLog.warn("Failed to read bundled lang file " + path + ": " + e.getMessage());
            return Map.of();
        }
    }

    /**
     * Parses {@code .lang} text: one {@code key = text} per line, blank lines and {@code #} comments
     * skipped, {@code \n} in a text read as a line break. A later line for the same key wins.
     */
    @Nonnull
    static Map<String, String> parse(@Nonnull String text) {
        // Keeps the file's key order.
        Map<String, String> out = new LinkedHashMap<>();
        // Splits on both LF and CRLF line ends.
        for (String line : text.split("\r?\n")) {
            String t = line.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            int eq = t.indexOf('=');
            // Skips lines with no '=' (eq is -1) and lines starting with '=' (empty key). The line
            // is already stripped, so a key found here is never blank.
            if (eq <= 0) continue;
            String key = t.substring(0, eq).strip();
            // Only the first '=' splits, so "a = b=c" gives key "a" and text "b=c". Only the value
            // is unescaped.
            String value = t.substring(eq + 1).strip().replace("\\n", "\n");
            out.put(key, value);
        }
        return out;
    }
}
