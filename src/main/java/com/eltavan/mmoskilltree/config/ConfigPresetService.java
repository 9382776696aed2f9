package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.common.quest.asset.QuestAssetStore;
import com.eltavan.common.quest.asset.QuestOwnerLayers;
import com.eltavan.mmoskilltree.achievement.AchievementDefinition;
import com.eltavan.mmoskilltree.achievement.SharedAchievementWriter;
import com.eltavan.mmoskilltree.asset.AssetMergeHandlers;
import com.eltavan.mmoskilltree.boost.XpBoostService;
import com.eltavan.mmoskilltree.content.SharedSchemaJson;
import com.eltavan.mmoskilltree.i18n.StatTooltipLangGenerator;
import com.eltavan.mmoskilltree.integration.IntegrationRegistry;
import com.eltavan.mmoskilltree.migrate.LegacyQuestConverter;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.skill.SkillService;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ConfigPresetService {

    private static ConfigPresetService instance;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final String PRESET_EXTENSION = ".mmop.json";
    private static final Path PRESETS_DIR = Paths.get("mods", "mmoskilltree", "presets");
    private static final Path BACKUPS_DIR = PRESETS_DIR.resolve("_backups");
    private static final Path CONFIG_DIR = Paths.get("mods", "mmoskilltree");

    private static final String ACHIEVEMENTS_PRESET_FILENAME = "preset-achievements.json";

    private ConfigPresetService() {
    }

    @Nonnull
    public static ConfigPresetService getInstance() {
        // The lazy init is not synchronized, so two threads calling at once for the first time
        // could each build an instance; it holds no state, so either works.
        if (instance == null) {
            instance = new ConfigPresetService();
        }
        return instance;
    }

    /**
     * Lightweight summary of a preset file for UI listing.
     */
    public static class PresetSummary {
        private final String filename;
        private final String name;
        private final String description;
        private final String author;
        private final String pluginVersion;
        private final int configCount;
        private final Set<String> configKeys;

        public PresetSummary(@Nonnull String filename, @Nonnull ConfigPreset preset) {
            this.filename = filename;
            this.name = preset.getName();
            this.description = preset.getDescription();
            this.author = preset.getAuthor();
            this.pluginVersion = preset.getPluginVersion();
            this.configCount = preset.getConfigCount();
            this.configKeys = preset.getConfigKeys();
        }

        public String getFilename() {
            return filename;
        }

        public String getName() {
            return name;
        }

        public String getDescription() {
            return description;
        }

        public String getAuthor() {
            return author;
        }

        public String getPluginVersion() {
            return pluginVersion;
        }

        public int getConfigCount() {
            return configCount;
        }

        public Set<String> getConfigKeys() {
            return configKeys;
        }
    }

    // ========================================
    // LIST PRESETS
    // ========================================

    /**
     * Lists all available presets in the presets directory.
     * Skips files that fail to load.
     *
     * @return List of preset summaries (never null, may be empty)
     */
    @Nonnull
    public List<PresetSummary> listPresets() {
        List<PresetSummary> summaries = new ArrayList<>();

        File dir = PRESETS_DIR.toFile();
        if (!dir.exists() || !dir.isDirectory()) {
            return summaries;
        }

        // Only files ending in .mmop.json are listed; listFiles returns null on an I/O error,
        // which is treated like an empty folder.
        File[] files = dir.listFiles((d, name) -> name.endsWith(PRESET_EXTENSION));
        if (files == null) {
            return summaries;
        }

        for (File file : files) {
            try {
                ConfigPreset preset = loadPresetFromFile(file);
                // A file that fails to parse returns null from loadPresetFromFile and is simply
                // left out of the list.
                if (preset != null) {
                    summaries.add(new PresetSummary(file.getName(), preset));
                }
            } catch (Exception e) {
                SafeLog.warn("Failed to read preset file " + file.getName() + ": " + e.getMessage());
            }
        }

        return summaries;
    }

    // ========================================
    // LOAD PRESET
    // ========================================

    /**
     * Loads and deserializes a preset file by filename.
     *
     * @param filename The preset filename (e.g. "my-preset.mmop.json")
     * @return The loaded preset, or null on failure
     */
    @Nullable
    public ConfigPreset loadPreset(@Nonnull String filename) {
        // The filename is resolved under the presets folder as given, so a name containing path
        // segments resolves relative to it; loadPreset and deletePreset share this rule.
        File file = PRESETS_DIR.resolve(filename).toFile();
        if (!file.exists()) {
            return null;
        }
        return loadPresetFromFile(file);
    }

    // ========================================
    // EXPORT PRESET
    // ========================================

    /**
     * Exports selected configs to a new preset file.
     *
     * @param name           Human-readable preset name
     * @param description    Optional description
     * @param selectedConfigs Set of config groups to include
     * @return The filename of the created preset, or null on failure
     */
    @Nullable
    public String exportPreset(@Nonnull String name, @Nullable String description,
                               @Nonnull Set<ExportableConfig> selectedConfigs) {
        if (selectedConfigs.isEmpty()) {
            return null;
        }

        // Read selected config files into JsonElement map
        Map<String, JsonElement> configs = new LinkedHashMap<>();
        for (ExportableConfig exportable : selectedConfigs) {
            JsonElement configData = readConfigFileAsJson(exportable);
            if (configData != null) {
                configs.put(exportable.getFileStem(), configData);
            }
        }

        // If every selected config was missing or unreadable no file is written and null is
        // returned.
        if (configs.isEmpty()) {
            return null;
        }

        // Build preset object
        String now = DateTimeFormatter.ISO_INSTANT.format(
                Instant.now().atOffset(ZoneOffset.UTC)
        );
        String pluginVersion = getPluginVersion();

        ConfigPreset preset = new ConfigPreset(name, description, null, pluginVersion, now, configs);

        // Generate safe filename from name
        String safeName = name.replaceAll("[^a-zA-Z0-9_\\-]", "_").toLowerCase(java.util.Locale.ROOT);
        if (safeName.length() > 50) {
            safeName = safeName.substring(0, 50);
        }
        String filename = safeName + PRESET_EXTENSION;

        // Avoid filename collision
        File presetsDir = PRESETS_DIR.toFile();
        int counter = 1;
        // The collision probe appends _1, _2 and so on until a free name is found, e.g.
        // my_preset_.mmop.json then my_preset__1.mmop.json; the check and the later write are
        // separate steps, so two exports at once can still pick the same name.
        while (new File(presetsDir, filename).exists()) {
            filename = safeName + "_" + counter + PRESET_EXTENSION;
            counter++;
        }

        // Write file
        try {
            Files.createDirectories(PRESETS_DIR);
            File outFile = PRESETS_DIR.resolve(filename).toFile();
            try (Writer writer = new FileWriter(outFile)) {
                GSON.toJson(preset, writer);
            }
            SafeLog.info("Exported preset '" + name + "' to " + filename
                    + " (" + configs.size() + " configs)");
            return filename;
        } catch (IOException e) {
            SafeLog.severe("Failed to export preset: " + e.getMessage());
            return null;
        }
    }

    // ========================================
    // IMPORT PRESET
    // ========================================

    /**
     * Result of importing a preset.
     *
     * <p>The import writes config files one at a time with no transaction, so a
     * mid-import I/O failure leaves the set half old / half new. The safety net is
     * the backup taken before anything is overwritten (a backup failure aborts the
     * import before any config is touched).</p>
     */
    public record ImportResult(@Nonnull ImportResult.Status status, @Nullable String presetName,
                               int appliedCount, @Nullable String backupFolder,
                               @Nullable String detail) {
        public enum Status { NOT_FOUND, EMPTY, BACKUP_FAILED, APPLIED }

        /** True when the import did not complete ({@link Status#APPLIED} is a full success). */
        public boolean isError() { return status != Status.APPLIED; }
    }

    /**
     * Imports a preset by filename. Backs up current configs before applying.
     *
     * @param filename The preset filename to load
     * @return the structured outcome; check {@link ImportResult#isError()}
     */
    @Nonnull
    public ImportResult importPreset(@Nonnull String filename) {
        ConfigPreset preset = loadPreset(filename);
        if (preset == null) {
            return new ImportResult(ImportResult.Status.NOT_FOUND, null, 0, null, filename);
        }

        Map<String, JsonElement> configs = preset.getConfigs();
        if (configs.isEmpty()) {
            return new ImportResult(ImportResult.Status.EMPTY, null, 0, null, null);
        }

        // Create timestamped backup. A backup failure ABORTS the import (no config
        // has been written yet at this point).
        String backupTimestamp = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss", java.util.Locale.ROOT)
                .format(Instant.now().atOffset(ZoneOffset.UTC));
        // The backup folder name has one-second resolution in UTC, e.g. an import at 14:03:07 UTC
        // on a given day becomes a name like 20240102_140307; it is also returned as backupFolder
        // on success.
        Path backupDir = BACKUPS_DIR.resolve(backupTimestamp);
        try {
            // Only creating the backup folder can abort the import; a failed copy of a single file
            // is logged and the import carries on overwriting it.
            Files.createDirectories(backupDir);
        } catch (IOException e) {
            return new ImportResult(ImportResult.Status.BACKUP_FAILED, null, 0, null, e.getMessage());
        }

        // Backup current configs
        int backedUp = 0;
        // Backups are keyed by the preset's stems, not by what exists on disk, so only configs the
        // preset will overwrite are snapshotted; a stem with no current file adds nothing to the
        // count.
        for (String fileStem : configs.keySet()) {
            // `quests` is an owner layer (a folder), not a single content file - snapshot the whole tree so the pre-import files can
            // be restored by hand if the import goes wrong.
            if (fileStem.equals(ExportableConfig.QUESTS.getFileStem())) {
                backedUp += backupContentDir(QuestOwnerLayers.folder(), backupDir.resolve("quests"));
                continue;
            }
            if (fileStem.equals(ExportableConfig.ACHIEVEMENTS.getFileStem())) {
                backedUp += backupContentDir(ACHIEVEMENTS_DIR, backupDir.resolve("achievements"));
                continue;
            }
            Path source = CONFIG_DIR.resolve(fileStem + ".json");
            if (source.toFile().exists()) {
                try {
                    // Files.copy without REPLACE_EXISTING throws if the target exists; the
                    // per-second timestamp folder is normally new, but two imports in the same
                    // second would share it and the second copy would fail and only be logged.
                    Files.copy(source, backupDir.resolve(fileStem + ".json"));
                    backedUp++;
                } catch (IOException e) {
                    SafeLog.warn("Failed to backup " + fileStem + ".json: " + e.getMessage());
                }
            }
        }

        // Write preset configs to disk
        int written = 0;
        for (Map.Entry<String, JsonElement> entry : configs.entrySet()) {
            String fileStem = entry.getKey();
            JsonElement data = entry.getValue();
            // The preset stem is resolved against the known configs; an unknown stem is still
            // passed to reloadAffectedConfigs below, but it matches no reload entry there.
            ExportableConfig exportable = ExportableConfig.fromFileStem(fileStem);
            if (exportable == null) {
                SafeLog.warn("Skipping unknown config key in preset: " + fileStem);
                continue;
            }

            if (exportable == ExportableConfig.QUESTS) {
                // The preset becomes the whole quest set: clear the owner layer first, so an import is a faithful restore rather than a
                // merge into whatever happens to be there.
                deleteUserContentFiles(QuestOwnerLayers.folder(), Set.of());
                if (writeQuestPresetFiles(data)) {
                    written++;
                }
                continue;
            } else if (exportable == ExportableConfig.ACHIEVEMENTS) {
                // Clear the achievement files, keeping the server-first claims file, then write the preset's flat array.
                deleteUserContentFiles(ACHIEVEMENTS_DIR, Set.of("server-first-claims.json"));
                if (writeAchievementPresetFiles(data)) {
                    written++;
                }
                continue;
            }

            Path target = CONFIG_DIR.resolve(fileStem + ".json");
            // FileWriter truncates the target before GSON writes, so a failure mid-write leaves a
            // partial file; the count is bumped only after toJson returns.
            try (Writer writer = new FileWriter(target.toFile())) {
                GSON.toJson(data, writer);
                written++;
            } catch (IOException e) {
                SafeLog.warn("Failed to write " + fileStem + ".json from preset: " + e.getMessage());
            }
        }

        // Hot-reload affected configs
        reloadAffectedConfigs(configs.keySet());

        SafeLog.info("Imported preset '" + preset.getName() + "': "
                + written + " config(s) applied, " + backedUp + " backup(s) created");

        // APPLIED is returned even when written is 0 or some writes failed; callers that need full
        // success should compare appliedCount with the preset's config count.
        return new ImportResult(ImportResult.Status.APPLIED, preset.getName(), written, backupTimestamp, null);
    }

    // ========================================
    // DELETE PRESET
    // ========================================

    /**
     * Deletes a preset file from the presets directory.
     *
     * @param filename The preset filename to delete
     * @return true if deleted successfully
     */
    public boolean deletePreset(@Nonnull String filename) {
        File file = PRESETS_DIR.resolve(filename).toFile();
        if (!file.exists()) {
            return false;
        }
        boolean deleted = file.delete();
        if (deleted) {
            SafeLog.info("Deleted preset: " + filename);
        }
        return deleted;
    }

    // ========================================
    // CONTENT PACK EXPORT
    // ========================================

    private static final Path PACKS_DIR = Paths.get("mods", "mmoskilltree", "packs");
    private static final Path ACHIEVEMENTS_DIR = CONFIG_DIR.resolve("achievements");

    /**
     * Exports the owner's quests and/or achievements ({@code achievements/})
     * as an AssetPack zip under {@code mods/mmoskilltree/packs/}. Each quest is written verbatim
     * and each achievement in the declarative shape ({@link SharedAchievementWriter}),
     * under {@code Server/EltavanCommon/Quests/<packName>/} and
     * {@code .../Achievements/<packName>/}.
     * The pack must export at least one of the two.
     *
     * @return the created zip's filename on success, or null if nothing was exportable or it failed
     */
    @Nullable
    public String exportContentPack(@Nonnull String name, @Nullable String description,
                                    boolean includeQuests, boolean includeAchievements) {
        // When a flag is off its source is not read at all; the export fails only when both chosen
        // sources turn out empty.
        Map<String, JsonObject> quests = includeQuests ? collectOwnerQuestBodies() : Map.of();
        List<AchievementDefinition> achievements = includeAchievements ? collectAchievementDefinitions() : List.of();
        if (quests.isEmpty() && achievements.isEmpty()) {
            SafeLog.warn("No content to export as pack (no custom quests/achievements)");
            return null;
        }

        String safeName = safePackName(name);
        Map<String, JsonObject> entries = buildPackEntries(safeName, description, quests, achievements);

        try {
            Files.createDirectories(PACKS_DIR);
            Path zipPath = PACKS_DIR.resolve(safeName + ".zip");
            // The zip is deleted first because the zip file system with create=true opens an
            // existing archive rather than replacing it, which would keep stale entries from an
            // earlier export.
            Files.deleteIfExists(zipPath);
            try (FileSystem fs = FileSystems.newFileSystem(zipPath, Map.of("create", "true"))) {
                for (Map.Entry<String, JsonObject> entry : entries.entrySet()) {
                    writeZipEntry(fs, entry.getKey(), entry.getValue());
                }
            }
            SafeLog.info("Exported content pack '" + name + "' to packs/" + zipPath.getFileName()
                    + " (" + (entries.size() - 1) + " entries)");
            return zipPath.getFileName().toString();
        } catch (IOException e) {
            SafeLog.severe("Failed to export content pack: " + e.getMessage());
            return null;
        }
    }

    /**
     * Builds the pack zip's entry map - no file writes, so the result can be
     * checked without a filesystem.
     *
     * <p>The shared store keys an entry by its file name lower-cased, so two
     * definitions that only differ in letter case read as one definition; the
     * second one is skipped and reported.</p>
     *
     * @return zip-relative path → parsed JSON; the {@code manifest.json} entry first
     */
    @Nonnull
    static Map<String, JsonObject> buildPackEntries(@Nonnull String safeName,
                                                    @Nullable String description,
                                                    @Nonnull Map<String, JsonObject> quests,
                                                    @Nonnull List<AchievementDefinition> achievements) {
        Map<String, JsonObject> out = new LinkedHashMap<>();

        JsonObject manifest = new JsonObject();
        manifest.addProperty("Group", "MMOSkillTree");
        manifest.addProperty("Name", safeName);
        manifest.addProperty("Version", getPluginVersion());
        if (description != null && !description.isBlank()) {
            manifest.addProperty("Description", description);
        }
        // Pack manifests use ServerVersion; it is taken from our own manifest, falling back to "*" when that has none.
        JsonObject own = ownManifest();
        // ServerVersion is copied from this plugin's own manifest when present, so a generated
        // pack targets the same server range; "*" is used when the plugin manifest has none or
        // cannot be read.
        String serverVersion = (own != null && own.has("ServerVersion"))
                ? own.get("ServerVersion").getAsString() : "*";
        manifest.addProperty("ServerVersion", serverVersion);
        manifest.addProperty("IncludesAssetPack", true);
        // Declare the mod dependencies the pack consumes, from live values rather than hardcoded versions. Without a readable
        // version no bound is emitted for that dependency.
        JsonObject dependencies = new JsonObject();
        String pluginVersion = getPluginVersion();
        // "unknown" is the fallback from getPluginVersion, and a ">=unknown" bound would be
        // meaningless, so the dependency is left out.
        if (!"unknown".equals(pluginVersion)) {
            dependencies.addProperty("Eltavan:MMOSkillTree", ">=" + pluginVersion);
        }
        String commonBound = eltavanCommonBound(own);
        if (commonBound != null) {
            dependencies.addProperty("Eltavan:EltavanCommon", commonBound);
        }
        // Dependencies is only written when at least one bound is known, so a manifest never
        // carries an empty Dependencies object.
        if (dependencies.size() > 0) {
            manifest.add("Dependencies", dependencies);
        }
        out.put("manifest.json", manifest);

        for (Map.Entry<String, JsonObject> quest : quests.entrySet()) {
            String id = quest.getKey();
            warnIfIdRecased("quest", id);
            // The path uses the file name the shared store derives from the id, so two ids that
            // differ only in case land on one path; the first one in iteration order wins.
            String path = "Server/EltavanCommon/Quests/" + safeName + "/" + SharedSchemaJson.fileNameFor(id);
            if (out.containsKey(path)) {
                SafeLog.warn("Pack export: two quests both land on " + path
                        + " (the store keys by file name, lower-cased), so '" + id
                        + "' is skipped. Rename one of them.");
                continue;
            }
            // A quest that overrides a shipped one only restates some leaves; as a pack file it stands alone.
            if (QuestAssetStore.getInstance().assets().containsKey(id)) {
                SafeLog.warn("Pack export: quest '" + id + "' overrides a quest the jar or a pack ships and inherits every"
                        + " leaf it does not restate; as a pack file it stands alone, so restate every leaf the export"
                        + " should carry.");
            }
            // A deep copy keeps the pack entry independent of the map the caller passed in.
            out.put(path, quest.getValue().deepCopy());
        }
        for (AchievementDefinition achievement : achievements) {
            warnIfIdRecased("achievement", achievement.getId());
            String path = "Server/EltavanCommon/Achievements/" + safeName + "/"
                    + SharedSchemaJson.fileNameFor(achievement.getId());
            if (out.containsKey(path)) {
                SafeLog.warn("Pack export: two achievements both land on " + path
                        + " (the store keys by file name, lower-cased), so '" + achievement.getId()
                        + "' is skipped. Rename one of them.");
                continue;
            }
            // Report every leaf the declarative shape cannot carry, so the loss is not silent.
            for (String dropped : SharedAchievementWriter.droppedLeaves(achievement)) {
                SafeLog.warn("Pack export: achievement '" + achievement.getId() + "' - not carried: " + dropped);
            }
            out.put(path, SharedAchievementWriter.write(achievement));
        }
        return out;
    }

    /** Flags an id whose letter case the shared store's file-name-keyed tree
     *  cannot preserve. */
    private static void warnIfIdRecased(@Nonnull String what, @Nonnull String id) {
        // An id survives only if converting it to a file name and back gives it unchanged; e.g. an
        // id with capitals comes back lower-cased and is flagged, though the export still
        // proceeds.
        if (!id.equals(SharedSchemaJson.idOfFileName(SharedSchemaJson.fileNameFor(id)))) {
            SafeLog.warn("Pack export: " + what + " '" + id + "' reads as '" + id.toLowerCase(Locale.ROOT)
                    + "' in the shared store, which keys an entry by its file name lower-cased.");
        }
    }

    @Nonnull
    static String safePackName(@Nonnull String name) {
        // Unsafe characters become underscores and leading underscores are stripped, so "!!Pack"
        // gives "Pack" and an all-symbol name becomes empty and falls back to content_pack; the
        // result is capped at 50 characters.
        String safeName = name.replaceAll("[^a-zA-Z0-9_\\-]", "_").replaceFirst("^_+", "");
        if (safeName.isEmpty()) {
            safeName = "content_pack";
        }
        if (safeName.length() > 50) {
            safeName = safeName.substring(0, 50);
        }
        return safeName;
    }

    /**
     * Snapshots the owner-authored quest bodies as a {@code id → body} map.
     */
    @Nonnull
    private Map<String, JsonObject> collectOwnerQuestBodies() {
        Map<String, JsonObject> out = new LinkedHashMap<>();
        Path folder = QuestOwnerLayers.folder();
        if (!Files.isDirectory(folder)) return out;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder)) {
            // Sorted file order keeps two files that map to one id deterministic
            // across exports.
            List<Path> files = new ArrayList<>();
            for (Path entry : stream) {
                String name = entry.getFileName().toString();
                // Only regular .json files (any case) are read; names starting with "$" are
                // skipped as not being quest bodies.
                if (Files.isRegularFile(entry) && name.toLowerCase(Locale.ROOT).endsWith(".json")
                        && !name.startsWith("$")) {
                    files.add(entry);
                }
            }
            // Sorting by path makes the later of two files that map to the same id win the same
            // way on every export.
            files.sort(null);
            for (Path file : files) {
                try (Reader reader = new FileReader(file.toFile())) {
                    JsonElement root = JsonParser.parseReader(reader);
                    if (root == null || !root.isJsonObject()) {
                        SafeLog.warn("Pack export: " + file + " is not a quest body and was skipped");
                        continue;
                    }
                    // The id comes from the file name, not from the body, so renaming a file
                    // changes the quest's id.
                    out.put(SharedSchemaJson.idOfFileName(file.getFileName().toString()), root.getAsJsonObject());
                } catch (Exception e) {
                    SafeLog.warn("Pack export: failed to read " + file + ": " + e.getMessage());
                }
            }
        } catch (IOException e) {
            SafeLog.warn("Pack export: failed to scan " + folder + ": " + e.getMessage());
        }
        return out;
    }

    /** Every achievement entry in the achievements tree, parsed through {@link AchievementConfig#parseAchievement}. */
    @Nonnull
    private List<AchievementDefinition> collectAchievementDefinitions() {
        List<AchievementDefinition> out = new ArrayList<>();
        // The whole achievements tree is read, point-milestones.json included, but only files with
        // an "achievements" array contribute entries.
        for (JsonElement el : collectArray(ACHIEVEMENTS_DIR, "achievements")) {
            if (!el.isJsonObject()) continue;
            try {
                AchievementDefinition def = AchievementConfig.parseAchievement(el.getAsJsonObject());
                if (def != null) out.add(def);
            } catch (Exception e) {
                SafeLog.warn("Pack export: failed to parse an achievement entry: " + e.getMessage());
            }
        }
        return out;
    }

    /**
     * Collects a JSON array by key from all config files in a directory tree.
     * Skips _defaults/ directory to avoid duplicate content.
     *
     * @return array of collected {@code arrayKey} entries
     */
    @Nonnull
    private JsonArray collectArray(@Nonnull Path dir, @Nonnull String arrayKey) {
        JsonArray out = new JsonArray();
        if (!Files.exists(dir)) return out;
        collectArrayRecursive(dir, arrayKey, out);
        return out;
    }

    /**
     * Recursive helper for collectArray. Skips _defaults/ and backups/ directories.
     */
    private void collectArrayRecursive(@Nonnull Path dir, @Nonnull String arrayKey, @Nonnull JsonArray out) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    String dirName = entry.getFileName().toString();
                    // Skip default configs and backups to avoid duplicate/stale content
                    if (dirName.equals("_defaults") || dirName.equals("backups")) continue;
                    collectArrayRecursive(entry, arrayKey, out);
                } else if (entry.toString().endsWith(".json")) {
                    try (Reader reader = new FileReader(entry.toFile())) {
                        // A file whose root is not an object throws here and is logged, then the
                        // scan goes on with the next entry.
                        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                        if (root.has(arrayKey) && root.get(arrayKey).isJsonArray()) {
                            for (JsonElement el : root.getAsJsonArray(arrayKey)) {
                                out.add(el);
                            }
                        }
                    } catch (Exception e) {
                        SafeLog.warn("Failed to read " + entry + " for pack export: " + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            SafeLog.warn("Failed to scan " + dir + " for pack export: " + e.getMessage());
        }
    }

    private void writeZipEntry(@Nonnull FileSystem fs, @Nonnull String path,
                               @Nonnull JsonElement content) throws IOException {
        Path p = fs.getPath(path);
        // Parent folders inside the zip must exist before a file can be created at a nested path
        // there.
        if (p.getParent() != null) {
            Files.createDirectories(p.getParent());
        }
        try (Writer writer = Files.newBufferedWriter(p)) {
            GSON.toJson(content, writer);
        }
    }

    @Nonnull
    private static String getPluginVersion() {
        JsonObject manifest = ownManifest();
        if (manifest != null && manifest.has("Version")) {
            return manifest.get("Version").getAsString();
        }
        return "unknown";
    }

    /** Parses this plugin's own jar-root manifest.json; null on any failure. */
    @Nullable
    private static JsonObject ownManifest() {
        try (InputStream is = ConfigPresetService.class.getResourceAsStream("/manifest.json")) {
            if (is != null) {
                // The bytes are decoded with the platform default charset.
                String content = new String(is.readAllBytes());
                return JsonParser.parseString(content).getAsJsonObject();
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Reads our own {@code manifest.json} {@code Dependencies["Eltavan:EltavanCommon"]} bound for a generated pack.
     * Null when absent so the caller omits the entry.
     */
    @Nullable
    private static String eltavanCommonBound(@Nullable JsonObject ownManifest) {
        if (ownManifest != null && ownManifest.has("Dependencies")) {
            JsonObject deps = ownManifest.getAsJsonObject("Dependencies");
            if (!deps.has("Eltavan:EltavanCommon")) return null;
            String bound = deps.get("Eltavan:EltavanCommon").getAsString();
            // A caret bound (`^x.y.z`) is spelled as `>=` in a pack manifest.
            return bound.startsWith("^") ? ">=" + bound.substring(1) : bound;
        }
        return null;
    }

    // ========================================
    // INTERNAL HELPERS
    // ========================================

    @Nullable
    private ConfigPreset loadPresetFromFile(@Nonnull File file) {
        try (Reader reader = new FileReader(file)) {
            // Gson returns null for an empty file, which callers treat the same as a parse
            // failure.
            return GSON.fromJson(reader, ConfigPreset.class);
        } catch (Exception e) {
            SafeLog.warn("Failed to parse preset " + file.getName() + ": " + e.getMessage());
            return null;
        }
    }

    @Nullable
    private JsonElement readConfigFileAsJson(@Nonnull ExportableConfig config) {
        if (config == ExportableConfig.QUESTS) return exportQuestsAsJson();
        if (config == ExportableConfig.ACHIEVEMENTS) return exportAchievementsAsJson();

        Path path = CONFIG_DIR.resolve(config.getFileName());
        File file = path.toFile();
        if (!file.exists()) {
            SafeLog.warn("Config file not found for export: " + config.getFileName());
            return null;
        }

        try (Reader reader = new FileReader(file)) {
            return JsonParser.parseReader(reader);
        } catch (Exception e) {
            SafeLog.warn("Failed to read config for export: " + config.getFileName()
                    + " - " + e.getMessage());
            return null;
        }
    }

    /** Wraps the owner quest layer as a v2 document ({@code {schemaVersion, quests:{id:bodyMap}}}) for preset export - the owner layer
     *  holds one body FILE per quest with its id in the file name, so each file becomes a map entry under that id. */
    @Nullable
    private JsonElement exportQuestsAsJson() {
        Map<String, JsonObject> quests = collectOwnerQuestBodies();
        if (quests.isEmpty()) {
            SafeLog.warn("No quests found to export");
            return null;
        }
        JsonObject byId = new JsonObject();
        for (Map.Entry<String, JsonObject> quest : quests.entrySet()) {
            // Each body is deep-copied so the v2 document does not share trees with the collected
            // map.
            byId.add(quest.getKey(), quest.getValue().deepCopy());
        }
        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 2);
        root.add("quests", byId);
        return root;
    }

    /** Exports all achievements (flat array) plus point milestones. */
    @Nullable
    private JsonElement exportAchievementsAsJson() {
        if (!Files.exists(ACHIEVEMENTS_DIR)) {
            SafeLog.warn("Achievements directory not found for export");
            return null;
        }

        // Collect from the raw config tree rather than the parsed runtime definitions.
        JsonArray allAchievements = collectArray(ACHIEVEMENTS_DIR, "achievements");
        JsonArray milestones = readMilestonesArray();

        // Export goes ahead when either achievements or milestones exist, so a preset may carry an
        // empty achievements array with only milestones.
        if (allAchievements.isEmpty() && milestones == null) {
            SafeLog.warn("No achievements found to export");
            return null;
        }

        // The flat array carries no category order (no categoryOrder/subcategoryOrder are emitted);
        // warn so an admin who curated a custom order knows to re-author it after importing.
        warnAboutUncarriedTaxonomy(ACHIEVEMENTS_DIR);

        JsonObject root = new JsonObject();
        root.addProperty("schemaVersion", 1);
        root.add("achievements", allAchievements);
        if (milestones != null) {
            root.add("pointMilestones", milestones);
        }
        return root;
    }

    @Nullable
    private JsonArray readMilestonesArray() {
        Path file = ACHIEVEMENTS_DIR.resolve("point-milestones.json");
        if (!Files.exists(file)) return null;
        try (Reader reader = new FileReader(file.toFile())) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            if (root.has("milestones") && root.get("milestones").isJsonArray()) {
                return root.getAsJsonArray("milestones");
            }
        } catch (Exception e) {
            SafeLog.warn("Failed to read point milestones for export: " + e.getMessage());
        }
        return null;
    }

    /**
     * Logs a warning for any category JSON file under {@code dir} that carries
     * taxonomy-ordering keys ({@code categoryOrder} / {@code subcategoryOrder}).
     * The flat-array achievements preset drops these. Best-effort - silently skips unreadable files.
     */
    private void warnAboutUncarriedTaxonomy(@Nonnull Path dir) {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    String dirName = entry.getFileName().toString();
                    if (dirName.equals("_defaults") || dirName.equals("backups")) continue;
                    warnAboutUncarriedTaxonomy(entry);
                } else if (entry.toString().endsWith(".json")) {
                    try (Reader reader = new FileReader(entry.toFile())) {
                        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
                        if (root.has("categoryOrder") || root.has("subcategoryOrder")) {
                            SafeLog.warn("Preset export: " + entry + " declares category ordering, which presets"
                                    + " do not carry - re-author it after applying the preset elsewhere.");
                        }
                    } catch (Exception ignored) {
                        // best-effort scan
                    }
                }
            }
        } catch (IOException e) {
            SafeLog.warn("Failed to scan " + dir + " for taxonomy keys: " + e.getMessage());
        }
    }

    /**
     * Deletes user-facing config JSON files (skipping backups/ and _defaults/).
     * @param reservedNames filenames that are not imported preset content and must survive the wipe
     */
    private void deleteUserContentFiles(@Nonnull Path dir, @Nonnull Set<String> reservedNames) {
        if (!Files.exists(dir)) return;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    String dirName = entry.getFileName().toString();
                    if (dirName.equals("_defaults") || dirName.equals("backups")) continue;
                    deleteUserContentFiles(entry, reservedNames);
                } else if (entry.toString().endsWith(".json")
                        && !reservedNames.contains(entry.getFileName().toString())) {
                    try {
                        Files.delete(entry);
                    } catch (IOException e) {
                        SafeLog.warn("Failed to delete file before import: " + entry + " - " + e.getMessage());
                    }
                }
            }
        } catch (IOException e) {
            SafeLog.warn("Failed to scan " + dir + " for cleanup: " + e.getMessage());
        }
    }

    /** Writes each quest from an exported {@code quests} section as its own body file in the owner layer - the importable counterpart to
     *  {@link #exportQuestsAsJson()}. Accepts both export shapes: the v2 body map {@code {id: body}} and the legacy array {@code
     *  {quests:[...]}} (each entry an inline quest converted to its body here). Returns true if at least one file was written. */
    private boolean writeQuestPresetFiles(@Nonnull JsonElement questData) {
        JsonObject root = questData.isJsonObject() ? questData.getAsJsonObject() : new JsonObject();
        JsonElement quests = root.get("quests");

        Map<String, JsonObject> bodies = new LinkedHashMap<>();
        if (quests != null && quests.isJsonObject()) {
            // v2 body map {questId: body} - the export shape.
            for (Map.Entry<String, JsonElement> entry : quests.getAsJsonObject().entrySet()) {
                if (entry.getValue() != null && entry.getValue().isJsonObject()) {
                    // Keys of the v2 map are trimmed and lower-cased before use, matching how the
                    // store keys by lower-cased file name; two keys that differ only in case
                    // collapse and the later one wins.
                    bodies.put(entry.getKey().trim().toLowerCase(Locale.ROOT), entry.getValue().getAsJsonObject());
                }
            }
        } else if (quests != null && quests.isJsonArray()) {
            // LEGACY quest array {quests:[...]} - an old export whose entries were inline quests.
            for (JsonElement entry : quests.getAsJsonArray()) {
                if (entry == null || !entry.isJsonObject()) continue;
                LegacyQuestConverter.Outcome outcome = LegacyQuestConverter.convert(entry.getAsJsonObject());
                // Only Converted and Refused outcomes are handled; any other outcome is dropped
                // without a log line.
                if (outcome instanceof LegacyQuestConverter.Converted converted) {
                    bodies.put(converted.id(), converted.body());
                    for (String line : converted.notes().lines()) {
                        SafeLog.info("Preset quest '" + converted.id() + "': " + line);
                    }
                } else if (outcome instanceof LegacyQuestConverter.Refused refused) {
                    SafeLog.warn("Preset quest '" + refused.id() + "' was not written: " + refused.reason());
                }
            }
        }

        if (bodies.isEmpty()) {
            SafeLog.warn("The preset carries no quest that could be written");
            return false;
        }

        Path folder = QuestOwnerLayers.folder();
        int written = 0;
        try {
            Files.createDirectories(folder);
            for (Map.Entry<String, JsonObject> body : bodies.entrySet()) {
                // Existing files with the same name are overwritten; the caller has already wiped
                // the folder before this runs.
                Path target = folder.resolve(SharedSchemaJson.fileNameFor(body.getKey()));
                try (Writer writer = new FileWriter(target.toFile())) {
                    GSON.toJson(body.getValue(), writer);
                }
                written++;
            }
            SafeLog.info("Wrote " + written + " preset quest(s) to " + folder);
            return true;
        } catch (IOException e) {
            SafeLog.warn("Failed to write preset quests: " + e.getMessage());
            // A failure part way through still reports success if any quest file was written, so
            // the import counts quests as applied even though the set is incomplete.
            return written > 0;
        }
    }

    /** Writes a preset-format achievements payload as the standard flat-array achievements dir. */
    private boolean writeAchievementPresetFiles(@Nonnull JsonElement achievementData) {
        try {
            Files.createDirectories(ACHIEVEMENTS_DIR);
            JsonObject root = achievementData.isJsonObject()
                    ? achievementData.getAsJsonObject() : new JsonObject();

            // Achievements are always a flat array, written to a dedicated preset file.
            JsonObject entriesFile = new JsonObject();
            entriesFile.addProperty("schemaVersion", 1);
            // A missing achievements key writes an empty array, so the wiped folder still holds a
            // valid preset file.
            entriesFile.add("achievements", root.has("achievements") ? root.get("achievements") : new JsonArray());
            Path target = ACHIEVEMENTS_DIR.resolve(ACHIEVEMENTS_PRESET_FILENAME);
            try (Writer writer = new FileWriter(target.toFile())) {
                GSON.toJson(entriesFile, writer);
            }
            // Milestones are only rewritten when the preset carries them as an array; otherwise
            // the file deleted before import stays absent.
            if (root.has("pointMilestones") && root.get("pointMilestones").isJsonArray()) {
                JsonObject milestonesFile = new JsonObject();
                milestonesFile.add("milestones", root.get("pointMilestones"));
                Path milestonesTarget = ACHIEVEMENTS_DIR.resolve("point-milestones.json");
                try (Writer writer = new FileWriter(milestonesTarget.toFile())) {
                    GSON.toJson(milestonesFile, writer);
                }
            }
            SafeLog.info("Wrote preset achievements to " + target);
            return true;
        } catch (IOException e) {
            SafeLog.warn("Failed to write preset achievements: " + e.getMessage());
            return false;
        }
    }

    /** Backs up the JSON files of a content directory; returns the number of files copied. */
    private int backupContentDir(@Nonnull Path sourceDir, @Nonnull Path destDir) {
        if (!Files.exists(sourceDir)) return 0;
        try {
            Files.createDirectories(destDir);
        } catch (IOException e) {
            SafeLog.warn("Failed to create backup dir " + destDir + ": " + e.getMessage());
            return 0;
        }
        return backupContentDirRecursive(sourceDir, destDir);
    }

    /** Recursively backs up all json files, skipping directories intended for internal use. */
    private int backupContentDirRecursive(@Nonnull Path sourceDir, @Nonnull Path destDir) {
        int count = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(sourceDir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    String dirName = entry.getFileName().toString();
                    // Unlike collectArray, this skip also keeps the backup from copying nested
                    // backups folders into itself.
                    if (dirName.equals("_defaults") || dirName.equals("backups")) continue;
                    Path subDest = destDir.resolve(dirName);
                    Files.createDirectories(subDest);
                    count += backupContentDirRecursive(entry, subDest);
                } else if (entry.toString().endsWith(".json")) {
                    // An IOException on any one copy ends the scan of this folder, so the count
                    // covers only the files copied before the failure.
                    Files.copy(entry, destDir.resolve(entry.getFileName().toString()));
                    count++;
                }
            }
        } catch (IOException e) {
            SafeLog.warn("Failed to backup " + sourceDir + ": " + e.getMessage());
        }
        return count;
    }

    private void reloadAffectedConfigs(@Nonnull Set<String> affectedKeys) {
        // Each call is gated on an affected preset key and guarded against a
        // single reload throwing, so that one corrupted config file does not
        // abort the rest of the reload sequence.
        reload(affectedKeys, "white-label",         () -> WhiteLabelConfig.getInstance().load());
        reload(affectedKeys, "custom-skills",       () -> {
            CustomSkillsConfig.getInstance().load();
            SkillRegistry.reloadFromConfig();
            // Regenerate the stat tooltip lang so renamed entries show up without a restart.
            StatTooltipLangGenerator.regenerate();
            // Re-overlay the achievement pack layers after the lang regeneration.
            AssetMergeHandlers.reapplyAchievementPackLayers();
        });
        reload(affectedKeys, "skill-config",        () -> {
            SkillConfig.getInstance().load();
            SkillService.setConfigChanged(true);
        });
        reload(affectedKeys, "world-rules",         () -> WorldRulesConfig.getInstance().load());
        reload(affectedKeys, "power-level",         () -> PowerLevelConfig.getInstance().load());
        reload(affectedKeys, "xp-maps",             () -> XpMapsConfig.getInstance().load());
        reload(affectedKeys, "combat-text",         () -> CombatTextConfig.getInstance().load());
        reload(affectedKeys, "feedback",            () -> FeedbackConfig.getInstance().load());
        reload(affectedKeys, "mob-kill-xp",         () -> MobKillXpConfig.getInstance().load());
        reload(affectedKeys, "mob-drop-commands",   () -> MobDropCommandsConfig.getInstance().load());
        reload(affectedKeys, "bonus-drops", () -> {
            BonusDropOverridesConfig.getInstance().load();
            BonusDropsConfig.getInstance().applyOwnerLayer();
        });
        reload(affectedKeys, "item-requirements",   () -> ItemRequirementsConfig.getInstance().load());
        reload(affectedKeys, "action-requirements", () -> ActionRequirementsConfig.getInstance().load());
        reload(affectedKeys, "skill-tree",          () -> SkillTreeConfig.getInstance().load());
        reload(affectedKeys, "command-rewards",     () -> CommandRewardsConfig.getInstance().load());
        reload(affectedKeys, "xp-tokens",           () -> XpTokenConfig.getInstance().load());
        reload(affectedKeys, "mastery",             () -> MasteryConfig.getInstance().load());
        reload(affectedKeys, "reward-icons",        () -> RewardIconsConfig.getInstance().load());
        reload(affectedKeys, "hud-layout",          () -> HudLayoutConfig.getInstance().load());
        reload(affectedKeys, "quests",              () -> QuestConfig.getInstance().load());
        reload(affectedKeys, "achievements",        () -> AchievementConfig.getInstance().load());
        reload(affectedKeys, "boost-templates",     () -> {
            BoostTemplateConfig.getInstance().load();
            XpBoostService.getInstance().initTemplates();
        });
        reload(affectedKeys, "integrations",        () -> {
            IntegrationsConfig.getInstance().load();
            IntegrationRegistry.getInstance().resolve();
        });
        reload(affectedKeys, "ability-settings",    () -> AbilitySettingsConfig.getInstance().load());
        // ability-overrides has no config object to load; only the pack layer is reapplied.
        reload(affectedKeys, "ability-overrides",   AssetMergeHandlers::reapplyAbilityPackLayer);
    }

    /** Runs {@code action} iff {@code stem} is one of the imported presets, guarded so a single
     *  throwing reload cannot abort the rest of the sequence. */
    private static void reload(
            @Nonnull Set<String> affectedKeys,
            @Nonnull String stem,
            @Nonnull Runnable action) {
        // Keys are preset file stems, so a reload runs only for configs the preset carried; a stem
        // with no matching call below is written to disk but not reloaded until something else
        // loads it.
        if (!affectedKeys.contains(stem)) return;
        try {
            // Any exception from one reload is caught and logged here, so later entries in
            // reloadAffectedConfigs still run; the caller never sees the failure and the import
            // still reports APPLIED.
            action.run();
        } catch (Exception e) {
            SafeLog.warn("Failed to reload " + stem + ": " + e.getMessage());
        }
    }
}
