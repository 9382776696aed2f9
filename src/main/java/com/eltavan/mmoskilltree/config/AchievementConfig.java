package com.eltavan.mmoskilltree.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.eltavan.common.loot.reward.RewardSpec;
import com.eltavan.mmoskilltree.achievement.AchievementCriterion;
import com.eltavan.mmoskilltree.achievement.AchievementDefinition;
import com.eltavan.mmoskilltree.achievement.PointMilestoneReward;
import com.eltavan.mmoskilltree.content.objective.MatchMode;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.util.JsonKeys;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

/**
 * Loads and manages achievement definitions from JSON files.
 * <p>
 * - Discovers all JSON files in the achievements directory tree
 * - The _defaults and backups subdirectories are skipped
 * - Folds the common-core category, milestone, shared-schema and pack layers over the owner files
 */
public class AchievementConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static final String DEFAULTS_DIR_NAME = "_defaults";
    private static final String BACKUPS_DIR_NAME = "backups";
    private static final String DEFAULT_ACHIEVEMENTS_FILENAME = "default-achievements.json";
    private static final String DEFAULT_MILESTONES_FILENAME = "default-point-milestones.json";
    static final String MILESTONES_FILENAME = "point-milestones.json";
    private static final String RETIRED_ANNOUNCEMENT_COMMAND = "announcementCommand";

    private static AchievementConfig instance;

    private Path achievementsDir;

    private final ConcurrentHashMap<String, AchievementDefinition> achievements = new ConcurrentHashMap<>();
    private final List<PointMilestoneReward> pointMilestones = new ArrayList<>();
    private final ConcurrentHashMap<String, List<String>> metaParentsByChild = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, List<AchievementDefinition>> chainIndex = new ConcurrentHashMap<>();
    private volatile List<AchievementDefinition> questCompletionFeats = java.util.Collections.emptyList();

    // --- Merged taxonomy: the common-core category-asset layer with the owner-file layer folded over it.
    // categoryOrder + categoryIcons drive the achievement-menu tab bar; the subcategory map drives the
    // per-tab row strips. ---
    private final List<String> categoryOrder = new ArrayList<>();
    private final java.util.Map<String, String> categoryIcons = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, String> categoryTitleKeys = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, List<String>> subcategoryOrder = new java.util.LinkedHashMap<>();

    /** Common-core category-asset layer, keyed by id. Empty until {@link #foldCategoryLayer} is called. */
    private volatile java.util.Map<String,
        com.eltavan.common.achievement.asset.AchievementCategoryAsset> categoryLayer = java.util.Map.of();

    // The owner-file taxonomy layer, read from the achievement files. Kept separate so a fold of the
    // asset layer never clobbers it.
    private final List<String> ownerCategoryOrder = new ArrayList<>();
    private final java.util.Map<String, String> ownerCategoryIcons = new java.util.LinkedHashMap<>();
    private final java.util.Map<String, List<String>> ownerSubcategoryOrder = new java.util.LinkedHashMap<>();

    /** Common-core milestone layer. The self-owned {@code point-milestones.json}
     * ({@link #ownerPointMilestones}) folds OVER it (owner file wins on a threshold match). */
    private volatile List<PointMilestoneReward> milestoneLayer = List.of();
    private final List<PointMilestoneReward> ownerPointMilestones = new ArrayList<>();

    // true when at least one achievement file was loaded from the achievements folder. Read by the pack
    // layer merge: with user files present, pack entries only add ids that are not already defined.
    private boolean usingUserAchievements;

    /** Snapshot of the achievements loaded from the owner files, taken right after every {@link #load}.
     * {@link #applyPackLayer} re-keys the live map from this base each time, so a pack reload rebuilds
     * cleanly instead of compounding onto an already-merged map. */
    private final ConcurrentHashMap<String, AchievementDefinition> baseAchievements = new ConcurrentHashMap<>();

    /** Common-core shared-schema achievement layer, keyed by id; {@code null} means nothing extra.
     * Folded beneath {@link #baseAchievements} by {@link #applyPackLayer}. */
    private volatile java.util.Map<String, AchievementDefinition> commonAchievementLayer;

    /** Cross-pack achievement entries (raw JSON), keyed by id; {@code null} means no pack loaded.
     * Parsed and folded by {@link #applyPackLayer}, honoring {@link #packReplace}. */
    private volatile java.util.Map<String, JsonObject> packAchievementLayer;
    private volatile boolean packReplace;

    // Cross-pack achievement template layer: a pack entry's `extends` resolves against these templates.
    private volatile java.util.Map<String, JsonObject> packTemplateLayer;
    private volatile boolean packTemplateReplace;
    private final java.util.Map<String, JsonObject> templates = new java.util.HashMap<>();

    private AchievementConfig() {}

    /**
     * Lazy creation is not synchronized; two threads calling this first could each build an
     * instance.
     */
    public static AchievementConfig getInstance() {
        if (instance == null) {
            instance = new AchievementConfig();
        }
        return instance;
    }

    public void setAchievementsDir(Path dir) {
        this.achievementsDir = dir;
    }

    /**
     * Load all achievement definitions from the achievements folder, plus the owner point milestones.
     */
    public void load() {
        achievements.clear();
        pointMilestones.clear();
        ownerPointMilestones.clear();
        metaParentsByChild.clear();
        chainIndex.clear();
        // The owner-file taxonomy layer re-derives each load; the common-core category-asset layer
        // (categoryLayer) is not cleared here and is folded back in by rebuildTaxonomy below.
        categoryOrder.clear();
        subcategoryOrder.clear();
        categoryIcons.clear();
        ownerCategoryOrder.clear();
        ownerCategoryIcons.clear();
        ownerSubcategoryOrder.clear();
        usingUserAchievements = false;

        // Everything above has already been cleared, so a missing directory leaves an empty config
        // with nothing published.
        if (achievementsDir == null) {
            SafeLog.warn("Achievement config directory not set");
            return;
        }

        // Create directory if needed
        if (!Files.exists(achievementsDir)) {
            try {
                Files.createDirectories(achievementsDir);
                SafeLog.info("Created achievements directory: " + achievementsDir);
            } catch (IOException e) {
                // The method returns before any rebuild, so the maps stay cleared and nothing is
                // republished.
                SafeLog.severe("Failed to create achievements directory: " + e.getMessage());
                return;
            }
        }

        // Retire the legacy generated default files in _defaults so neither is mistaken for a user override.
        retireGeneratedAchievementsFile();
        retireGeneratedMilestonesFile();

        // Load ALL achievement files from the directory tree, EXCLUDING _defaults and backups.
        int fileCount = loadUserAchievements(achievementsDir);
        usingUserAchievements = fileCount > 0;

        // The self-owned point milestones: an optional owner-tuning patch keyed by threshold. With no
        // file only the common-core milestone layer stands.
        loadPointMilestones();

        // Rebuild taxonomy + milestones, snapshot the owner-file defines as the pristine base, then fold
        // the shared common-core and pack layers over it.
        rebuildTaxonomy();
        rebuildMilestones();
        // The snapshot is taken before applyPackLayer, so the base never holds pack or
        // shared-layer entries. A later layer install re-keys from the base and does not stack
        // merges.
        baseAchievements.clear();
        baseAchievements.putAll(achievements);
        // applyPackLayer also rebuilds the meta and chain indexes. Those indexes exist only after
        // this call, not after the per-file loads.
        applyPackLayer();

        String source = usingUserAchievements ? "user" : "default";
        SafeLog.info("Loaded " + achievements.size() + " achievements from " + fileCount + " " + source
                + " files, " + pointMilestones.size() + " point milestones");

    }


    /** Retire the legacy generated {@code _defaults/default-achievements.json}, pointing the operator at
     * the built-in assets that replace it. */
    private void retireGeneratedAchievementsFile() {
        LegacyOwnerFile.of(DEFAULT_ACHIEVEMENTS_FILENAME).in(achievementsDir.resolve(DEFAULTS_DIR_NAME))
                .rename()
                .headline("Built-in achievements are now overridable assets")
                .replacement("Read them at Server/EltavanCommon/Achievements/MMOSkillTree/ inside the mod jar, and override one by putting a file with the same achievement id in mods/mmoskilltree/achievements/.")
                .retire();
    }

    /** Retire the legacy generated {@code _defaults/default-point-milestones.json}, pointing the operator
     * at the built-in milestone assets that replace it. */
    private void retireGeneratedMilestonesFile() {
        LegacyOwnerFile.of(DEFAULT_MILESTONES_FILENAME).in(achievementsDir.resolve(DEFAULTS_DIR_NAME))
                .rename()
                .headline("Built-in points milestones are now overridable assets")
                .replacement("Read them at Server/EltavanCommon/AchievementMilestones/MMOSkillTree/ inside the mod jar, and re-tune one by authoring a file with the same Threshold - in a pack, or in mods/mmoskilltree/achievements/point-milestones.json.")
                .retire();
    }

    /** The reserved achievements-folder files that must NEVER be parsed as achievement content: the
     * milestones owner-tuning file and the first-claims persistence file. */
    private static boolean isReservedFilename(String fileName) {
        return fileName.equals(MILESTONES_FILENAME) || fileName.equals(CLAIMS_FILENAME);
    }

    /** First-claims persistence filename. */
    static final String CLAIMS_FILENAME = "server-first-claims.json";

    /**
     * Recursively load ALL achievement JSON files from the given directory and its subdirectories.
     * Skips the _defaults and backups subdirectories and the non-content files (milestones, claims).
     *
     * @param dir Directory to scan
     * @return number of files actually loaded (content files)
     */
    private int loadUserAchievements(Path dir) {
        int fileCount = 0;
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir)) {
            for (Path entry : stream) {
                if (Files.isDirectory(entry)) {
                    String dirName = entry.getFileName().toString();
                    // Skip the _defaults and backups subdirectories
                    if (!dirName.equals(DEFAULTS_DIR_NAME) && !dirName.equals(BACKUPS_DIR_NAME)) {
                        fileCount += loadUserAchievements(entry);
                    }
                    continue;
                }
                // Parse every content file EXCEPT the reserved files that share this folder: the
                // milestones owner-tuning file (parsed separately by loadPointMilestones) and the
                // first-claims file.
                if (entry.toString().endsWith(".json")
                        && !isReservedFilename(entry.getFileName().toString())) {
                    loadFile(entry);
                    // fileCount counts content files found, including unreadable or empty ones.
                    // Any .json file therefore sets usingUserAchievements.
                    fileCount++;
                }
            }
        } catch (IOException e) {
            SafeLog.warn("Failed to scan achievements dir: " + e.getMessage());
        }
        return fileCount;
    }

    /**
     * Load achievements from a single file.
     * A file carries an "achievements" array and may also carry categoryOrder, categoryIcons and
     * subcategoryOrder taxonomy metadata.
     */
    private void loadFile(Path filePath) {
        try (Reader reader = new FileReader(filePath.toFile())) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            JsonArray achievementsArr = root == null ? null : JsonKeys.getArray(root, "achievements");

            if (achievementsArr == null) {
                SafeLog.warn("Invalid achievement file (no 'achievements' array): " + filePath);
                return;
            }

            // Owner-file taxonomy metadata: categoryOrder / categoryIcons / subcategoryOrder seed the
            // owner layer, folded over the asset layer by rebuildTaxonomy.
            JsonArray catOrderArr = JsonKeys.getArray(root, "categoryOrder");
            if (catOrderArr != null) {
                for (JsonElement el : catOrderArr) {
                    // Categories are lower-cased and de-duplicated across files, so the first file
                    // to list a category fixes its owner position.
                    String cat = el.getAsString().toLowerCase(java.util.Locale.ROOT);
                    if (!ownerCategoryOrder.contains(cat)) ownerCategoryOrder.add(cat);
                }
            }
            JsonObject catIconsObj = JsonKeys.getObject(root, "categoryIcons");
            if (catIconsObj != null) {
                for (java.util.Map.Entry<String, JsonElement> e : catIconsObj.entrySet()) {
                    if (e.getValue().isJsonPrimitive()) {
                        // putIfAbsent means the first file read wins for an icon; the order
                        // depends on directory iteration.
                        ownerCategoryIcons.putIfAbsent(e.getKey().toLowerCase(java.util.Locale.ROOT),
                                e.getValue().getAsString());
                    }
                }
            }
            JsonObject subOrderObj = JsonKeys.getObject(root, "subcategoryOrder");
            if (subOrderObj != null) {
                for (java.util.Map.Entry<String, JsonElement> e : subOrderObj.entrySet()) {
                    String cat = e.getKey().toLowerCase(java.util.Locale.ROOT);
                    // The list is created even when the value is not an array, so a category gets
                    // an empty owner list. That list then replaces any asset subcategories in
                    // rebuildTaxonomy.
                    java.util.List<String> list = ownerSubcategoryOrder.computeIfAbsent(cat, k -> new ArrayList<>());
                    if (e.getValue().isJsonArray()) {
                        for (JsonElement se : e.getValue().getAsJsonArray()) {
                            String sub = se.getAsString().toLowerCase(java.util.Locale.ROOT);
                            if (!list.contains(sub)) list.add(sub);
                        }
                    }
                }
            }

            // The first definition of an id wins; later duplicates are warned and skipped.
            for (JsonElement element : achievementsArr) {
                try {
                    AchievementDefinition def = parseAchievement(element.getAsJsonObject());
                    if (def != null) {
                        // Which file wins a duplicate id depends on directory-stream order, which
                        // the platform does not fix.
                        if (achievements.containsKey(def.getId())) {
                            SafeLog.warn("Duplicate achievement ID '" + def.getId() + "' in " + filePath);
                            continue;
                        }
                        achievements.put(def.getId(), def);
                    }
                } catch (Exception e) {
                    SafeLog.warn("Failed to parse achievement in " + filePath + ": " + e.getMessage());
                }
            }

        } catch (Exception e) {
            SafeLog.warn("Failed to read " + filePath + ": " + e.getMessage());
        }
    }

    /**
     * Load the self-owned point milestones file. Populates {@link #ownerPointMilestones} ONLY when a
     * {@code point-milestones.json} exists in the folder. Folded over the asset layer by
     * {@link #rebuildMilestones()}.
     */
    private void loadPointMilestones() {
        Path userFile = achievementsDir.resolve(MILESTONES_FILENAME);
        // With no file, ownerPointMilestones stays empty after the clear in load, and only the
        // asset layer remains.
        if (!java.nio.file.Files.exists(userFile)) return; // absent: only the asset layer stands
        try (Reader reader = new FileReader(userFile.toFile())) {
            JsonObject root = GSON.fromJson(reader, JsonObject.class);
            JsonArray milestonesArr = root == null ? null : JsonKeys.getArray(root, "milestones");
            if (milestonesArr == null) return;
            for (JsonElement el : milestonesArr) {
                PointMilestoneReward m = parseMilestone(el.getAsJsonObject());
                if (m != null) ownerPointMilestones.add(m);
            }
        } catch (Exception e) {
            SafeLog.warn("Failed to load milestones: " + e.getMessage());
        }
    }

    // =========================================================================
    // TAXONOMY --- the common-core category assets folded with the owner-file layer. Each fold
    // rebuilds the merged taxonomy from both layers, so the result does not depend on fold order.
    // =========================================================================

    /** Install the common-core achievement category assets and rebuild the merged taxonomy. */
    public void foldCategoryLayer(@javax.annotation.Nonnull
            java.util.Map<String,
                      com.eltavan.common.achievement.asset.AchievementCategoryAsset> layer) {
        // Copying the map means later changes to the caller's map do not reach the taxonomy.
        this.categoryLayer = java.util.Map.copyOf(layer);
        rebuildTaxonomy();
    }

    /** Rebuild the merged taxonomy: asset layer first, then the owner-file order, icons and
     * subcategories over it. */
    private void rebuildTaxonomy() {
        categoryOrder.clear();
        categoryIcons.clear();
        categoryTitleKeys.clear();
        subcategoryOrder.clear();
        // (a) asset layer first, in resolved order.
        java.util.List<com.eltavan.common.achievement.asset.AchievementCategoryAsset> ordered =
                new ArrayList<>(categoryLayer.values());
        // orderOrLast supplies a rank even for categories with no order. Only categories with an
        // explicit order enter categoryOrder, but every category still contributes its icon, title
        // key and subcategories.
        ordered.sort((a, b) -> Integer.compare(a.orderOrLast(), b.orderOrLast()));
        for (var c : ordered) {
            String id = c.getId();
            if (id == null || id.isEmpty()) continue;
            if (c.getOrder() != null) categoryOrder.add(id);
            if (c.getIcon() != null) categoryIcons.put(id, c.getIcon());
            if (c.getTitleKey() != null) categoryTitleKeys.put(id, c.getTitleKey());
            if (!c.getSubcategories().isEmpty()) subcategoryOrder.put(id, List.copyOf(c.getSubcategories()));
        }
        // (b) the owner-file layer overrides the asset layer per key.
        for (int i = ownerCategoryOrder.size() - 1; i >= 0; i--) {
            String id = ownerCategoryOrder.get(i);
            // Remove before re-inserting so a category listed by both layers appears once, at its
            // owner position.
            categoryOrder.remove(id);
            categoryOrder.add(0, id);   // owner order takes the leading slots, in authored order
        }
        // A putAll on the owner maps lets an owner icon or subcategory list replace the asset
        // entry for the same category as a whole; lists are not merged.
        categoryIcons.putAll(ownerCategoryIcons);
        subcategoryOrder.putAll(ownerSubcategoryOrder);
        buildIndex();
    }

    /** Install the common-core milestone layer and rebuild the merge: the self-owned
     * {@code point-milestones.json} overrides an asset milestone at the same threshold. */
    public void foldMilestoneLayer(@javax.annotation.Nonnull List<PointMilestoneReward> layer) {
        this.milestoneLayer = List.copyOf(layer);
        rebuildMilestones();
    }

    private void rebuildMilestones() {
        // The asset layer is the baseline; the owner file overrides an asset milestone sharing its threshold.
        java.util.Map<Integer, PointMilestoneReward> byThreshold = new java.util.LinkedHashMap<>();
        for (PointMilestoneReward m : milestoneLayer) {
            // Asset milestones with a non-positive threshold are dropped. Owner milestones are
            // already filtered to positive thresholds by parseMilestone.
            if (m != null && m.getThreshold() > 0) byThreshold.put(m.getThreshold(), m);
        }
        for (PointMilestoneReward m : ownerPointMilestones) byThreshold.put(m.getThreshold(), m);
        java.util.List<PointMilestoneReward> merged = new ArrayList<>(byThreshold.values());
        merged.sort((a, b) -> Integer.compare(a.getThreshold(), b.getThreshold()));
        pointMilestones.clear();
        pointMilestones.addAll(merged);
        buildIndex();
    }

    /** Install the common-core shared-schema achievement layer and re-key; {@code null} clears it. */
    public void mergeCommonAchievementLayer(java.util.Map<String, AchievementDefinition> layer) {
        this.commonAchievementLayer = layer;
        applyPackLayer();
        SafeLog.info("[AssetPacks] Shared-schema achievement layer applied (" + (layer == null ? 0 : layer.size())
                + " achievements) - " + achievements.size() + " achievements effective");
    }

    /** Install the cross-pack achievement layer and re-key; {@code null} clears packs. */
    public void mergePackLayer(java.util.Map<String, JsonObject> layer, boolean replace) {
        this.packAchievementLayer = layer;
        this.packReplace = replace;
        applyPackLayer();
        SafeLog.info("[AssetPacks] Achievement pack layer applied (" + (layer == null ? 0 : layer.size())
                + " entries, mode=" + (replace ? "replace" : "add") + ") - " + achievements.size()
                + " achievements effective");
    }

    /** Install the cross-pack achievement template layer and re-key, so pack entries using
     * {@code extends} resolve against the new template set; {@code null} clears it. */
    public void mergePackTemplateLayer(java.util.Map<String, JsonObject> layer, boolean replace) {
        this.packTemplateLayer = layer;
        this.packTemplateReplace = replace;
        // Templates first, then re-parse the pack achievements that extend them.
        rebuildTemplates();
        applyPackLayer();
        SafeLog.info("[AssetPacks] Achievement template pack layer applied ("
                + (layer == null ? 0 : layer.size()) + " entries, mode=" + (replace ? "replace" : "add")
                + ") - " + templates.size() + " templates loaded");
    }

    /** Rebuild the template map from {@link #packTemplateLayer}, keyed by lower-case id. */
    private synchronized void rebuildTemplates() {
        templates.clear();
        if (packTemplateLayer == null) return;
        for (var entry : packTemplateLayer.entrySet()) {
            // Keys are lower-cased here, so template lookups by id ignore case.
            templates.put(entry.getKey().toLowerCase(java.util.Locale.ROOT), entry.getValue());
        }
    }

    /** Rebuild {@link #achievements} from {@link #baseAchievements} with the shared-schema layer folded
     * UNDER it and the pack layer applied over. Owner-file defines win over the shared layer. Packs:
     * with user files present, pack entries only add unowned ids; in replace mode the pack definitions
     * alone form the map; otherwise pack entries override base entries per id.
     *
     * <p>Synchronized so concurrent layer installs do not interleave their re-keys.
     */
    private synchronized void applyPackLayer() {
        java.util.Map<String, AchievementDefinition> effective = new java.util.LinkedHashMap<>();
        java.util.Map<String, JsonObject> layer = packAchievementLayer;
        java.util.Map<String, AchievementDefinition> base = new java.util.LinkedHashMap<>();
        java.util.Map<String, AchievementDefinition> common = commonAchievementLayer;
        // The shared layer goes in first so the owner-file puts that follow overwrite it on a
        // matching id.
        if (common != null) base.putAll(common);     // shared layer at the bottom
        base.putAll(baseAchievements);               // owner-file defines win over the shared layer
        if (layer == null || layer.isEmpty()) {
            effective.putAll(base);
        } else {
            // Parse each raw pack entry (resolving `extends`); a per-entry failure is logged and skipped.
            java.util.Map<String, AchievementDefinition> packDefs = new java.util.LinkedHashMap<>();
            for (var entry : layer.entrySet()) {
                // Packs are keyed by the parsed id, not the layer key, so two layer entries with
                // the same id leave only the later one.
                AchievementDefinition def = safeParsePackAchievement(entry.getValue());
                if (def != null) packDefs.put(def.getId(), def);
            }
            // This test comes before packReplace, so when any user file was loaded a replace-mode
            // pack still only adds ids that no base entry defines.
            if (usingUserAchievements) {
                // User files present: pack adds only unowned ids.
                effective.putAll(base);
                for (var entry : packDefs.entrySet()) effective.putIfAbsent(entry.getKey(), entry.getValue());
            } else if (packReplace && !packDefs.isEmpty()) {
                // Explicit replace: the pack definitions alone form the map.
                effective.putAll(packDefs);
            } else {
                // Default "add": pack entries override base entries per id.
                effective.putAll(base);
                effective.putAll(packDefs);
            }
        }
        achievements.clear();
        achievements.putAll(effective);
        // Re-derive the meta/chain indexes from scratch against the new effective map.
        metaParentsByChild.clear();
        chainIndex.clear();
        validateAndIndexMeta();
        validateAndIndexChains();
        buildIndex();
    }

    /** Parse one pack-supplied achievement entry defensively: resolve an {@code extends} template
     * reference against {@link #templates}, then parse, catching anything so one bad entry can't abort
     * the re-key. */
    private AchievementDefinition safeParsePackAchievement(JsonObject json) {
        try {
            JsonObject effective = json;
            if (JsonKeys.has(json, "extends")) {
                String achId = getString(json, "id", "<no-id>");
                effective = com.eltavan.mmoskilltree.config.template.AchievementTemplateResolver
                        .resolveAchievement(achId, json, templates,
                                msg -> SafeLog.warn("[AssetPacks] " + msg));
                // An unresolved template drops only this entry; the re-key goes on.
                if (effective == null) return null;     // template could not be resolved
            }
            return parseAchievement(effective);
        } catch (Exception e) {
            SafeLog.warn("[AssetPacks] Failed to parse pack achievement: " + e.getMessage());
            return null;
        }
    }

    static AchievementDefinition parseAchievement(JsonObject json) {
        String id = getString(json, "id", null);

        if (id == null || id.isEmpty()) {
            SafeLog.warn("Achievement missing 'id'");
            return null;
        }

        // Delimiter safety (|, =, :, #).
        if (id.indexOf('|') >= 0 || id.indexOf('=') >= 0 || id.indexOf(':') >= 0 || id.indexOf('#') >= 0) {
            SafeLog.warn("Achievement ID '" + id + "' contains invalid delimiter (|=:#) - skipped");
            return null;
        }

        // announcementCommand is no longer read: an unlock's command is authored in
        // Server/EltavanCommon/FeedbackMoments/Achievement_Unlocked.json. Warn so the leaf gets removed.
        if (json.has("announcementCommand")) {
            SafeLog.warn("Achievement '" + id + "' carries '" + RETIRED_ANNOUNCEMENT_COMMAND
                    + "', which is no longer read: an unlock's command is authored once for every achievement"
                    + " in Server/EltavanCommon/FeedbackMoments/Achievement_Unlocked.json (a Command group, or a"
                    + " Variants entry with When {achievement: \"" + id + "\"} for this one alone). Remove the leaf.");
        }

        // Meta-achievement branch: a def declaring `metaChildren` is built as a meta; its objective
        // params and `triggerType` are ignored.
        java.util.List<String> metaChildren = new java.util.ArrayList<>();
        JsonArray metaChildrenArr = JsonKeys.getArray(json, "metaChildren");
        if (metaChildrenArr != null) {
            for (JsonElement el : metaChildrenArr) metaChildren.add(el.getAsString());
        }

        AchievementDefinition.Builder b;
        // A non-empty metaChildren list alone makes this a meta. An empty array falls through to
        // the triggerType path and needs a valid type.
        if (!metaChildren.isEmpty()) {
            b = AchievementDefinition.metaBuilder(id);
            b.metaChildren(metaChildren);
        } else {
            // A non-meta achievement needs a known triggerType.
            String typeStr = getString(json, "triggerType", null);
            ObjectiveType triggerType = ObjectiveType.fromString(typeStr);
            if (triggerType == null) {
                SafeLog.warn("Achievement '" + id + "' has unknown triggerType: " + typeStr);
                return null;
            }

            // A missing or unparseable requiredAmount becomes 1, because getLong swallows
            // conversion failures.
            long requiredAmount = getLong(json, "requiredAmount", 1);
            // `target` accepts the "*"/"any" wildcard (collapsed to "").
            b = AchievementDefinition.builder(id, triggerType, getTargetWildcardAware(json), requiredAmount)
                    .targets(getStringList(json, "targets"))
                    .matchMode(MatchMode.fromString(getString(json, "matchMode", "EXACT")))
                    // Optional event qualifiers.
                    .qualifier(getString(json, "qualifier", null))
                    .qualifiers(getStringList(json, "qualifiers"))
                    .qualifierMatchMode(MatchMode.fromString(
                            getString(json, "qualifierMatchMode", null), MatchMode.EXACT))
                    // Optional world-zone scope.
                    .zone(getString(json, "zone", null));
        }

        // Feat of strength: explicit `featOfStrength` (default false); a feat does not count toward the total.
        boolean featOfStrength = getBoolean(json, "featOfStrength", false);
        b.displayName(getString(json, "displayName", id))
                .titleKey(getString(json, "titleKey", null))
                .description(getString(json, "description", ""))
                .descriptionKey(getString(json, "descriptionKey", null))
                .titleArgs(getStringList(json, "titleArgs"))
                .descriptionArgs(getStringList(json, "descriptionArgs"))
                .category(getString(json, "category", "misc"))
                .subcategory(getString(json, "subcategory", ""))
                .enabled(getBoolean(json, "enabled", true))
                .requiresFeatures(getStringList(json, "requiresFeatures"))
                .sortOrder(getInt(json, "sortOrder", 0))
                .points(getInt(json, "points", 10))
                .hidden(getBoolean(json, "hidden", false))
                .serverFirst(getBoolean(json, "serverFirst", false))
                .featOfStrength(featOfStrength)
                .countsTowardTotal(!featOfStrength)
                .chainId(getString(json, "chainId", null))
                .tier(getInt(json, "tier", 0))
                .classRequired(getString(json, "classRequired", null))
                .icon(getString(json, "icon", null))
                // Optional deprecation date.
                .legacySince(getString(json, "legacySince", null));

        // Multi-criterion conditions: the structured criteria array. Each criterion is the quest
        // objective shape (type/target/targets/matchMode/qualifier/qualifiers/qualifierMatchMode/zone) plus
        // an amount and the criterion's own display fields (displayText / textKey).
        java.util.List<AchievementCriterion> criteria = new java.util.ArrayList<>();
        JsonArray criteriaArr = JsonKeys.getArray(json, "criteria");
        if (criteriaArr != null) {
            for (int i = 0; i < criteriaArr.size(); i++) {
                // The criterion's index in the authored array is passed along even when earlier
                // entries are skipped. Indices can therefore have gaps, for example 0 and 2 when
                // entry 1 has an unknown type.
                AchievementCriterion c = parseCriterion(criteriaArr.get(i).getAsJsonObject(), i);
                if (c != null) criteria.add(c);
            }
        }
        if (!criteria.isEmpty()) {
            b.criteria(criteria);
        }

        // Rewards (parsed via RewardSpecs)
        java.util.List<RewardSpec> autoRewards = new java.util.ArrayList<>();
        JsonArray autoRewardsArr = JsonKeys.getArray(json, "autoClaimRewards");
        if (autoRewardsArr != null) {
            for (JsonElement el : autoRewardsArr) {
                RewardSpec r = parseReward(el.getAsJsonObject());
                if (r != null) autoRewards.add(r);
            }
        }
        b.autoClaimRewards(autoRewards);

        java.util.List<RewardSpec> manualRewards = new java.util.ArrayList<>();
        JsonArray manualRewardsArr = JsonKeys.getArray(json, "manualClaimRewards");
        if (manualRewardsArr != null) {
            for (JsonElement el : manualRewardsArr) {
                RewardSpec r = parseReward(el.getAsJsonObject());
                if (r != null) manualRewards.add(r);
            }
        }
        b.manualClaimRewards(manualRewards);

        return b.build();
    }

    /**
     * Parse one criterion of a multi-criterion achievement condition. The shape mirrors the quest
     * objective (trigger type, targets, match modes, qualifiers, zone), plus an {@code amount} and the
     * criterion's own display fields ({@code displayText} / {@code textKey}).
     * <p>Policy: skip an unknown/typeless criterion (return {@code null}); an absent amount defaults to 1.
     */
    @javax.annotation.Nullable
    private static AchievementCriterion parseCriterion(JsonObject json, int index) {
        // "type" is read first and "triggerType" is the fallback; a criterion with neither is
        // dropped without a warning.
        String typeStr = getString(json, "type", getString(json, "triggerType", null));
        ObjectiveType triggerType = ObjectiveType.fromString(typeStr);
        if (triggerType == null) return null;
        // Prefer `amount`; fall back to `requiredAmount` when `amount` is not a primitive.
        String target = getTargetWildcardAware(json);
        long required;
        JsonElement amountEl = JsonKeys.get(json, "amount");
        // Only a primitive "amount" counts. An "amount" that is an object or array falls back to
        // requiredAmount, then to 1.
        if (amountEl != null && amountEl.isJsonPrimitive()) {
            required = getLong(json, "amount", 1);
        } else {
            required = getLong(json, "requiredAmount", 1);
        }
        MatchMode mode = MatchMode.fromString(getString(json, "matchMode", "EXACT"));
        String qualifier = getString(json, "qualifier", null);
        MatchMode qualifierMode = MatchMode.fromString(
                getString(json, "qualifierMatchMode", null), MatchMode.EXACT);
        String zone = getString(json, "zone", null);
        String displayText = getString(json, "displayText", "");
        String textKey = getString(json, "textKey", null);
        return new AchievementCriterion(
                new com.eltavan.mmoskilltree.content.objective.ObjectiveSpec(
                        triggerType, target, getStringList(json, "targets"), mode,
                        qualifier, getStringList(json, "qualifiers"), qualifierMode, required, zone),
                textKey, displayText, index);
    }

    /**
     * Parse a reward via {@link RewardSpecs}.
     */
    private static RewardSpec parseReward(JsonObject json) {
        return RewardSpecs.json().parse(json, "AchievementConfig");
    }

    private PointMilestoneReward parseMilestone(JsonObject json) {
        int threshold = getInt(json, "threshold", 0);
        // Zero, negative, missing or unparseable thresholds all default to 0 and drop the
        // milestone.
        if (threshold <= 0) return null;

        String titleKey = getString(json, "titleKey", null);
        String descriptionKey = getString(json, "descriptionKey", null);

        java.util.List<RewardSpec> autoRewards = new java.util.ArrayList<>();
        JsonArray autoRewardsArr = JsonKeys.getArray(json, "autoClaimRewards");
        if (autoRewardsArr != null) {
            for (JsonElement el : autoRewardsArr) {
                RewardSpec r = parseReward(el.getAsJsonObject());
                if (r != null) autoRewards.add(r);
            }
        }
        java.util.List<RewardSpec> manualRewards = new java.util.ArrayList<>();
        JsonArray manualRewardsArr = JsonKeys.getArray(json, "manualClaimRewards");
        if (manualRewardsArr != null) {
            for (JsonElement el : manualRewardsArr) {
                RewardSpec r = parseReward(el.getAsJsonObject());
                if (r != null) manualRewards.add(r);
            }
        }

        return new PointMilestoneReward(threshold, titleKey, descriptionKey, autoRewards,
                manualRewards);
    }

    /**
     * Validate meta definitions and build the parents-by-child reverse index. A meta with a missing or
     * disabled child is disabled; cycle detection is a 3-color DFS that disables both ends of a
     * detected back edge.
     */
    private void validateAndIndexMeta() {
        // (non-existent / disabled children) -> disable the meta.
        Set<String> toDisable = new java.util.HashSet<>();
        for (AchievementDefinition def : achievements.values()) {
            if (!def.isMeta()) continue;
            for (String child : def.getMetaChildren()) {
                AchievementDefinition childDef = achievements.get(child);
                if (childDef == null) {
                    SafeLog.warn("Meta '" + def.getId() + "' references missing child '" + child + "' - disabling meta");
                    toDisable.add(def.getId());
                    // A meta with several bad children is disabled and logged once; the remaining
                    // children are not checked.
                    break;
                }
                if (!childDef.isEnabled()) {
                    // Warn only when the meta itself is enabled; an already-disabled meta logs at info.
                    String line = "Meta '" + def.getId() + "' references disabled child '" + child + "' - disabling meta";
                    if (def.isEnabled()) SafeLog.warn(line); else SafeLog.info(line);
                    toDisable.add(def.getId());
                    break;
                }
            }
        }
        // (cycles) DFS over all metas.
        Map<String, Integer> color = new HashMap<>(); // 0=white/unvisited, 1=gray/on stack, 2=black
        for (AchievementDefinition def : achievements.values()) {
            // A meta already coloured by an earlier DFS is not revisited, so each meta is walked
            // at most once per validation.
            if (def.isMeta() && color.getOrDefault(def.getId(), 0) == 0) {
                detectCycle(def.getId(), color, toDisable);
            }
        }
        // Materialize disables.
        for (String id : toDisable) {
            AchievementDefinition old = achievements.get(id);
            if (old == null) continue;
            // Rebuild as a disabled meta, keeping every other field.
            AchievementDefinition.Builder b = AchievementDefinition.metaBuilder(id)
                    .displayName(old.getDisplayName()).titleKey(old.getTitleKey()).description(old.getDescription())
                    .descriptionKey(old.getDescriptionKey()).titleArgs(old.getTitleArgs())
                    .descriptionArgs(old.getDescriptionArgs())
                    .category(old.getCategory()).subcategory(old.getSubcategory()).enabled(false)
                    .requiresFeatures(old.getRequiresFeatures())
                    .sortOrder(old.getSortOrder()).points(old.getPoints())
                    .hidden(old.isHiddenFlagRaw()).requirePrerequisites(old.isRequirePrerequisites())
                    .serverFirst(old.isServerFirst()).featOfStrength(old.isFeatOfStrength())
                    .countsTowardTotal(old.isCountsTowardTotal())
                    .metaChildren(old.getMetaChildren())
                    .autoClaimRewards(old.getAutoClaimRewards()).manualClaimRewards(old.getManualClaimRewards())
                    .announcement(old.getAnnouncement()).chainId(old.getChainId()).tier(old.getTier())
                    .classRequired(old.getClassRequired()).icon(old.getIcon())
                    .legacySince(old.getLegacySince())
                    .claimAddedOn(old.getClaimAddedOn());
            achievements.put(id, b.build());
        }
        // Build the parents-by-child index ONLY from available metas.
        for (AchievementDefinition def : achievements.values()) {
            // Only available metas are indexed, so a child never reports a parent that was
            // disabled above.
            if (def.isMeta() && def.isAvailable()) {
                for (String child : def.getMetaChildren()) {
                    metaParentsByChild.computeIfAbsent(child, k -> new java.util.ArrayList<>()).add(def.getId());
                }
            }
        }
    }

    /**
     * Gray (1) marks a node on the current DFS path. Finding a gray child means a back edge, and
     * both the node and that child are disabled. Non-meta or missing children are marked black
     * straight away because they have no children to follow.
     */
    private void detectCycle(String id, Map<String, Integer> color, Set<String> toDisable) {
        color.put(id, 1);
        AchievementDefinition def = achievements.get(id);
        if (def != null && def.isMeta()) {
            for (String child : def.getMetaChildren()) {
                int c = color.getOrDefault(child, 0);
                // A self-reference also lands here: the node is gray when its own id appears among
                // its children.
                if (c == 1) {
                    SafeLog.warn("Meta cycle detected involving '" + id + "' <-> '" + child + "' - disabling both");
                    toDisable.add(id);
                    toDisable.add(child);
                } else if (c == 0) {
                    AchievementDefinition childDef = achievements.get(child);
                    if (childDef != null && childDef.isMeta()) {
                        detectCycle(child, color, toDisable);
                    } else {
                        color.put(child, 2);
                    }
                }
            }
        }
        color.put(id, 2);
    }

    /**
     * Validate and index tiered chains. Available, chained achievements are grouped by
     * {@code chainId} and ordered by {@code tier}. A chain with a non-positive or duplicate tier is
     * warned and left out of the index; non-contiguous tiers are warned but still indexed.
     */
    private void validateAndIndexChains() {
        Map<String, List<AchievementDefinition>> byChain = new HashMap<>();
        for (AchievementDefinition def : achievements.values()) {
            if (!def.isAvailable() || !def.isInChain()) continue;
            byChain.computeIfAbsent(def.getChainId(), k -> new ArrayList<>()).add(def);
        }
        for (Map.Entry<String, List<AchievementDefinition>> e : byChain.entrySet()) {
            // The defines of one chain, ordered by tier.
            List<AchievementDefinition> list = e.getValue();
            // Sorting by tier first lets a duplicate show up as a repeated value. It also makes
            // the contiguity check below a straight index comparison.
            list.sort((a, b) -> Integer.compare(a.getTier(), b.getTier()));
            // Reject (warn, leave unindexed) a chain with an invalid tier set.
            boolean valid = true;
            Set<Integer> seenTiers = new HashSet<>();
            for (int i = 0; i < list.size(); i++) {
                AchievementDefinition d = list.get(i);
                if (d.getTier() <= 0) {
                    SafeLog.warn("Chain '" + e.getKey() + "' member '" + d.getId()
                            + "' has invalid tier " + d.getTier() + " - chain index skipped");
                    valid = false;
                    break;
                }
                if (!seenTiers.add(d.getTier())) {
                    SafeLog.warn("Chain '" + e.getKey() + "' has duplicate tier " + d.getTier()
                            + " - chain index skipped");
                    valid = false;
                    break;
                }
            }
            if (valid && !list.isEmpty()) {
                // Warn on the first gap in the tier sequence; the chain is indexed regardless.
                for (int i = 0; i < list.size(); i++) {
                    // Tiers should run 1, 2, 3…; for example, tiers [1, 2, 4] warn "expected 3,
                    // got 4" but the chain is still indexed.
                    if (list.get(i).getTier() != i + 1) {
                        SafeLog.warn("Chain '" + e.getKey() + "' has non-contiguous tiers (expected "
                                + (i + 1) + ", got " + list.get(i).getTier() + ")");
                        break;
                    }
                }
                // The sorted list is published unmodifiable, so getChain can return it without
                // copying.
                chainIndex.put(e.getKey(), java.util.Collections.unmodifiableList(list));
            }
        }
    }

    /**
     * Publish the current achievements and milestones to the engine, the zone-scoped objective types,
     * and rebuild the quest-completion feat list.
     */
    private void buildIndex() {
        com.eltavan.mmoskilltree.achievement.MmoAchievementEngine.publish(achievements.values(), pointMilestones);
        // The objective types whose criteria declare a world zone.
        java.util.EnumSet<ObjectiveType> zoneScoped = java.util.EnumSet.noneOf(ObjectiveType.class);
        for (AchievementDefinition def : achievements.values()) {
            if (!def.isAvailable() || def.isMeta()) continue;
            for (AchievementCriterion c : def.getCriteria()) {
                // Only available non-meta defines add zone-scoped types; metas and disabled
                // defines do not.
                if (c.spec().zone() != null) zoneScoped.add(c.getTriggerType());
            }
        }
        com.eltavan.mmoskilltree.content.objective.ZoneScopeIndex.publishAchievementScoped(zoneScoped);
        // Index the quest-completion feats: available, non-meta feats whose every criterion is a
        // complete_quest with a non-empty target.
        java.util.List<AchievementDefinition> feats = new java.util.ArrayList<>();
        for (AchievementDefinition def : achievements.values()) {
            if (!def.isAvailable() || !def.isFeatOfStrength() || def.isMeta()) continue;
            // An empty criteria list is excluded here, because the loop below would otherwise
            // leave it true.
            boolean allQuestTargets = !def.getCriteria().isEmpty();
            for (AchievementCriterion c : def.getCriteria()) {
                if (c.getTriggerType() != ObjectiveType.COMPLETE_QUEST || c.getTarget().isEmpty()) {
                    allQuestTargets = false;
                    break;
                }
            }
            if (allQuestTargets) feats.add(def);
        }
        // A new unmodifiable list is assigned to the volatile field, so readers see either the old
        // or the new list whole.
        questCompletionFeats = java.util.Collections.unmodifiableList(feats);
    }

    /** The quest-completion feats. Cross-category. */
    public java.util.List<AchievementDefinition> getQuestCompletionFeats() {
        return questCompletionFeats;
    }

    // =========================================================================
    // GETTERS
    // =========================================================================

    public AchievementDefinition getAchievement(String id) {
        return achievements.get(id);
    }

    public Map<String, AchievementDefinition> getAllAchievements() {
        // The unmodifiable view stays live over the concurrent map, so iterating it after a re-key
        // sees the new contents.
        return Collections.unmodifiableMap(achievements);
    }

    public List<AchievementDefinition> getAchievementsByCategory(String category) {
        List<AchievementDefinition> result = new ArrayList<>();
        for (AchievementDefinition def : achievements.values()) {
            if (def.isAvailable() && def.getCategory().equalsIgnoreCase(category)) {
                result.add(def);
            }
        }
        result.sort((a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder()));
        return result;
    }

    /**
     * The defines in one SUBCATEGORY row of a category tab, ordered by sortOrder.
     * Empty {@code subcategory} = the category's uncategorized defines.
     */
    public List<AchievementDefinition> getAchievementsBySubcategory(String category, String subcategory) {
        List<AchievementDefinition> result = new ArrayList<>();
        for (AchievementDefinition def : achievements.values()) {
            if (!def.isAvailable() || !def.getCategory().equalsIgnoreCase(category)) continue;
            if (!def.getSubcategory().equalsIgnoreCase(subcategory)) continue;
            result.add(def);
        }
        result.sort((a, b) -> Integer.compare(a.getSortOrder(), b.getSortOrder()));
        return result;
    }

    /**
     * Get the category names (lower-case) that have available defines: categories in the merged
     * categoryOrder first, then the built-in floor (combat, gathering, crafting, leveling, mastery,
     * quests, exploration, misc), then any other category alphabetically.
     */
    public List<String> getActiveCategories() {
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (AchievementDefinition def : achievements.values()) {
            if (def.isAvailable()) seen.add(def.getCategory().toLowerCase(java.util.Locale.ROOT));
        }
        List<String> sorted = new ArrayList<>(seen);
        sorted.sort((a, b) -> {
            int ao = lookupOrder(a);
            int bo = lookupOrder(b);
            if (ao != bo) return Integer.compare(ao, bo);
            // Ties happen only among unknown, unlisted categories (rank 1008), which then sort
            // alphabetically.
            return a.compareTo(b); // equal ranks -> alphabetical
        });
        return sorted;
    }

    /** The merged cross-category tab order: owner-file entries first, then the asset layer's. */
    public List<String> getCategoryOrder() {
        return java.util.Collections.unmodifiableList(categoryOrder);
    }

    /**
     * A category tab's icon item id from the merged taxonomy, or null when none is authored.
     */
    public @Nullable String getCategoryIcon(@Nullable String category) {
        if (category == null || category.isEmpty()) return null;
        return categoryIcons.get(category.toLowerCase(java.util.Locale.ROOT));
    }

    /** A category's authored display-name key, or null when none is authored. */
    public @Nullable String getCategoryTitleKey(@Nullable String category) {
        if (category == null || category.isEmpty()) return null;
        return categoryTitleKeys.get(category.toLowerCase(java.util.Locale.ROOT));
    }

    /** The subcategories (lower-case) with at least one available def in {@code category}: those in the
     * explicit subcategoryOrder first, in that order, then the rest alphabetically. The uncategorized
     * bucket (empty subcategory) is not included. */
    public List<String> getActiveSubcategories(String category) {
        String catLower = category.toLowerCase(java.util.Locale.ROOT);
        java.util.Set<String> seen = new java.util.LinkedHashSet<>();
        for (AchievementDefinition def : achievements.values()) {
            if (!def.isAvailable() || !def.getCategory().equalsIgnoreCase(catLower)) continue;
            String sub = def.getSubcategory();
            if (sub == null || sub.isEmpty()) continue;
            seen.add(sub.toLowerCase(java.util.Locale.ROOT));
        }
        List<String> explicit = subcategoryOrder.get(catLower);
        List<String> result = new ArrayList<>();
        if (explicit != null) {
            // remove() both picks out active entries in explicit order and keeps them from
            // repeating in the alphabetical tail. Listed subcategories with no available define
            // are omitted.
            for (String s : explicit) if (seen.remove(s)) result.add(s);
        }
        // Unlisted active subcategories, alphabetical.
        List<String> remaining = new ArrayList<>(seen);
        java.util.Collections.sort(remaining);
        result.addAll(remaining);
        return result;
    }

    /** The authored subcategory order for a category (lower-case ids), unfiltered. */
    public List<String> getSubcategoryOrder(String category) {
        List<String> list = subcategoryOrder.get(category.toLowerCase(java.util.Locale.ROOT));
        return list != null ? java.util.Collections.unmodifiableList(list) : java.util.Collections.emptyList();
    }

    /** Tab-ordering rank: the categoryOrder index when listed, else 1000 plus the built-in floor rank. */
    private int lookupOrder(String category) {
        int idx = categoryOrder.indexOf(category);
        if (idx >= 0) return idx;
        // Ranks ≥ 1000 sort after every listed tab; for example, an unlisted "crafting" ranks 1002
        // and an unknown "pets" ranks 1008.
        return 1000 + getBuiltinCategoryOrder(category); // after all explicitly ordered tabs
    }

    /** The built-in achievement-category floor order; 8 for any other category. */
    private static int getBuiltinCategoryOrder(String category) {
        return switch (category) {
            case "combat" -> 0;
            case "gathering" -> 1;
            case "crafting" -> 2;
            case "leveling" -> 3;
            case "mastery" -> 4;
            case "quests" -> 5;
            case "exploration" -> 6;
            case "misc" -> 7;
            default -> 8; // unknowns after every floor tab
        };
    }

    public List<PointMilestoneReward> getPointMilestones() {
        // The view wraps the live list and reflects later rebuilds.
        return Collections.unmodifiableList(pointMilestones);
    }

    @javax.annotation.Nullable
    public PointMilestoneReward getPointMilestone(int threshold) {
        for (PointMilestoneReward m : pointMilestones) {
            if (m.getThreshold() == threshold) return m;
        }
        return null;
    }

    public int getAchievementCount() {
        return achievements.size();
    }

    /** The validated meta parents of a child achievement, or an empty list. */
    public List<String> getMetaParentsForChild(String childId) {
        List<String> parents = metaParentsByChild.get(childId);
        return parents == null ? Collections.<String>emptyList() : Collections.unmodifiableList(parents);
    }

    // =========================================================================
    // Tiered chains
    // =========================================================================

    /** The ordered members of a chain (tier-ascending), or an empty list when the id is unknown/invalid. */
    public List<AchievementDefinition> getChain(@Nullable String chainId) {
        if (chainId == null || chainId.isEmpty()) return Collections.emptyList();
        List<AchievementDefinition> list = chainIndex.get(chainId);
        return list != null ? list : Collections.emptyList();
    }

    /** The ordered chain an achievement belongs to (tier-ascending), or an empty list when the
     * achievement is not in a chain. */
    public List<AchievementDefinition> getChainForAchievement(@Nullable String achievementId) {
        if (achievementId == null) return Collections.emptyList();
        AchievementDefinition def = achievements.get(achievementId);
        if (def == null || !def.isInChain()) return Collections.emptyList();
        return getChain(def.getChainId());
    }

    /** All validated chains, keyed by chainId (tier-ascending). Unmodifiable. */
    public Map<String, List<AchievementDefinition>> getAllChains() {
        return Collections.unmodifiableMap(chainIndex);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    @javax.annotation.Nullable
    private static String getString(JsonObject json, String key, @javax.annotation.Nullable String defaultValue) {
        JsonElement e = JsonKeys.get(json, key);
        // getAsString on an array or object element throws; callers in parseAchievement let that
        // drop the whole entry.
        return e == null || e.isJsonNull() ? defaultValue : e.getAsString();
    }

    /**
     * {@code target} with the wildcard folded in: {@code "*"} / {@code "any"} collapse to {@code ""},
     * which the objective engine matches as any value.
     */
    private static String getTargetWildcardAware(JsonObject json) {
        String t = getString(json, "target", "");
        // "any" matches case-insensitively, while "*" must match exactly.
        return ("*".equals(t) || "any".equalsIgnoreCase(t)) ? "" : t;
    }

    private static int getInt(JsonObject json, String key, int defaultValue) {
        JsonElement el = JsonKeys.get(json, key);
        if (el == null || el.isJsonNull()) return defaultValue;
        // A malformed value falls back to the default rather than failing the whole definition.
        try { return el.getAsInt(); } catch (Exception e) { return defaultValue; }
    }

    private static long getLong(JsonObject json, String key, long defaultValue) {
        JsonElement el = JsonKeys.get(json, key);
        if (el == null || el.isJsonNull()) return defaultValue;
        try { return el.getAsLong(); } catch (Exception e) { return defaultValue; }
    }

    private static boolean getBoolean(JsonObject json, String key, boolean defaultValue) {
        JsonElement el = JsonKeys.get(json, key);
        if (el == null || el.isJsonNull()) return defaultValue;
        try { return el.getAsBoolean(); } catch (Exception e) { return defaultValue; }
    }

    /** Read an optional string-array field (case-kept, trimmed). String items only; a bare string folds to a one-element list; empty/absent -> empty list. */
    private static List<String> getStringList(JsonObject json, String key) {
        JsonElement el = JsonKeys.get(json, key);
        if (el == null || el.isJsonNull()) return java.util.Collections.emptyList();
        List<String> out = new ArrayList<>();
        if (el.isJsonArray()) {
            for (JsonElement e : el.getAsJsonArray()) {
                if (e.isJsonPrimitive()) {
                    String s = e.getAsString();
                    // Blank items are dropped and the others trimmed. Non-primitive array items
                    // are ignored.
                    if (s != null && !s.trim().isEmpty()) out.add(s.trim());
                }
            }
        } else if (el.isJsonPrimitive()) {
            String s = el.getAsString();
            if (s != null && !s.trim().isEmpty()) out.add(s.trim());
        }
        return out;
    }
}
