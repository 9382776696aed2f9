// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.i18n;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.hypixel.hytale.server.core.modules.i18n.I18nModule;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A lang pack a mod generates at runtime: per-locale {@code .lang} files staged under
 * {@code <dir>/Server/Languages/<locale>/}, zipped with a {@code manifest.json} and registered so the server's
 * translations include them.
 */
public final class GeneratedLangPack {

    private static final Logger LOG = Logger.getLogger(GeneratedLangPack.class.getName());

    /** {@code group:name} of each registered generated pack. */
    private static final Set<String> REGISTERED = ConcurrentHashMap.newKeySet();

    private GeneratedLangPack() {}

    /**
     * Writes {@code <dir>/Server/Languages/<locale>/<fileName>} for each locale: the header as {@code #}
     * comment lines, then one sorted {@code key = text} line per entry (line breaks escaped as {@code \n}).
     */
    public static void writeLocaleFiles(@Nonnull Path dir, @Nonnull String fileName,
                                        @Nonnull Map<String, Map<String, String>> entriesByLocale,
                                        @Nullable String header) throws IOException {
        for (Map.Entry<String, Map<String, String>> locale : entriesByLocale.entrySet()) {
            Path file = dir.resolve("Server").resolve("Languages").resolve(locale.getKey()).resolve(fileName);
            Files.createDirectories(file.getParent());
            StringBuilder sb = new StringBuilder();
            if (header != null && !header.isEmpty()) {
                for (String line : header.split("\r?\n")) sb.append("# ").append(line).append('\n');
                sb.append('\n');
            }
            for (Map.Entry<String, String> e : new TreeMap<>(locale.getValue()).entrySet()) {
                String text = e.getValue() == null ? "" : e.getValue().replace("\r", "").replace("\n", "\\n");
                sb.append(e.getKey()).append(" = ").append(text).append('\n');
            }
            Files.writeString(file, sb.toString(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Zips {@code dir} (plus a generated manifest) into {@code zip} and registers the pack: its languages are
     * loaded into the server's translations. Registering an already registered pack refreshes it. False when
     * the zip could not be written or the languages could not be read.
     */
    public static boolean registerZipPack(@Nonnull Path dir, @Nonnull Path zip, @Nonnull String group,
                                          @Nonnull String name, @Nonnull String version,
                                          @Nullable String description) {
        try {
            writeZip(dir, zip, manifest(group, name, version, description));
            I18nModule.get().loadLanguages(dir.resolve("Server").resolve("Languages"));
            REGISTERED.add(group + ":" + name);
            return true;
        } catch (IOException | RuntimeException e) {
            LOG.log(Level.WARNING, "Generated lang pack " + group + ":" + name + " failed: " + e.getMessage(), e);
            return false;
        }
    }

    /** Marks the pack as no longer registered; false when it was not registered. */
    public static boolean unregisterZipPack(@Nonnull String group, @Nonnull String name) {
        return REGISTERED.remove(group + ":" + name);
    }

    private static String manifest(String group, String name, String version, @Nullable String description) {
        JsonObject m = new JsonObject();
        m.addProperty("Group", group);
        m.addProperty("Name", name);
        m.addProperty("Version", version);
        if (description != null) m.addProperty("Description", description);
        return new GsonBuilder().setPrettyPrinting().create().toJson(m);
    }

    private static void writeZip(Path dir, Path zip, String manifest) throws IOException {
        if (zip.getParent() != null) Files.createDirectories(zip.getParent());
        List<Path> files;
        try (Stream<Path> walk = Files.isDirectory(dir) ? Files.walk(dir) : Stream.empty()) {
            files = walk.filter(Files::isRegularFile).sorted().toList();
        }
        Path tmp = zip.resolveSibling(zip.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp); ZipOutputStream z = new ZipOutputStream(out)) {
            z.putNextEntry(new ZipEntry("manifest.json"));
            z.write(manifest.getBytes(StandardCharsets.UTF_8));
            z.closeEntry();
            for (Path f : files) {
                String entry = dir.relativize(f).toString().replace('\\', '/');
                if (entry.equals("manifest.json")) continue;
                z.putNextEntry(new ZipEntry(entry));
                Files.copy(f, z);
                z.closeEntry();
            }
        }
        Files.move(tmp, zip, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
}
