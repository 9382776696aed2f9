package com.eltavan.mmoskilltree.i18n;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;
import com.eltavan.common.i18n.LangCatalog;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

/**
 * Localization lookup: owner message files ({@code messages-<code>.json}) in the config directory,
 * then the server's {@link I18nModule}, then in-code English defaults.
 */
public class LocalizationConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Type MESSAGE_MAP_TYPE = new TypeToken<Map<String, String>>(){}.getType();

    /** Default fallback language */
    public static final String DEFAULT_LANGUAGE = "en";

    /** Maps the ISO-639-1 codes used here to the BCP-47 locales the I18nModule is keyed by. */
    private static final Map<String, String> ISO_TO_BCP47 = Map.ofEntries(
        Map.entry("en", "en-US"),
        Map.entry("es", "es-ES"),
        Map.entry("fr", "fr-FR"),
        Map.entry("de", "de-DE"),
        Map.entry("it", "it-IT"),
        Map.entry("pt", "pt-BR"),
        Map.entry("ru", "ru-RU"),
        Map.entry("hu", "hu-HU"),
        Map.entry("tr", "tr-TR")
    );

    /** Namespace prefix of every I18n id of this plugin. */
    public static final String I18N_KEY_PREFIX = "mmoskilltree.";

    /**
     * In-code {@code en} fallback messages, used when neither an owner file nor the I18nModule
     * supplies a message.
     */
    private static final Map<String, String> ENGLISH_FALLBACK = LangResources.english();

    // Singleton
    private static LocalizationConfig instance;

    /**
     * Lazy init with no synchronization, so two threads calling first at the same time can each
     * build an instance.
     */
    public static LocalizationConfig getInstance() {
        if (instance == null) {
            instance = new LocalizationConfig();
        }
        return instance;
    }

    private LocalizationConfig() {
    }

    // ========================================
    // Runtime state
    // ========================================

    /** Path to the directory holding the owner message files */
    private Path configDir;

    /** Owner messages, per language. */
    private final Map<String, Map<String, String>> ownerMessages = new ConcurrentHashMap<>();

    /** Languages the runtime knows about (known codes + any owner file). */
    private volatile List<String> availableLanguages = KNOWN_LANGUAGES;

    // ========================================
    // Initialization
    // ========================================

    /**
     * Set the config directory path. Must be called before load.
     */
    public void setConfigDir(Path dir) {
        this.configDir = dir;
    }

    /**
     * Load owner message files.
     */
    public void load() {
        // Cleared first so that a reload drops languages whose files were removed; get() sees no
        // owner messages until the scan finishes.
        ownerMessages.clear();

        if (configDir == null) {
            SafeLog.warn("Localization config dir not set; relying on I18nModule + in-code defaults only");
            recomputeAvailableLanguages();
            return;
        }

        // Ensure config directory exists
        try {
            // A failure here is only logged; the scan below then finds no directory and returns,
            // leaving owner messages empty.
            Files.createDirectories(configDir);
        } catch (IOException e) {
            SafeLog.severe("Failed to create config directory: " + e.getMessage());
        }

        // Scan for owner message files
        scanAndLoadOwnerFiles();

        recomputeAvailableLanguages();

        SafeLog.info("Localization loaded. Available languages: " + availableLanguages);
    }

    /**
     * Alias for {@link #load()}.
     */
    public void reload() {
        load();
    }

    // ========================================
    // Owner message loading
    // ========================================

    /**
     * Scan the config directory for messages-*.json files and load them.
     */
    private void scanAndLoadOwnerFiles() {
        File dir = configDir.toFile();
        if (!dir.exists() || !dir.isDirectory()) {
            return;
        }

        // Files with "_backup" in the name are skipped so that backup copies aren't taken as a
        // language.
        File[] files = dir.listFiles((parentDir, name) ->
            name.startsWith("messages-") && name.endsWith(".json") && !name.contains("_backup")
        );

        if (files == null) return;

        for (File file : files) {
            String name = file.getName();
            // Extract language: messages-en.json -> en
            String langCode = name.substring("messages-".length(), name.length() - ".json".length());

            // "messages-.json" gives an empty code and is skipped.
            if (langCode.isEmpty()) continue;

            try (Reader reader = new FileReader(file)) {
                // Gson returns null for an empty file, which is skipped without a log line; a
                // value that isn't a string makes the parse fail and is caught below.
                Map<String, String> fileMessages = GSON.fromJson(reader, MESSAGE_MAP_TYPE);
                if (fileMessages != null) {
                    // Remove metadata keys
                    fileMessages.remove("_defaultsHash");
                    fileMessages.remove("_configVersion");

                    ownerMessages.put(langCode, new LinkedHashMap<>(fileMessages));

                    SafeLog.info("Loaded language: " + langCode + " (" + fileMessages.size() + " owner messages)");
                }
            } catch (Exception e) {
                // A bad file only loses its own language; the other files still load.
                SafeLog.severe("Failed to load language " + langCode + ": " + e.getMessage());
            }
        }
    }

    // ========================================
    // Language code detection
    // ========================================

    /**
     * Included languages — always selectable, independent of which owner files exist.
     */
    public static final List<String> KNOWN_LANGUAGES = List.of(
        "en", "es", "fr", "de", "it", "pt", "ru", "hu", "tr"
    );

    /**
     * Recompute the selectable set: the {@link #KNOWN_LANGUAGES included codes} plus any codes
     * contributed by an owner file.
     */
    private void recomputeAvailableLanguages() {
        java.util.Set<String> merged = new java.util.LinkedHashSet<>(KNOWN_LANGUAGES);
        merged.addAll(ownerMessages.keySet());
        // Owner codes are appended after the known codes, keeping their order, and the result is
        // immutable, so it can be swapped through the volatile field safely.
        availableLanguages = List.copyOf(merged);
    }

    // ========================================
    // Message retrieval
    // ========================================

    /**
     * Get a message by language and key, with fallback.
     *
     * Fallback chain: owner file → I18nModule (requested language, then en) → in-code {@code en}
     * default ({@link #ENGLISH_FALLBACK}) → empty string.
     *
     * @param langCode Language code (e.g., "en")
     * @param key Message key
     * @return The message, or an empty string
     */
    public String get(String langCode, String key) {
        // 1. Owner file
        Map<String, String> owner = ownerMessages.get(langCode);
        // An owner file overrides only the keys it holds; every other key falls through to the
        // next tier.
        if (owner != null) {
            String v = owner.get(key);
            if (v != null) return v;
        }

        // 2. I18nModule
        String fromI18n = lookupViaI18n(langCode, key);
        if (fromI18n != null) return fromI18n;

        // 3. In-code en default
        String fromCode = ENGLISH_FALLBACK.get(key);
        if (fromCode != null) return fromCode;

        // An empty string is returned in place of null, so callers can't tell a missing key from
        // an empty message.
        return "";
    }

    /**
     * Read a message from the server's {@link I18nModule} under the {@code mmoskilltree.} key prefix.
     *
     * @return the message, or {@code null} when none is registered (or the module isn't up yet).
     */
    private static String lookupViaI18n(String langCode, String key) {
        return rawI18n(langCode, I18N_KEY_PREFIX + key);
    }

    /**
     * Raw {@link I18nModule#getMessage} lookup for an already-fully-qualified key, trying the
     * requested language then {@code en}. Returns {@code null} when the module isn't yet
     * initialized or no message is registered.
     */
    private static String rawI18n(String langCode, @Nonnull String fullKey) {
        com.hypixel.hytale.server.core.modules.i18n.I18nModule i18n;
        try {
            // I18nModule.get() can throw before the module is up, so any Throwable is taken to
            // mean the module isn't loaded yet.
            i18n = com.hypixel.hytale.server.core.modules.i18n.I18nModule.get();
        } catch (Throwable t) {
            // I18nModule not yet initialized — fall through to other tiers.
            return null;
        }
        if (i18n == null) return null;

        // i18n is keyed by BCP-47; our codes are ISO-639-1, so map the requested code,
        // then fall back to en.
        String bcp47 = ISO_TO_BCP47.getOrDefault(langCode, langCode);
        String v = i18n.getMessage(bcp47, fullKey);
        if (v != null) return v;
        // English isn't asked for twice when it was the language requested.
        if (!"en".equals(langCode)) {
            String enBcp47 = ISO_TO_BCP47.get("en");
            String fallback = i18n.getMessage(enBcp47, fullKey);
            if (fallback != null) return fallback;
        }
        return null;
    }

    /**
     * Get a message with placeholder substitution.
     *
     * Placeholders use {0}, {1}, etc.
     *
     * @param langCode Language code
     * @param key Message key
     * @param args Arguments to substitute
     * @return The formatted message
     */
    public String get(String langCode, String key, Object... args) {
        return applyArgs(get(langCode, key), args);
    }

    /**
     * Apply positional args to a raw message: substitute each {@code {n}} (or
     * {@code {n, number[, fmt]}}) with its arg's {@code toString()} (a {@code null} arg becomes ""),
     * then strip any positional placeholder that wasn't supplied, together with one preceding space.
     * (Also strips when there are no args.)
     *
     * @param message The raw message (may carry {@code {n}} placeholders)
     * @param args The positional arguments
     * @return The message with {@code {n}} placeholders filled and no stray {@code {n}} left
     */
    public static String applyArgs(String message, Object... args) {
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                // quoteReplacement stops "$" or "\" in an argument from being read as a group
                // reference by replaceAll.
                String replacement = Matcher.quoteReplacement(args[i] != null ? args[i].toString() : "");
                java.util.regex.Pattern plain = positionalToken(i);
                // Every copy of the same index is replaced; {0} and {0, number, #} both get the
                // plain toString() text, and the format is dropped.
                message = plain.matcher(message).replaceAll(replacement);
            }
        }
        // Strip any positional token left unfilled
        return UNFILLED_PLACEHOLDER.matcher(message).replaceAll("");
    }

    /**
     * Matches any leftover positional placeholder ({@code {n}} or {@code {n, number[, fmt]}}) with an
     * optional leading space. Named placeholders ({@code {foo}}) are not matched.
     */
    private static final Pattern UNFILLED_PLACEHOLDER =
        Pattern.compile(" ?\\{\\d+(?:\\s*,\\s*number(?:\\s*,[^}]*)?)?\\}");

    /** Matches {@code {index}} or {@code {index, number[, fmt]}} for one positional arg. */
    private static Pattern positionalToken(int index) {
        // The index is matched in full, so {1} never matches inside {10}.
        return Pattern.compile("\\{" + index + "(?:\\s*,\\s*number(?:\\s*,[^}]*)?)?\\}");
    }

    /**
     * Check if a message key exists: in the in-code {@code en} defaults or as an {@code en}
     * I18nModule message under the {@code mmoskilltree.} prefix.
     */
    public boolean hasKey(String key) {
        if (key == null || key.isEmpty()) return false;
        // Owner files are not checked here, so a key that exists only in an owner file counts as
        // unknown.
        if (ENGLISH_FALLBACK.containsKey(key)) return true;
        return rawI18n("en", I18N_KEY_PREFIX + key) != null;
    }

    /**
     * Check whether {@code mmoskilltree.<key>} is present in the {@link LangCatalog}.
     */
    public boolean hasClientKey(String key) {
        return key != null && !key.isEmpty() && LangCatalog.has(I18N_KEY_PREFIX + key);
    }

    /**
     * Check whether an already-fully-qualified key is present in the {@link LangCatalog}.
     */
    public boolean hasFullKey(String fullKey) {
        return fullKey != null && !fullKey.isEmpty() && LangCatalog.has(fullKey);
    }

    /**
     * Get a single message from the owner files only, or {@code null} if absent.
     */
    public String getOwner(String langCode, String key) {
        Map<String, String> m = ownerMessages.get(langCode);
        return m == null ? null : m.get(key);
    }

    /**
     * Get all available language codes (known codes plus any contributed by an owner file).
     *
     * @return List of language codes
     */
    public List<String> getAvailableLanguages() {
        // A copy is returned so that callers can't change the shared list.
        return new ArrayList<>(availableLanguages);
    }

    /**
     * Get the display name for a language ({@code language.name}).
     */
    public String getLanguageName(String langCode) {
        return get(langCode, "language.name");
    }

    /**
     * Check if a language is available.
     */
    public boolean hasLanguage(String langCode) {
        return availableLanguages.contains(langCode);
    }
}
