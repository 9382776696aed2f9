/*
 * Writes the token item JSON files and their quality JSON files under a resource root, and builds
 * the matching English language entries. main picks the root and calls generateAll, which creates
 * both directories, writes the four quality files, then writes one item file per entry in
 * XpTokenDefaults.getAllDefaults() through buildItemJson. Each item's quality, model and texture
 * come from its id suffix and its definition's type and scope. generateEnglishLangEntries walks
 * the same defaults and fills the same "items.<id>.name" and ".description" keys that
 * buildItemJson puts in TranslationProperties, so the two must stay in step.
 */
package com.eltavan.mmoskilltree.xptoken;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.eltavan.mmoskilltree.boost.BoostScope;
import com.eltavan.mmoskilltree.boost.BoostTokenTier;
import com.eltavan.mmoskilltree.config.defaults.XpTokenDefaults;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Generator utility to create all unified XP + Boost Token JSON item files.
 * 
 * Generates token items in:
 * - Server/Item/Items/Consumables/XpTokens/
 * - Server/Item/Qualities/
 * 
 * Run this as a standalone main method to generate all files.
 */
public class XpTokenItemGenerator {

    /**
     * One pretty-printing Gson is shared by every write, so the generated files are indented and
     * readable.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private final Path resourceRoot;

    public XpTokenItemGenerator(Path resourceRoot) {
        this.resourceRoot = resourceRoot;
    }

    /**
     * Generate all token item JSON files and quality files.
     * @return Number of files generated
     */
    public int generateAll() throws IOException {
        int count = 0;
        // Both paths resolve against resourceRoot, so a relative root is taken from the working
        // directory.
        Path itemDir = resourceRoot.resolve("Server/Item/Items/Consumables/XpTokens");
        Path qualityDir = resourceRoot.resolve("Server/Item/Qualities");
        Files.createDirectories(itemDir);
        Files.createDirectories(qualityDir);

        // Generate quality files
        generateQualityFiles(qualityDir);
        // Hard-coded to match the four rows of the qualities table in generateQualityFiles; the
        // total is off if a row is added or removed.
        count += 4;

        // Generate item files from XpTokenDefaults
        Map<String, XpTokenDefinition> allDefs = XpTokenDefaults.getAllDefaults();
        // Each definition yields exactly one file named after its map key, so the returned count
        // is four plus the number of defaults.
        for (Map.Entry<String, XpTokenDefinition> entry : allDefs.entrySet()) {
            String itemId = entry.getKey();
            XpTokenDefinition def = entry.getValue();

            JsonObject json = buildItemJson(itemId, def);

            Path filePath = itemDir.resolve(itemId + ".json");
            // FileWriter truncates an existing file, so running again overwrites earlier output
            // instead of appending to it.
            try (Writer writer = new FileWriter(filePath.toFile())) {
                GSON.toJson(json, writer);
            }
            count++;
        }

        return count;
    }

    /**
     * Generate custom quality files for token rarity tiers.
     */
    private void generateQualityFiles(Path qualityDir) throws IOException {
        // Each row holds the quality id, which is also the file name, then the display name, the
        // colour and the sort order as text.
        String[][] qualities = {
            {"MMO_XpToken_Common",   "Common",   "#b0b0b0", "1"},
            {"MMO_XpToken_Uncommon", "Uncommon", "#44ff44", "2"},
            {"MMO_XpToken_Rare",     "Rare",     "#4488ff", "3"},
            {"MMO_XpToken_Epic",     "Epic",     "#aa44ff", "4"},
        };

        for (String[] q : qualities) {
            JsonObject json = new JsonObject();
            json.addProperty("Id", q[0]);
            json.addProperty("DisplayName", q[1]);
            json.addProperty("Color", q[2]);
            // The sort order is parsed so the JSON holds a number, not a string.
            json.addProperty("SortOrder", Integer.parseInt(q[3]));

            Path filePath = qualityDir.resolve(q[0] + ".json");
            try (Writer writer = new FileWriter(filePath.toFile())) {
                GSON.toJson(json, writer);
            }
        }
    }

    /**
     * Build JSON for a single token item.
     */
    private JsonObject buildItemJson(String itemId, XpTokenDefinition def) {
        JsonObject json = new JsonObject();

        // TranslationProperties
        JsonObject translation = new JsonObject();
        // These keys must match the ones generateEnglishLangEntries writes, or the item shows
        // untranslated keys.
        translation.addProperty("Name", "items." + itemId + ".name");
        translation.addProperty("Description", "items." + itemId + ".description");
        json.add("TranslationProperties", translation);

        // Vanilla quality
        json.addProperty("Quality", getVanillaQuality(itemId, def));

        // All tokens use the universal potion model
        String qualityId = getQualityId(itemId, def);
        // The model follows the derived quality: Common gets the small potion, Uncommon and Rare
        // the normal one, Epic the large one.
        json.addProperty("Model", getModelPath(qualityId));
        json.addProperty("Texture", "Items/Consumables/XpTokens/" + getTextureColor(def) + ".png");

        // Interactions - consumable
        JsonObject interactions = new JsonObject();
        JsonObject secondary = new JsonObject();
        JsonArray interactionArray = new JsonArray();

        JsonObject charging = new JsonObject();
        charging.addProperty("Type", "Charging");
        charging.addProperty("FailOnDamage", true);
        charging.addProperty("HorizontalSpeedMultiplier", 0.5);

        JsonObject next = new JsonObject();
        JsonObject consumeAction = new JsonObject();
        consumeAction.addProperty("Type", "mmo_xp_token_consume");
        // The consume action sits inside the Charging interaction's Next object, so it runs only
        // after charging, which fails on damage and halves horizontal speed.
        next.add("1.0", consumeAction);
        charging.add("Next", next);

        interactionArray.add(charging);
        secondary.add("Interactions", interactionArray);
        interactions.add("Secondary", secondary);
        json.add("Interactions", interactions);

        // Tags
        JsonObject tags = new JsonObject();
        JsonArray typeTag = new JsonArray();
        typeTag.add("Consumable");
        tags.add("Type", typeTag);
        JsonArray familyTag = new JsonArray();
        familyTag.add("XpToken");
        tags.add("Family", familyTag);
        json.add("Tags", tags);

        return json;
    }

    /**
     * Determine the quality ID (for model/texture selection) based on item type.
     */
    private String getQualityId(String itemId, XpTokenDefinition def) {
        // Flat tokens are matched by the "_" plus tier suffix at the end of the id, in enum order,
        // and the first hit wins. For example, an id ending in "_Relic" matches RELIC, whose
        // quality is "Epic", giving "MMO_XpToken_Epic".
        if (def.getType() == XpTokenType.FLAT_XP) {
            for (XpTokenTier tier : XpTokenTier.values()) {
                if (itemId.endsWith("_" + tier.getItemIdSuffix())) {
                    return "MMO_XpToken_" + tier.getQuality();
                }
            }
        } else {
            // Boost tokens are matched on the tier's display name instead of a separate suffix.
            for (BoostTokenTier tier : BoostTokenTier.values()) {
                if (itemId.endsWith("_" + tier.getDisplayName())) {
                    return getBoostTierQuality(tier);
                }
            }
        }
        // Any id whose ending matches no tier falls back to Common.
        return "MMO_XpToken_Common";
    }

    private String getBoostTierQuality(BoostTokenTier tier) {
        // The switch has no default, so adding a BoostTokenTier constant stops compilation until
        // it is mapped here. GRAND and EPIC share the top quality.
        return switch (tier) {
            case MINOR -> "MMO_XpToken_Common";
            case STANDARD -> "MMO_XpToken_Uncommon";
            case MAJOR -> "MMO_XpToken_Rare";
            case GRAND, EPIC -> "MMO_XpToken_Epic";
        };
    }

    /**
     * Map custom quality to vanilla quality for Quality field.
     */
    private String getVanillaQuality(String itemId, XpTokenDefinition def) {
        String qualityId = getQualityId(itemId, def);
        // Drops the "MMO_XpToken_" prefix to get the vanilla quality name, with Common for
        // anything unknown.
        return switch (qualityId) {
            case "MMO_XpToken_Common" -> "Common";
            case "MMO_XpToken_Uncommon" -> "Uncommon";
            case "MMO_XpToken_Rare" -> "Rare";
            case "MMO_XpToken_Epic" -> "Epic";
            default -> "Common";
        };
    }

    /**
     * Get the texture color family based on definition type.
     */
    private String getTextureColor(XpTokenDefinition def) {
        // Flat tokens are Blue, ALL_PLAYERS boosts are Purple, and every other boost, including
        // one with a null scope, is Green.
        if (def.getType() == XpTokenType.FLAT_XP) {
            return "Blue";
        }
        if (def.getScope() == BoostScope.ALL_PLAYERS) {
            return "Purple";
        }
        return "Green";
    }

    /**
     * Get the model path based on quality tier.
     * All tokens use the universal potion model with different sizes based on quality.
     */
    private String getModelPath(String qualityId) {
        return switch (qualityId) {
            case "MMO_XpToken_Common" -> "Items/Consumables/XpTokens/Potion_Small.blockymodel";
            case "MMO_XpToken_Uncommon", "MMO_XpToken_Rare" -> "Items/Consumables/XpTokens/Potion.blockymodel";
            case "MMO_XpToken_Epic" -> "Items/Consumables/XpTokens/Potion_Large.blockymodel";
            default -> "Items/Consumables/XpTokens/Potion.blockymodel";
        };
    }

    /**
     * Get the boost target model suffix.
     */
    private String getBoostTargetModelSuffix(XpTokenDefinition def) {
        String target = def.getBoostTarget();
        if (target == null) return "All";
        return switch (target.toLowerCase(Locale.ROOT)) {
            case "all" -> "All";
            case "gathering" -> "Gathering";
            case "combat" -> "Combat";
            case "crafting" -> "Crafting";
            default -> SkillRegistry.getInstance().getDisplayName(target);
        };
    }

    // ========== ENGLISH LANG GENERATION ==========

    /**
     * Generate English language entries for all token items.
     */
    public static Map<String, String> generateEnglishLangEntries() {
        // A LinkedHashMap keeps entries in the order the defaults map iterates, so the printed
        // lang lines follow that order.
        Map<String, String> entries = new LinkedHashMap<>();
        Map<String, XpTokenDefinition> allDefs = XpTokenDefaults.getAllDefaults();

        for (var entry : allDefs.entrySet()) {
            String itemId = entry.getKey();
            XpTokenDefinition def = entry.getValue();

            if (def.getType() == XpTokenType.FLAT_XP) {
                // A null skill id gives "Unknown" instead of a registry lookup.
                String skillName = def.getSkillId() != null ? SkillRegistry.getInstance().getDisplayName(def.getSkillId()) : "Unknown";
                String tierName = getTierDisplayName(itemId);
                String name = skillName + " XP " + tierName;
                // Locale.ROOT with "%,d" always groups with commas, so 1500 XP prints as "1,500"
                // whatever the machine's locale.
                String desc = "Consume to gain " + String.format(Locale.ROOT, "%,d", def.getXpAmount()) + " " + skillName + " XP.";
                entries.put("items." + itemId + ".name", name);
                entries.put("items." + itemId + ".description", desc);
            } else {
                String tierName = getBoostTierName(itemId);
                String targetName = getBoostTargetDisplayName(def);
                // "Global " carries its own trailing space, so player-scoped names get no double
                // space.
                String scopeName = def.getScope() == BoostScope.ALL_PLAYERS ? "Global " : "";
                // The result is tier, optional "Global ", target, then "XP Boost".
                String name = tierName + " " + scopeName + targetName + " XP Boost";
                String multStr = formatMult(def.getMultiplier());
                String desc = "Consume to activate a " + multStr + "x " + targetName + " XP boost for " + def.getDurationMinutes() + " minutes.";
                entries.put("items." + itemId + ".name", name);
                entries.put("items." + itemId + ".description", desc);
            }
        }

        return entries;
    }

    private static String getTierDisplayName(String itemId) {
        for (XpTokenTier tier : XpTokenTier.values()) {
            if (itemId.endsWith("_" + tier.getItemIdSuffix())) return tier.getDisplayName();
        }
        // Ids with no recognised tier suffix are named "Token".
        return "Token";
    }

    private static String getBoostTierName(String itemId) {
        for (BoostTokenTier tier : BoostTokenTier.values()) {
            if (itemId.endsWith("_" + tier.getDisplayName())) return tier.getDisplayName();
        }
        // Boost ids with no recognised tier name are named "Standard".
        return "Standard";
    }

    private static String getBoostTargetDisplayName(XpTokenDefinition def) {
        String target = def.getBoostTarget();
        if (target == null) return "All";
        // Group targets match case-insensitively to fixed names; any other value is taken as a
        // skill id and looked up in SkillRegistry. A null target reads "All".
        return switch (target.toLowerCase(Locale.ROOT)) {
            case "all" -> "All";
            case "gathering" -> "Gathering";
            case "combat" -> "Combat";
            case "crafting" -> "Crafting";
            default -> SkillRegistry.getInstance().getDisplayName(target);
        };
    }

    private static String formatMult(double mult) {
        // Whole multipliers lose their decimal part, so 2.0 prints "2" while 1.5 stays "1.5".
        if (mult == Math.floor(mult)) return String.valueOf((int) mult);
        return String.valueOf(mult);
    }

    // ========== MAIN METHOD FOR STANDALONE EXECUTION ==========

    public static void main(String[] args) throws IOException {
        Path resourceRoot;
        // The first argument, if given, overrides the default root.
        if (args.length > 0) {
            resourceRoot = Path.of(args[0]);
        } else {
            resourceRoot = Path.of("src/main/resources");
        }

        System.out.println("Generating XP token items to: " + resourceRoot);
        XpTokenItemGenerator generator = new XpTokenItemGenerator(resourceRoot);
        int count = generator.generateAll();
        System.out.println("Generated " + count + " files.");

        // Lang entries go to standard output as key=value lines; no file is written for them.
        System.out.println("\n=== English Language Entries (items.lang) ===\n");
        Map<String, String> langEntries = generateEnglishLangEntries();
        for (var entry : langEntries.entrySet()) {
            System.out.println(entry.getKey() + "=" + entry.getValue());
        }
        System.out.println("\nTotal lang entries: " + langEntries.size());
    }
}
