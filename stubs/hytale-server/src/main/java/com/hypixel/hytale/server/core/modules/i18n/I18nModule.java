// Stand-in for the game server's API (com.hypixel.hytale).
package com.hypixel.hytale.server.core.modules.i18n;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The server's translations: per language (BCP-47, e.g. {@code en-US}) a map from full key to
 * text. A {@code .lang} file named {@code <ns>.lang} contributes its {@code key = text} lines
 * under {@code <ns>.key}.
 */
public class I18nModule {

    /** The language messages are rendered in when nothing else is asked for. */
    public static final String DEFAULT_LANGUAGE = "en-US";

    private static final I18nModule INSTANCE = new I18nModule();

    private final Map<String, Map<String, String>> languages = new ConcurrentHashMap<>();

    @Nonnull
    public static I18nModule get() {
        return INSTANCE;
    }

    /** The text for {@code key} in {@code language}, or null when that language lacks it. */
    @Nullable
    public String getMessage(@Nonnull String language, @Nonnull String key) {
        Map<String, String> map = languages.get(language);
        return map == null ? null : map.get(key);
    }

    /** Parses {@code text} as a {@code .lang} file and adds its lines under {@code namespace.}. */
    private void addLangFile(@Nonnull String language, @Nonnull String namespace, @Nonnull String text) {
        Map<String, String> entries = new ConcurrentHashMap<>();
        for (String line : text.split("\r?\n")) {
            String t = line.strip();
            if (t.isEmpty() || t.startsWith("#")) continue;
            int eq = t.indexOf('=');
            if (eq <= 0) continue;
            String key = t.substring(0, eq).strip();
            String value = t.substring(eq + 1).strip().replace("\\n", "\n");
            entries.put(namespace + "." + key, value);
        }
        languages.computeIfAbsent(language, l -> new ConcurrentHashMap<>()).putAll(entries);
    }

    /** Loads every {@code <root>/<language>/<ns>.lang}, e.g. a pack's {@code Server/Languages}. */
    public void loadLanguages(@Nonnull Path root) {
        if (!Files.isDirectory(root)) return;
        try (Stream<Path> langs = Files.list(root)) {
            for (Path langDir : langs.filter(Files::isDirectory).toList()) {
                List<Path> files;
                try (Stream<Path> s = Files.list(langDir)) {
                    files = s.filter(p -> p.getFileName().toString().endsWith(".lang")).sorted().toList();
                }
                for (Path file : files) {
                    String name = file.getFileName().toString();
                    addLangFile(langDir.getFileName().toString(), name.substring(0, name.length() - 5),
                            Files.readString(file, StandardCharsets.UTF_8));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
