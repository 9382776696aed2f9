/*
 * Sorts one migrated file into a report finding, or null when the report stays silent on it.
 * Owner-folder files enter through classifyOwner and pack files through classifyPack. Each entry
 * point turns backslashes into slashes, sends the path through a chain of name and path tests in
 * which the first match decides the finding, and then layers the retired reputation factor check
 * on top of whatever that chain returned. File text is read lazily through a Supplier. Several
 * tests parse the same text again through parseObject, and raw-text probes keep files that cannot
 * match from being parsed at all. The class keeps no mutable state: its fields are sample target
 * shapes, report sentences and key lists.
 */
package com.eltavan.mmoskilltree.migrate;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.eltavan.mmoskilltree.ability.catalog.AbilityTopLevelRenames;
import com.eltavan.mmoskilltree.content.SharedSchemaJson;
import com.eltavan.mmoskilltree.content.reward.RewardSpecs;
import com.eltavan.mmoskilltree.util.JsonKeys;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Sorts one file from a pack or an owner folder into a {@link MigrationFinding}.
 */
public final class MigrationClassifier {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private MigrationClassifier() {}

    /** The world-rules owner overlay in its current shape. */
    private static final String WORLD_RULES_SHAPE = """
            {
              "schemaVersion": 1,
              "rules": {
                "<id>": { "Where": { "Match": ["Dungeon_*"] }, "Rules": { "XpMultiplier": 0.0 } }
              }
            }""";

    /**
     * The standalone world-rule asset, one per rule under {@code Server/MMOSkillTree/WorldRules/}: the
     * rule body sits at the top level rather than under a {@code rules} map.
     */
    private static final String WORLD_RULE_ASSET_SHAPE = """
            {
              "Name": "My_Rule",
              "Where": { "Match": ["Dungeon_*"] },
              "Rules": { "XpMultiplier": 0.0 }
            }""";

    /**
     * Target shape shown beside pack mastery findings: files in the mastery template store,
     * unreadable mastery files, and files that still carry pre-1.6.0 mastery cues.
     */
    private static final String MASTERY_ASSET_SHAPE = """
            {
              "Target": "skill:SWORDS",
              "Requires": { "Factors": [ { "Factor": "hytale:stat", "Param": "MMO_Level_SWORDS", "Min": 16 } ] },
              "Nodes": {
                "my_t1": {
                  "Tier": 1,
                  "Cost": { "Currencies": { "mastery_point": 3 } },
                  "Modifiers": [ { "Shape": "PERCENT", "ParamKey": "damage", "Value": 0.08, "TargetSkill": "SWORDS" } ]
                }
              }
            }""";

    /**
     * Target shape for a backed-up mastery.json residue. Its schemaVersion of 3 is the same number
     * classifyLegacyOverlay treats as current for mastery.json.
     */
    private static final String MASTERY_OVERLAY_SHAPE = """
            {
              "schemaVersion": 3,
              "tracks": {
                "<id>": { "Nodes": { "<nodeId>": { "Cost": { "Currencies": { "mastery_point": 5 } } } } }
              }
            }""";

    /**
     * Target shape for pack class files and for files in the class template store.
     */
    private static final String CLASS_ASSET_SHAPE = """
            {
              "Icon": "Icon_Class",
              "Requires": { "Factors": [ { "Factor": "hytale:stat", "Param": "MMO_CombatLevel", "Min": 10 } ] },
              "Grants": { "XpMultipliers": { "SWORDS": 1.1 } },
              "Advancements": { "adv_1": { "Requires": {}, "Grants": {} } }
            }""";

    /**
     * Target shape for a backed-up classes.json residue. Its schemaVersion of 2 is the same number
     * classifyLegacyOverlay treats as current for classes.json.
     */
    private static final String CLASSES_OVERLAY_SHAPE = """
            {
              "schemaVersion": 2,
              "classes": {
                "<id>": { "Grants": { "XpMultipliers": { "SWORDS": 1.2 } } }
              }
            }""";

    /**
     * Target shape for the ability-overrides owner file, whether it is unreadable or still authors
     * an Effects list, and for a backed-up abilities.json residue.
     */
    private static final String ABILITY_OVERRIDES_SHAPE = """
            {
              "schemaVersion": 1,
              "abilities": {
                "<ability_id>": { "Cooldown": { "Ms": 5000 } }
              }
            }""";

    /** The pack-ability asset: its whole cast chain lives under one {@code Body}. */
    private static final String ABILITY_ASSET_SHAPE = """
            {
              "Name": "My_Ability",
              "Identity": { "TitleKey": "ability.my_ability.name" },
              "Cooldown": { "Ms": 8000 },
              "Body": { "Interactions": [ { "Type": "MmoZone", "Radius": 4.0 } ] }
            }""";

    /** One placement asset, PascalCase. */
    private static final String PLACEMENT_SHAPE = """
            {
              "Identity": { "NpcId": "my_guide" },
              "Where": { "Match": ["*"] },
              "Anchor": { "Coords": { "X": 0, "Y": 70, "Z": 0 } },
              "Interact": { "Dialogue": "My_Guide_Intro" }
            }""";

    /** The dialogue asset shape: PascalCase, declared sections. */
    private static final String DIALOGUE_SHAPE = """
            {
              "Name": "My_Dialogue",
              "Start": { "Fallback": "greet" },
              "Nodes": { "greet": { "TextKey": "dialogue.my_dialogue.greet" } }
            }""";

    /**
     * Owner file names are compared against a path's file name after it has been lower-cased with
     * Locale.ROOT, so every one of these constants has to stay lower-case or it will never match.
     */
    private static final String DIALOGUES_OWNER_FILE = "dialogues.json";
    private static final String ABILITIES_OWNER_FILE = "abilities.json";
    private static final String ABILITY_OVERRIDES_FILE = "ability-overrides.json";
    private static final String WORLD_RULES_FILE = "world-rules.json";
    private static final String MASTERY_OWNER_FILE = "mastery.json";
    private static final String CLASSES_OWNER_FILE = "classes.json";
    /**
     * database.json is reported only when it names a backend other than ECS. See classifyDatabase.
     */
    private static final String DATABASE_FILE = "database.json";

    /** The pre-1.6.0 keys inside a flat {@code tracks} entry. */
    private static final List<String> LEGACY_MASTERY_TRACK_KEYS = List.of(
            "extends", "params", "nodeOverrides", "extraNodes",
            "target", "nodes", "displayName", "disabled");

    /** The pre-1.6.0 keys inside a flat {@code classes} entry. */
    private static final List<String> LEGACY_CLASS_KEYS = List.of(
            "extends", "params", "baseGrants", "baseGrantsOverrides", "advancements",
            "advancementOverrides", "extraAdvancements", "unlockRequirements",
            "switchPolicy", "displayName", "disabled");

    /** The commerce owner files, as {@code BootHandled} lists them. */
    private static final Set<String> COMMERCE_OWNER_FILES = BootHandled.COMMERCE_OWNER_FILES;

    /**
     * Placement owner files: a leftover one has to be re-authored as placement asset files by hand.
     */
    private static final Set<String> PLACEMENT_OWNER_FILES = Set.of(
            "spawn-hub.json", "quest-givers.json", "spawn-hub-placements.json");

    /** Generated reference copies of the content the mod ships. */
    private static final Set<String> DEFAULTS_ECHO_FILES = Set.of(
            "default-quests.json", "default-achievements.json", "default-point-milestones.json");

    /** Where what an achievement unlock does is authored now, in place of {@code announcementCommand}. */
    static final String ANNOUNCEMENT_COMMAND_REPLACEMENT =
            "What an unlock DOES is authored once for every achievement in "
                    + "Server/EltavanCommon/FeedbackMoments/Achievement_Unlocked.json: put the "
                    + "command in a Command group there, or in a Variants entry with When "
                    + "{achievement: \"<id>\"} to run it for this one alone. A banner's own two "
                    + "lines are Meta.mmoskilltree.Announce.TitleKey and BodyKey on the "
                    + "achievement itself.";

    /**
     * What replaces a named world selector: the patterns written in place, with the three the mod
     * shipped restated.
     */
    static final String SELECTOR_REPLACEMENT =
            "A Where carries its own patterns now: write the patterns that selector "
                    + "held in its place. The three the mod shipped were default = {\"Match\": "
                    + "[\"default\"]} (a bare word is an exact world name), forgotten_temple = "
                    + "{\"GameplayConfig\": [\"ForgottenTemple\"]} and kweebec_nightmare = "
                    + "{\"Match\": [\"*KweebecNightmare_*\"]}; a selector of your own held whatever "
                    + "your mods/ziggfreedcommon/world-selectors.json said for it.";

    /** Written-out Announce lines are keys now. */
    static final String ANNOUNCE_LINES_REPLACEMENT =
            "The written-out Announce.Title and Announce.Body lines are keys now: write the same "
                    + "sentence under TitleKey and BodyKey (a key no lang file ships is shown as "
                    + "written), or key it in a lang file so every player reads it in their own "
                    + "language.";

    /** How the retired progression shapes map onto the current ones. */
    static final String PROGRESSION_SHAPES_REPLACEMENT =
            "An achievement's Criteria is a map keyed by criterion id (a converted list keys "
                    + "each criterion by its position written out - 0, 1, 2 - so nobody's "
                    + "saved progress moves); every payout lives in one Rewards group split "
                    + "into Auto and Claim (a flat Rewards list and a ClaimRewards list both "
                    + "land under Claim, unless Flow.AutoClaim was true, which puts the flat "
                    + "list under Auto); Flow.AutoClaim itself is gone, the bucket says it; "
                    + "and a quest's Visibility group's Hidden and RequirePrerequisites live "
                    + "on Listing.";

    /**
     * A placement gate spelled {@code Requires.Conditions} is ignored, so the placement stands
     * unconditionally.
     */
    static final String PLACEMENT_CONDITIONS_REPLACEMENT =
            "This placement spells its gate as Requires.Conditions, which is Requires.Factors "
                    + "now. The old spelling is ignored, and an ignored gate is an EMPTY gate: "
                    + "the placement stands in the world unconditionally, wherever it should "
                    + "have waited on its conditions. Rename the key to Factors (the entries "
                    + "inside it are unchanged).";

    /** A block or item file still authoring {@code Flags.IsUsable}. */
    static final String ISUSABLE_REPLACEMENT =
            "This file still authors the retired Flags.IsUsable leaf. An Update 6 server ignores "
                    + "the key and logs one 'Unused key(s)' warning for the asset; everything else "
                    + "in the file loads as before, so this is stale rather than urgent. Delete the "
                    + "line; Interactions.Use alone drives usability on 0.6.";

    /**
     * Appended to the legacy mastery.json finding and to the backed-up mastery.json residue
     * finding, so both tell the operator the same replacement story.
     */
    static final String MASTERY_V3_REPLACEMENT =
            "A track override is a PascalCase MasteryAsset fragment now - the same schema a pack "
                    + "authors under Server/MMOSkillTree/Masteries/ - merged per leaf over the "
                    + "loaded track of the same id ({\"tracks\": {\"<id>\": {\"Nodes\": "
                    + "{\"<nodeId>\": {\"Cost\": {...}}}}}}). The extends/params template DSL is "
                    + "retired; a family is written by a MasteryGenerators/ file instead. Upload "
                    + "this folder to the web converter to have the schema-v3 overlay written for "
                    + "you; see CONTENT_PACKS.md.";
    /**
     * Appended to the legacy classes.json finding and to the backed-up classes.json residue
     * finding.
     */
    static final String CLASSES_V2_REPLACEMENT =
            "A class override is a PascalCase ClassDefinitionAsset fragment now - the same schema a "
                    + "pack authors under Server/MMOSkillTree/Classes/ - merged per leaf over the "
                    + "loaded class of the same id. The extends/params class-template DSL is retired; "
                    + "a shared skeleton is an Abstract class file named as Parent. Upload this folder "
                    + "to the web converter to have the schema-v2 overlay written for you; see "
                    + "CONTENT_PACKS.md.";
    /**
     * Closes every finding on a pack mastery file, whether it sits in the template store or is a
     * mastery asset that still speaks the old grammar.
     */
    static final String MASTERY_STRUCTURED_REPLACEMENT =
            "A mastery track is one structured PascalCase file at "
                    + "Server/MMOSkillTree/Masteries/<Id>.json now (no Payload envelope; Nodes is a "
                    + "map keyed by node id; modifiers speak the Shape/ParamKey/Value grammar). Reuse "
                    + "is native Parent inheritance from an Abstract base, and a whole family of tracks "
                    + "is one Server/MMOSkillTree/MasteryGenerators/ file. Re-author it against "
                    + "CONTENT_PACKS.md's Mastery tracks sections.";
    /**
     * Closes every finding on a pack class file, whether it sits in the template store or is a
     * class asset that still speaks the old grammar.
     */
    static final String CLASSES_STRUCTURED_REPLACEMENT =
            "A class is one structured PascalCase file at Server/MMOSkillTree/Classes/<Id>.json now "
                    + "(no Payload envelope; Advancements is a map keyed by advancement id). Reuse is "
                    + "native Parent inheritance from an Abstract base; the class-template store is "
                    + "retired. Re-author it against CONTENT_PACKS.md.";

    /**
     * A backed-up pending-reset file holds resets queued under names no known player resolves; this
     * copy is the only place they still exist.
     */
    static final String PENDING_XP_RESETS_BACKUP_REPLACEMENT =
            "This copy exists because reset(s) in it were queued under player NAME(s) no known "
                    + "player resolves, and a name is not an identity: nothing can deliver them "
                    + "safely, so this copy is the only place they still exist. The boot log named "
                    + "each name when the copy was made. Re-run the reset command once each of "
                    + "those players has connected, and only delete this copy after that.";

    /** The fallback for a boot residue nothing else claims. */
    static final String UNKNOWN_RESIDUE_REPLACEMENT =
            "A backup copy of something this tool does not recognise. Which file it belongs to is "
                    + "not knowable from the name, so read it before deleting it, and re-author "
                    + "anything in it you still want.";

    /** A quest file in the retired {@code Server/MMOSkillTree/Quests} store, converted at every load. */
    static final String LEGACY_PACK_QUEST_DETAIL =
            "Written in the retired Server/MMOSkillTree/Quests format. The mod converts it at every "
                    + "load and registers the result with the shared quest store, so it works as it "
                    + "is; its home is one file under Server/EltavanCommon/Quests/<Namespace>/ in "
                    + "the shared shape, which the web converter writes for you from the pack zip.";

    /**
     * Reached only through its entry in RETIRED_PACK_QUESTS, which is where retiredQuestDetail and
     * retiredSharedStoreQuestDetail look it up by quest id.
     */
    static final String MASTERY_TITHE_RETIRED_DETAIL =
            "The MMO Skill Mastery Pack retired its Mastery Tithe quest (pack_mastery_tithe): the "
                    + "Mastery Trainer's lessons replace it. This file still authors that quest, "
                    + "which can bring the old Tithe back. Delete that quest here unless you want "
                    + "the Tithe running beside the lessons.";

    /**
     * A retired pack quest: {@code ownPath} is the lower-case path of the file that legitimately
     * carries it, and {@code detail} is what the report says about any other copy.
     */
    private record RetiredPackQuest(@Nonnull String ownPath, @Nonnull String detail) {}

    /** Retired pack quests, keyed by quest id. */
    private static final Map<String, RetiredPackQuest> RETIRED_PACK_QUESTS = Map.of(
            "pack_mastery_tithe", new RetiredPackQuest(
                    "server/ziggfreedcommon/quests/mmoskilltree/mastery/pack_mastery_tithe.json",
                    MASTERY_TITHE_RETIRED_DETAIL));

    /** The factor id the shared library removed. */
    static final String RETIRED_REPUTATION_FACTOR = "ziggfreedcommon:reputation_earned";

    /**
     * Built from RETIRED_REPUTATION_FACTOR, so the id quoted in the sentence follows the constant.
     * The sentence can stand as a file's whole finding or be appended to another finding's detail
     * through withRetiredReputationFactor.
     */
    static final String REPUTATION_EARNED_REPLACEMENT =
            "This file names the factor " + RETIRED_REPUTATION_FACTOR + ", which the shared library removed in 2.4.0. "
                    + "Nothing answers it now, and a factor nothing answers fails CLOSED: a Requires or a dialogue "
                    + "condition naming it locks that content for every player, and a Formula term naming it adds 0. "
                    + "Rename it to ziggfreedcommon:reputation, keeping its Param and bounds; standing is what a "
                    + "player earned now, so the reading is the same. Neither /mmomigrate nor the web converter "
                    + "reads mods/ziggfreedcommon/, so check the files there for the old id by hand.";

    /**
     * A factor overlay that only names the retired factor is deleted rather than renamed: renaming it
     * would retitle every requirement line on the replacement factor.
     */
    static final String REPUTATION_EARNED_NAME_OVERLAY_DETAIL =
            "This file only names the factor " + RETIRED_REPUTATION_FACTOR + " for requirement lines, and the "
                    + "shared library removed that factor in 2.4.0, so nothing shows the name. Delete the file. Do "
                    + "not rename it to ziggfreedcommon:reputation: it would retitle every requirement line on that "
                    + "factor, whose name the library already ships.";

    /** A reputation still authoring the retired {@code Gear} group. */
    static final String REPUTATION_GEAR_RETIRED_DETAIL =
            "This reputation still authors a Gear group (Gear.Stat), which the shared library removed in 2.4.0: "
                    + "the file loads with one 'Unused key(s)' warning, and gear raising that stat does nothing for "
                    + "this reputation any more. Gear speeds reputation gains by a percent now: an item raises the "
                    + "stat ReputationGain_<Id> (this file's id) or the global ReputationGain. Flat points do not "
                    + "turn into a percent, so choose the new numbers on those items yourself, then delete the Gear "
                    + "group.";

    private static final String MMO_STORE = "server/mmoskilltree/";
    private static final String SHARED_STORE = "server/ziggfreedcommon/";

    /** The retired commerce stores, matched by their {@code mmoskilltree/<type>/} segment. */
    private static final Set<String> COMMERCE_PACK_TYPES = Set.of(
            "shops", "shoppools", "shopentries", "shoptemplates", "bountyboards", "currencies");

    // --- owner files --------------------------------------------------------------------------

    /**
     * Classify one file from an owner folder. {@code relativePath} is relative to the folder, either
     * separator. Returns null for a file this report stays silent on.
     */
    @Nullable
    public static MigrationFinding classifyOwner(@Nonnull String surface, @Nonnull String relativePath,
                                                 @Nonnull Supplier<String> text) {
        // Windows-style separators become slashes so that every later contains or startsWith test
        // written with '/' still matches. For example, "Quests\\a.json" becomes "Quests/a.json".
        String path = relativePath.replace('\\', '/');
        // Lower-cased with Locale.ROOT so that the prefix tests ignore case in the same way on
        // every machine, whatever its default locale.
        String lower = path.toLowerCase(Locale.ROOT);
        // The base finding is decided first, and the retired-factor check can only add to it or
        // stand in when it is null.
        MigrationFinding finding = classifyOwnerFile(surface, path, text);
        // Residues and generated defaults copies are not checked for the retired reputation factor.
        if (!BootHandled.isResidue(path) && !lower.startsWith("_defaults/") && !lower.contains("/_defaults/")
                && lower.endsWith(".json")) {
            // readRetiredFactorProbe returns null unless the raw text names the retired factor,
            // and a null root leaves the finding unchanged. The family for a file with no other
            // finding comes from its lower-cased file name.
            return withRetiredReputationFactor(surface, path, readRetiredFactorProbe(text), finding,
                    unclaimedOwnerFamily(fileName(lower)));
        }
        // Residues, generated defaults copies and non-JSON files skip the retired-factor check and
        // keep their base finding as it is.
        return finding;
    }

    /**
     * Tests run in a fixed order and the first match wins. Residues come first, then the names
     * BootHandled knows, then the specific owner files, and last the quests/ and achievements/
     * folders. Any other file is silent.
     */
    @Nullable
    private static MigrationFinding classifyOwnerFile(@Nonnull String surface, @Nonnull String path,
                                                      @Nonnull Supplier<String> text) {
        // Only the lower-cased file name is compared, so the same file name anywhere inside the
        // owner folder takes the same branch.
        String name = fileName(path).toLowerCase(Locale.ROOT);
        // A backup or renamed copy has to be caught before the name checks, because its canonical
        // name can be one of the handled files below. Without this order it would get that live
        // file's sentence.
        if (BootHandled.isResidue(path)) {
            return classifyResidue(surface, path);
        }
        // Whatever BootHandled lists as handled gets the generic boot sentence, in the family
        // familyOfOwnerName picks for it.
        if (BootHandled.isHandled(name)) {
            return handledAtBoot(surface, path, name);
        }
        // The dialogues, placement and commerce owner files also go through handledAtBoot. Any
        // extra wording they get comes from BootHandled.describe.
        if (name.equals(DIALOGUES_OWNER_FILE)) {
            return handledAtBoot(surface, path, name);
        }
        if (PLACEMENT_OWNER_FILES.contains(name)) {
            return handledAtBoot(surface, path, name);
        }
        if (COMMERCE_OWNER_FILES.contains(name)) {
            return handledAtBoot(surface, path, name);
        }
        // The remaining owner files each parse their own text and decide for themselves whether to
        // return a finding or stay silent.
        if (name.equals(DATABASE_FILE)) {
            return classifyDatabase(surface, path, text);
        }
        if (name.equals(ABILITY_OVERRIDES_FILE)) {
            return classifyAbilityOverrides(surface, path, text);
        }
        if (name.equals(WORLD_RULES_FILE)) {
            return classifyWorldRules(surface, path, text);
        }
        // mastery.json is checked against version 3 and the "tracks" map; classes.json below it is
        // checked against version 2 and the "classes" map.
        if (name.equals(MASTERY_OWNER_FILE)) {
            return classifyLegacyOverlay(surface, path, text, "tracks", 3, LEGACY_MASTERY_TRACK_KEYS, "track",
                    MASTERY_V3_REPLACEMENT);
        }
        if (name.equals(CLASSES_OWNER_FILE)) {
            return classifyLegacyOverlay(surface, path, text, "classes", 2, LEGACY_CLASS_KEYS, "class",
                    CLASSES_V2_REPLACEMENT);
        }
        // isUnder matches only at the start of the folder-relative path. "Quests/a.json" reaches
        // progression classification, while "sub/quests/a.json" is silent.
        if (!isUnder(path, "quests/") && !isUnder(path, "achievements/")) {
            return null;
        }
        return classifyProgressionOwnerFile(surface, path, name, text);
    }

    /**
     * Used only when the retired reputation factor is an owner file's sole finding. For example,
     * "ability-settings.json" files under ABILITIES, and any name not listed, quest files
     * included, falls to PROGRESSION.
     */
    @Nonnull
    private static MigrationFamily unclaimedOwnerFamily(@Nonnull String lowerName) {
        return switch (lowerName) {
            case MASTERY_OWNER_FILE, CLASSES_OWNER_FILE -> MigrationFamily.MASTERY;
            case ABILITY_OVERRIDES_FILE, "ability-settings.json", "hud-layout.json" -> MigrationFamily.ABILITIES;
            case "bonus-drops.json", WORLD_RULES_FILE, DATABASE_FILE -> MigrationFamily.OWNER_FOLDS;
            default -> MigrationFamily.PROGRESSION;
        };
    }

    /**
     * {@code mastery.json} and {@code classes.json}: an overlay below the current schema version whose
     * entries still carry a pre-1.6.0 key.
     */
    @Nullable
    private static MigrationFinding classifyLegacyOverlay(@Nonnull String surface, @Nonnull String path,
                                                          @Nonnull Supplier<String> text, @Nonnull String entriesKey,
                                                          int currentVersion, @Nonnull List<String> legacyKeys,
                                                          @Nonnull String entryNoun, @Nonnull String replacement) {
        // An unreadable overlay is silent here; unlike the ability and world-rule files, it gets
        // no "not readable" finding.
        JsonObject root = parseObject(text);
        if (root == null) {
            return null;
        }
        JsonElement versionEl = JsonKeys.get(root, "schemaVersion");
        // A missing or non-primitive schemaVersion counts as 0, so it sits below any current
        // version. A mastery.json at version 2 is checked against 3 and goes on; a classes.json at
        // version 2 meets 2 and returns null.
        int version = versionEl != null && versionEl.isJsonPrimitive() ? versionEl.getAsInt() : 0;
        if (version >= currentVersion) {
            return null;  // already the current schema
        }
        // Being below the current version is not enough on its own: the entries map must also hold
        // at least one entry with a pre-1.6.0 key, or the file is silent.
        JsonObject entries = JsonKeys.getObject(root, entriesKey);
        if (entries != null && hasLegacyBody(entries, legacyKeys)) {
            // Filed under MASTERY for both owner files, with the caller's replacement sentence
            // closing the detail.
            return MigrationFinding.of(surface, path, MigrationFamily.MASTERY,
                    MigrationStatus.JAR_HANDLES_IT,
                    "Still in the pre-1.6.0 " + entryNoun + " format. Boot moves it to a timestamped copy "
                            + "under backup/ with one notice and carries nothing across. " + replacement);
        }
        return null;
    }

    /** A legacy entry is one carrying any pre-1.6.0 key. */
    private static boolean hasLegacyBody(@Nonnull JsonObject entries, @Nonnull List<String> legacyKeys) {
        // Entries whose value is not an object are skipped. The first legacy key found anywhere
        // ends the scan. Keys are matched case-sensitively, so a PascalCase "Nodes" does not count
        // as the legacy "nodes".
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            if (entry.getValue() == null || !entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject body = entry.getValue().getAsJsonObject();
            for (String legacyKey : legacyKeys) {
                if (body.has(legacyKey)) {
                    return true;
                }
            }
        }
        return false;
    }

    // --- pack files ---------------------------------------------------------------------------

    /**
     * Classify one file from a pack. {@code relativePath} is the pack-root-relative path, either
     * separator. Returns null for a file this report stays silent on.
     */
    @Nullable
    public static MigrationFinding classifyPack(@Nonnull String surface, @Nonnull String relativePath,
                                                @Nonnull Supplier<String> text) {
        // Same normalisation as classifyOwner, so the pack checks below can rely on slashes and
        // lower case.
        String path = relativePath.replace('\\', '/');
        String lower = path.toLowerCase(Locale.ROOT);
        // The base finding is decided first; the reputation checks below can replace it, extend
        // it, or leave it alone.
        MigrationFinding finding = classifyPackFile(surface, path, text);

        // The retired reputation factor and the retired reputation Gear group are checked here once
        // for every store file; the text is parsed only when the raw probe matches.
        if (lower.endsWith(".json")
                && (lower.contains("server/ziggfreedcommon/") || lower.contains("server/mmoskilltree/"))) {
            // Only files in the shared reputations store are probed for the retired Gear group.
            boolean reputations = lower.contains("server/ziggfreedcommon/reputations/");
            // The text is read once here. Later parsing reuses it through a lambda, so the
            // Supplier is not called again for this probe.
            String raw = text.get();
            // && binds tighter than ||, so this reads as "names the retired factor, or is a
            // reputation file that mentions a quoted Gear". A file that only says Gear outside the
            // reputations store is not parsed.
            if (raw != null && (raw.contains(RETIRED_REPUTATION_FACTOR)
                    || reputations && raw.contains("\"Gear\""))) {
                JsonObject root = parseObject(() -> raw);
                // A probe hit in text that does not parse adds nothing, so the base finding
                // stands.
                if (root == null) {
                    return finding;
                }
                // A factor file that only names the retired factor replaces any base finding
                // outright, because the advice is to delete it rather than rename it.
                if (lower.contains("server/ziggfreedcommon/factors/") && isRetiredFactorNameOverlay(root)) {
                    return MigrationFinding.needsHands(surface, path, MigrationFamily.PROGRESSION,
                            REPUTATION_EARNED_NAME_OVERLAY_DETAIL, null);
                }
                // A reputation with a top-level Gear group also replaces the base finding. If the
                // same file names the retired factor anywhere, that sentence is joined to the Gear
                // sentence, so both reach the operator.
                if (reputations && root.has("Gear")) {
                    return MigrationFinding.needsHands(surface, path, MigrationFamily.PROGRESSION,
                            namesRetiredReputationFactor(root)
                                    ? REPUTATION_GEAR_RETIRED_DETAIL + " " + REPUTATION_EARNED_REPLACEMENT
                                    : REPUTATION_GEAR_RETIRED_DETAIL,
                            null);
                }
                // Otherwise the factor sentence is appended to the base finding. If the base
                // finding is null, the sentence becomes the finding under the family
                // unclaimedPackFamily picks from the path.
                return withRetiredReputationFactor(surface, path, root, finding, unclaimedPackFamily(lower));
            }
            // The raw probe missed, so there is nothing to add.
            return finding;
        }
        // Files outside both stores, and non-JSON files, are not probed for the factor.
        return finding;
    }

    /**
     * Tests run in a fixed order and the first match wins: item root, old and shared dialogue
     * stores, quest givers, shared placements, commerce stores, bounty contracts, old quests,
     * progression, abilities, world rules, template stores, masteries, classes, bonus drop stores,
     * control files. Anything else is silent.
     */
    @Nullable
    private static MigrationFinding classifyPackFile(@Nonnull String surface, @Nonnull String path,
                                                     @Nonnull Supplier<String> text) {
        String lower = path.toLowerCase(Locale.ROOT);
        // Non-JSON files, such as textures or lang files, are silent for the whole pack pass.
        if (!lower.endsWith(".json")) {
            return null;
        }
        // A block or item definition is not an MMO Skill Tree asset; only the retired flag is checked.
        if (lower.startsWith("server/item/")) {
            // Matched with startsWith, so only an item folder at the pack root qualifies. Such
            // files never reach the MMO checks below.
            return classifyPackBlockItem(surface, path, text);
        }

        // Every file in these three stores needs hands whatever it holds, so no parse is
        // attempted.
        if (lower.contains("server/mmoskilltree/dialogues/") || lower.contains("server/mmoskilltree/dialoguetemplates/")
                || lower.contains("server/ziggfreedcommon/dialoguetemplates/")) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.DIALOGUES,
                    "Conversations moved to the shared store, the Payload envelope is gone, the ordered "
                            + "Start list became declared sections, and authored flags became the Once "
                            + "knob and a declared Memories map.",
                    DIALOGUE_SHAPE);
        }
        // A conversation already in the shared store is parsed, and it is reported only if it
        // still shows a pre-1.6.0 cue.
        if (lower.contains("server/ziggfreedcommon/dialogues/")) {
            JsonObject conversation = parseObject(text);
            if (conversation == null) {
                return MigrationFinding.needsHands(surface, path, MigrationFamily.DIALOGUES,
                        "This conversation is not readable as JSON, so nothing could be checked in it.",
                        DIALOGUE_SHAPE);
            }
            // An empty marker list means the conversation already uses the declared form.
            // Otherwise the markers are listed, comma-separated, in the detail.
            List<String> markers = pre160DialogueMarkers(conversation);
            if (markers.isEmpty()) {
                return null;  // already the declared form
            }
            return MigrationFinding.needsHands(surface, path, MigrationFamily.DIALOGUES,
                    "Already in the shared store, but still speaking a pre-1.6.0 shape: "
                            + String.join(", ", markers) + ". Upload the pack to the web converter to have it "
                            + "brought up to date in place.", DIALOGUE_SHAPE);
        }
        // The quest-giver store is reported without reading the file.
        if (lower.contains("server/mmoskilltree/questgivers/")) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.PLACEMENTS,
                    "The quest-giver store is retired. Where a character stands and what pressing F on "
                            + "them opens is one authored placement asset now.", PLACEMENT_SHAPE);
        }
        // A placement that is unreadable or still carries Interact.Bindings gets the Bindings
        // notice. Otherwise a Requires.Conditions gate is checked before a world selector, so a
        // placement with both is reported for the gate alone.
        if (lower.contains("server/ziggfreedcommon/npcplacements/")) {
            JsonObject placement = parseObject(text);
            // An unreadable placement falls through to the Bindings notice below.
            if (placement != null && !hasInteractBindings(placement)) {
                if (hasRequiresConditions(placement)) {
                    return MigrationFinding.needsHands(surface, path, MigrationFamily.PLACEMENTS,
                            PLACEMENT_CONDITIONS_REPLACEMENT, PLACEMENT_SHAPE);
                }
                if (WorldRulesConverter.namesSelectorAnywhere(placement)) {
                    return MigrationFinding.needsHands(surface, path, MigrationFamily.PLACEMENTS,
                            "This placement names its worlds through a world selector (Where.Names), and "
                                    + "named selectors are gone. " + SELECTOR_REPLACEMENT,
                            PLACEMENT_SHAPE);
                }
                return null;  // already the declared form
            }
            return MigrationFinding.needsHands(surface, path, MigrationFamily.PLACEMENTS,
                    "This placement still routes press-F through an Interact.Bindings channel. A "
                            + "placement names what it opens directly now: a Dialogue leaf, or one of "
                            + "the typed Open destinations.", PLACEMENT_SHAPE);
        }
        // commercePackType turns the store folder into a readable noun, which starts the sentence,
        // for example "A shop pool file".
        String commerceType = commercePackType(lower);
        if (commerceType != null) {
            return commerceNeedsHands(surface, path,
                    "A " + commerceType + " file in the retired MMO store. Its home is the shared "
                            + "commerce library's own store, Server/EltavanCommon/<Type>/, in the "
                            + "library's shape.");
        }

        // A bounty contract is its own kind of asset now, so it is reported apart from the quests.
        if (isBountyContract(lower, text)) {
            // This check runs before the MMO quests branch, so a contract under quests/ or
            // questtemplates/ is reported as commerce instead of as a quest the mod converts.
            return commerceNeedsHands(surface, path,
                    "This quest is a bounty CONTRACT: it carries the tags that enrolled it on a board "
                            + "(or the board parameter that filled them in). A contract is its own "
                            + "kind of asset now, not a quest, so it does NOT convert alongside the "
                            + "ordinary quests in this pack.");
        }

        // A file in the old MMO quest store converts at every load unless it authors a retired
        // pack quest. In that case the retired-quest sentence replaces the "works as it is"
        // finding.
        if (lower.contains("server/mmoskilltree/quests/")) {
            // Passing false skips the owner-folder branch in retiredQuestDetail that takes a
            // shared-shape file's id from its file name.
            String retired = retiredQuestDetail(text, path, /* ownerFolder= */ false);
            if (retired != null) {
                return MigrationFinding.needsHands(surface, path, MigrationFamily.PROGRESSION, retired, null);
            }
            return MigrationFinding.of(surface, path, MigrationFamily.PROGRESSION,
                    MigrationStatus.JAR_HANDLES_IT,
                    LEGACY_PACK_QUEST_DETAIL);
        }
        // A retired pack quest authored anywhere under the shared quest store.
        String retiredShared = retiredSharedStoreQuestDetail(lower, text);

        // isProgressionPackFile is true for the remaining MMO progression stores and for shared
        // quests or achievements that carry a retired leaf or a selector. retiredShared was
        // computed just above for every path and is either appended here or reported alone below.
        if (isProgressionPackFile(lower, text)) {
            // Shared-store files get a detail listing their retired leaves; old MMO-store files
            // get the general move sentence instead.
            boolean shared = lower.contains("server/ziggfreedcommon/");
            String detail;
            if (shared) {
                JsonObject body = parseObject(text);
                List<String> leaves = retiredProgressionLeaves(body);
                // isProgressionPackFile only passes a shared file with no retired leaves when it
                // names a world selector, so the selector sentence is the whole story here.
                if (leaves.isEmpty()) {
                    // No retired leaf: the only thing left is a Where selector
                    detail = "Already in the shared store, but it names its worlds through a world selector "
                            + "(Where.Names), and named selectors are gone. " + SELECTOR_REPLACEMENT;
                } else {
                    detail = "Already in the shared store, but still carrying leaf(s) the current schema "
                            + "retired: " + String.join(", ", leaves) + ". Upload the pack to the web "
                            + "converter to have them brought up to date in place.";
                    // Only the exact labels in RETIRED_PROGRESSION_SHAPES add the mapping
                    // explanation. "Rewards (flat list)" matches, while a reward Kind label such
                    // as "Rewards.Claim Kind '...'" does not.
                    if (leaves.stream().anyMatch(RETIRED_PROGRESSION_SHAPES::contains)) {
                        detail += " " + PROGRESSION_SHAPES_REPLACEMENT;
                    }
                    // An Announce Title or Body leaf adds the sentence about writing those lines
                    // as keys.
                    if (leaves.stream().anyMatch(leaf -> leaf.startsWith("Meta.mmoskilltree.Announce."))) {
                        detail += " " + ANNOUNCE_LINES_REPLACEMENT;
                    }
                    // The selector sentence is also added when retired leaves are present, so one
                    // finding covers both problems.
                    if (WorldRulesConverter.namesSelectorAnywhere(body)) {
                        detail += " It also names its worlds through a world selector (Where.Names), and "
                                + "named selectors are gone. " + SELECTOR_REPLACEMENT;
                    }
                }
                // A shared progression file filed under a retired pack quest id gets that quest's
                // sentence appended to its leaf report.
                if (retiredShared != null) {
                    detail += " " + retiredShared;
                }
            } else {
                detail = "Quests and achievements moved to the shared store, and the Payload envelope, "
                        + "the flat requirement fields and the older reward spellings all changed with them.";
                // Only the old achievements store is checked for announcementCommand. The ids
                // found are not listed in this pack sentence; only their presence matters.
                if (lower.contains("server/mmoskilltree/achievements/")) {
                    List<String> announcing = achievementsCarryingAnnouncementCommand(text);
                    if (!announcing.isEmpty()) {
                        detail += " It also carries announcementCommand, which nothing reads any more "
                                + "and no converter carries. " + ANNOUNCEMENT_COMMAND_REPLACEMENT;
                    }
                }
            }
            // Every progression branch ends as a needs-hands finding with no target shape.
            return MigrationFinding.needsHands(surface, path, MigrationFamily.PROGRESSION, detail, null);
        }
        // A shared quest with no retired leaf and no selector is still reported when its path
        // derives a retired pack quest id.
        if (retiredShared != null) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.PROGRESSION, retiredShared, null);
        }

        // The remaining stores each have their own classifier, which decides between a finding and
        // silence.
        if (lower.contains("server/mmoskilltree/abilities/")) {
            return classifyPackAbility(surface, path, text);
        }
        if (lower.contains("server/mmoskilltree/worldrules/")) {
            return classifyPackWorldRule(surface, path, text);
        }

        // The mastery and class template stores are retired; the server warns per file and folds nothing.
        if (lower.contains("server/mmoskilltree/masterytemplates/")) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.MASTERY,
                    "The mastery template store is retired; the server warns per file and folds nothing. "
                            + MASTERY_STRUCTURED_REPLACEMENT, MASTERY_ASSET_SHAPE);
        }
        if (lower.contains("server/mmoskilltree/classtemplates/")) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.MASTERY,
                    "The class template store is retired; the server warns per file and folds nothing. "
                            + CLASSES_STRUCTURED_REPLACEMENT, CLASS_ASSET_SHAPE);
        }
        if (lower.contains("server/mmoskilltree/masteries/")) {
            return classifyPackMastery(surface, path, text);
        }
        if (lower.contains("server/mmoskilltree/classes/")) {
            return classifyPackClass(surface, path, text);
        }

        // Both bonus-drop stores are reported without reading the file. The inline target shape
        // shows one BonusDrops row.
        if (lower.contains("server/mmoskilltree/luckloot/") || lower.contains("server/mmoskilltree/mobdrops/")) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "Lucky finds and mob bonus drops are one store now, where every row names the moment it "
                            + "answers for. Each row in here becomes a Server/MMOSkillTree/BonusDrops/ file.",
                    "{\n  \"When\": { \"Kind\": \"BreakBlock\", \"Match\": \"*Ore_Copper*\" },\n  \"Loot\": "
                            + "{ \"Rolls\": [ { \"Grants\": { \"Items\": [ { \"Item\": \"Ore_Copper\" } ] } } ] },\n"
                            + "  \"Notify\": { \"Enabled\": true }\n}");
        }
        // A control file is reported only when it parses and names at least one retired top-level
        // key. The detail lists the whole RETIRED_CONTROL_KEYS list, not just the keys the file
        // used.
        if (lower.contains("server/mmoskilltree/control/") && hasRetiredControlKey(text)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "This pack control file still names content types that no longer exist ("
                            + String.join(", ", RETIRED_CONTROL_KEYS)
                            + "). Their stores merge on their own now, so those keys do nothing; remove them "
                            + "and keep the rest.",
                    null);
        }
        // Files in no known store are silent.
        return null;
    }

    /**
     * Every finding from here has status JAR_HANDLES_IT. The detail starts with
     * BootHandled.describe's text, or the generic fallback when it has none.
     */
    @Nonnull
    private static MigrationFinding handledAtBoot(@Nonnull String surface, @Nonnull String path, @Nonnull String name) {
        String what = BootHandled.describe(name);
        String detail = what == null ? "The mod handles this file itself at boot." : what;
        MigrationFamily family = familyOfOwnerName(name);
        // abilities.json also gets advice to lift its four shared server settings with the owner
        // action.
        if (name.equals(ABILITIES_OWNER_FILE)) {
            detail += " The four server settings it shared with the ability overrides (enabled, dodgeWindowMs, "
                    + "counterattackSlotDurationMs and the HUD position) DO have homes today, so run the owner "
                    + "action to lift them into ability-settings.json and hud-layout.json before or after that "
                    + "boot; the per-ability override bodies still have to be re-authored by hand.";
        }
        // "Nothing to do." is appended only for names BootHandled reports as converted at boot.
        if (BootHandled.isConvertedAtBoot(name)) {
            detail += " Nothing to do.";
        }
        return MigrationFinding.of(surface, path, family, MigrationStatus.JAR_HANDLES_IT, detail);
    }

    /** A copy boot left behind: a timestamped backup or a renamed original. */
    @Nonnull
    private static MigrationFinding classifyResidue(@Nonnull String surface, @Nonnull String path) {
        // A residue whose canonical name BootHandled cannot work out is matched by its own file
        // name as it stands, without lower-casing. Most such files end at the unknown-residue
        // fallback.
        String canonical = BootHandled.canonicalNameOfResidue(path);
        String name = canonical == null ? fileName(path) : canonical.toLowerCase(Locale.ROOT);
        // The wording depends on where the copy sits: a timestamped copy when it is in the backup
        // directory, otherwise a renamed original.
        String kept = BootHandled.isInBackupDir(path)
                ? "This is the timestamped copy boot kept of " : "This is what boot renamed ";
        // Quest owner files and files converted at boot are history. Each name-specific branch
        // below tells where that file's content lives now or must be re-authored.
        if (BootHandled.isOwnerQuestFile(name)) {
            return MigrationFinding.of(surface, path, MigrationFamily.PROGRESSION, MigrationStatus.JAR_HANDLES_IT,
                    kept + name + ". Boot already converted it into mods/ziggfreedcommon/quests/<Id>.json, "
                            + "one file per quest in the shared shape, which is where the server reads "
                            + "it from now; this copy is history: keep it for reference, or delete it.");
        }
        if (BootHandled.isConvertedAtBoot(name)) {
            return MigrationFinding.of(surface, path, familyOfOwnerName(name), MigrationStatus.JAR_HANDLES_IT,
                    kept + name + ". Boot already converted it and every override came across, so this "
                            + "copy is history: keep it for reference, or delete it.");
        }
        // abilities.json, mastery.json and classes.json were never read at boot, so their copies
        // still hold content and need hands.
        if (name.equals(ABILITIES_OWNER_FILE)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.ABILITIES,
                    kept + name + ". Boot never read it, so the four server settings in it " +
                          "(enabled, dodgeWindowMs, counterattackSlotDurationMs and the HUD position) " +
                          "are still only here: the owner action lifts those out of this copy. The " +
                          "per-ability override bodies have to be re-authored by hand.",
                    ABILITY_OVERRIDES_SHAPE);
        }
        if (name.equals(MASTERY_OWNER_FILE)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.MASTERY,
                    kept + name + ". Boot never read it, so whatever it tuned about your mastery tracks "
                            + "is still only in this copy. " + MASTERY_V3_REPLACEMENT, MASTERY_OVERLAY_SHAPE);
        }
        if (name.equals(CLASSES_OWNER_FILE)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.MASTERY,
                    kept + name + ". Boot never read it, so whatever it tuned about your classes is " +
                          "still only in this copy. " + CLASSES_V2_REPLACEMENT, CLASSES_OVERLAY_SHAPE);
        }
        // Placement and commerce owner copies are reported as still waiting to be re-authored,
        // each with its own target guidance.
        if (PLACEMENT_OWNER_FILES.contains(name)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.PLACEMENTS,
                    kept + name + ". Nothing read it after that, so whatever it says about where your "
                            + "characters stand is still waiting to be re-authored as placement assets.",
                    PLACEMENT_SHAPE);
        }
        if (COMMERCE_OWNER_FILES.contains(name)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.COMMERCE,
                    kept + name + ". Nothing read it after that, so whatever it tuned about your wallets, "
                            + "storefronts or boards is still waiting to be re-authored in the shared "
                            + "economy's own owner files (mods/ziggfreedcommon/{currencies,shops,"
                            + "shop-pools,boards}.json). Upload this folder to the web converter to have "
                            + "that written for you.", null);
        }
        // The placed-block ledger copy is history, because the shared library keeps its own fresh
        // ledger.
        if (name.equals("placed-blocks.json")) {
            return MigrationFinding.of(surface, path, MigrationFamily.OWNER_FOLDS,
                    MigrationStatus.JAR_HANDLES_IT,
                    kept + name + ". Nothing reads it: the shared library keeps the one placed-block "
                            + "ledger at mods/ziggfreedcommon/placed-blocks.json and started it fresh, so "
                            + "this copy is history: keep it for reference, or delete it.");
        }
        if (name.equals("elite-mobs.json")) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    kept + name + ". Mob difficulty scaling lives in the MMO Mob Scaling sibling mod; "
                            + "re-tune it there, then delete this once you have read your old numbers off "
                            + "it.", null);
        }
        if (name.equals(DIALOGUES_OWNER_FILE)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.DIALOGUES,
                    kept + name + ". Nothing read it after that. An entry you want to keep as an "
                            + "override belongs in mods/ziggfreedcommon/dialogues.json: a bare map keyed "
                            + "by conversation id, each entry merged LEAF BY LEAF over the stored "
                            + "conversation of that id (restate only the nodes you change), with "
                            + "$-prefixed keys reserved ($SchemaVersion, absent means 1). A conversation "
                            + "that is content becomes its own file under Server/EltavanCommon/"
                            + "Dialogues/. Upload this folder to the web converter to have those files "
                            + "written for you.", DIALOGUE_SHAPE);
        }
        // A pending-reset copy needs hands, because its detail says the queued resets exist
        // nowhere else.
        if (name.equals("pending-xp-resets.json")) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    kept + name + ". " + PENDING_XP_RESETS_BACKUP_REPLACEMENT, null);
        }
        // A generated defaults copy retires itself, so nothing is asked of the operator.
        if (DEFAULTS_ECHO_FILES.contains(name)) {
            return MigrationFinding.of(surface, path, MigrationFamily.PROGRESSION, MigrationStatus.JAR_HANDLES_IT,
                    kept + name + ". A generated reference copy of the content the mod ships. It retires "
                            + "itself to a .legacy name on the first boot of this version. Nothing to do.");
        }
        // Any residue not claimed above falls here, under OWNER_FOLDS.
        return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                UNKNOWN_RESIDUE_REPLACEMENT, null);
    }

    /**
     * The checks run in order and the first match wins; a name none of them claims files under
     * OWNER_FOLDS.
     */
    @Nonnull
    private static MigrationFamily familyOfOwnerName(@Nonnull String name) {
        if (BootHandled.isOwnerQuestFile(name)) return MigrationFamily.PROGRESSION;
        if (name.equals(ABILITIES_OWNER_FILE)) return MigrationFamily.ABILITIES;
        if (PLACEMENT_OWNER_FILES.contains(name)) return MigrationFamily.PLACEMENTS;
        if (name.equals(DIALOGUES_OWNER_FILE)) return MigrationFamily.DIALOGUES;
        if (COMMERCE_OWNER_FILES.contains(name)) return MigrationFamily.COMMERCE;
        if (DEFAULTS_ECHO_FILES.contains(name)) return MigrationFamily.PROGRESSION;
        return MigrationFamily.OWNER_FOLDS;
    }

    /**
     * Reached only for paths under quests/ or achievements/ at the root of the owner folder.
     */
    @Nullable
    private static MigrationFinding classifyProgressionOwnerFile(@Nonnull String surface, @Nonnull String path,
                                                                 @Nonnull String name,
                                                                 @Nonnull Supplier<String> text) {
        // Non-JSON files in those folders are silent.
        if (!name.endsWith(".json")) {
            return null;
        }
        // A generated defaults reference copy gets its own sentence.
        String lower = path.toLowerCase(Locale.ROOT);
        // A "_defaults" directory at any depth marks a generated reference copy. classifyOwner
        // also skips the reputation probe for these.
        if (lower.contains("/_defaults/")) {
            return MigrationFinding.of(surface, path, MigrationFamily.PROGRESSION, MigrationStatus.JAR_HANDLES_IT,
                    "A generated reference copy of the content the mod ships. It retires itself to a "
                            + ".legacy name on the first boot of this version. Nothing to do.");
        }
        // The full path, not just the name, goes to BootHandled here. A quest owner file converts
        // at boot unless it authors a retired pack quest, in which case that sentence is reported
        // instead.
        if (BootHandled.isOwnerQuestFile(path)) {
            String retired = retiredQuestDetail(text, path, /* ownerFolder= */ true);
            if (retired != null) {
                return MigrationFinding.needsHands(surface, path, MigrationFamily.PROGRESSION, retired, null);
            }
            return MigrationFinding.of(surface, path, MigrationFamily.PROGRESSION,
                    MigrationStatus.JAR_HANDLES_IT,
                    "The mod converts it at the next start into mods/ziggfreedcommon/quests/<Id>.json, "
                            + "one file per quest in the shared shape, and renames the original "
                            + "<name>.legacy beside it; a quest that cannot be converted is named in "
                            + "the boot log and its file is left where it is. Nothing to do.");
        }
        // point-milestones.json is silent.
        if (name.equals("point-milestones.json")) {
            return null;
        }
        // Any other JSON file in these folders needs hands. The announcementCommand ids, if there
        // are any, are named in the detail.
        String detail = "Your own quests and achievements moved to the shared schema, which renamed the "
                + "requirement fields, the repeat settings and several reward kinds. Upload this folder "
                + "to the web converter to have that rewritten for you.";
        List<String> announcing = achievementsCarryingAnnouncementCommand(text);
        if (!announcing.isEmpty()) {
            detail += " Achievement(s) " + String.join(", ", announcing) + " still carry"
                    + " announcementCommand, which nothing reads any more"
                    + " " + "(boot names each one once and ignores the leaf); no converter"
                    + " carries it, so re-author what it did. " + ANNOUNCEMENT_COMMAND_REPLACEMENT;
        }
        return MigrationFinding.needsHands(surface, path, MigrationFamily.PROGRESSION, detail, null);
    }

    /**
     * The quoted ids of the achievements in a file that still carry {@code announcementCommand}
     * ("(no id)" for one without an id). Empty when none, or when the file does not parse.
     */
    @Nonnull
    static List<String> achievementsCarryingAnnouncementCommand(@Nonnull Supplier<String> text) {
        // Three shapes are tried in order: an "achievements" array, then a Payload object, then a
        // bare body with an id. For example,
        // {"achievements":[{"id":"a","announcementCommand":"x"},{"announcementCommand":"y"}]}
        // gives ['a', (no id)].
        JsonObject root = parseObject(text);
        if (root == null) {
            return List.of();
        }
        List<JsonObject> bodies = new ArrayList<>();
        JsonElement array = root.get("achievements");
        JsonElement payload = root.get("Payload");
        if (array != null && array.isJsonArray()) {
            for (JsonElement entry : array.getAsJsonArray()) {
                if (entry != null && entry.isJsonObject()) {
                    bodies.add(entry.getAsJsonObject());
                }
            }
        } else if (payload != null && payload.isJsonObject()) {
            bodies.add(payload.getAsJsonObject());
        } else if (root.has("id")) {  // a single bare achievement
            bodies.add(root);
        }
        List<String> ids = new ArrayList<>();
        for (JsonObject body : bodies) {
            if (body.has("announcementCommand")) {
                JsonElement id = body.get("id");
                // Quotes are added here, so callers can join the ids straight into a sentence.
                ids.add(id != null && id.isJsonPrimitive() ? "'" + id.getAsString() + "'" : "(no id)");
            }
        }
        return ids;
    }

    @Nullable
    private static MigrationFinding classifyDatabase(@Nonnull String surface, @Nonnull String path,
                                                     @Nonnull Supplier<String> text) {
        // An unreadable database file is silent.
        JsonObject root = parseObject(text);
        if (root == null) {
            return null;
        }
        JsonElement backend = root.get("backend");
        // The backend is trimmed and compared ignoring case, so " ECS " or "ecs" is silent. A
        // missing or non-primitive backend is also silent, and a backend such as "mysql" gets the
        // finding.
        if (backend == null || !backend.isJsonPrimitive() || backend.getAsString().trim().equalsIgnoreCase("ecs")) {
            return null;  // ECS, or no backend named
        }
        return MigrationFinding.of(surface, path, MigrationFamily.OWNER_FOLDS, MigrationStatus.JAR_HANDLES_IT,
                "Read as it is: no field in it changed. Quest and achievement state persists under ONE "
                        + "PROGRESS domain now, carried across from the world save by the mod's own "
                        + "one-time migration; a row a pre-release build filed under the retired QUESTS "
                        + "or ACHIEVEMENTS domain names is never read again and costs nobody anything. "
                        + "Delete those rows whenever you like. Nothing to do.");
    }

    // --- commerce -----------------------------------------------------------------------------

    /** A commerce pack file, pointed at the web converter. */
    @Nonnull
    private static MigrationFinding commerceNeedsHands(@Nonnull String surface, @Nonnull String path, @Nonnull String detail) {
        // Every commerce pack finding ends with the web converter sentence and has no target
        // shape.
        return MigrationFinding.needsHands(surface, path, MigrationFamily.COMMERCE,
                detail + " Upload the pack to the web converter to have it rewritten into that shape.", null);
    }

    // --- abilities ----------------------------------------------------------------------------

    /**
     * The ability-overrides owner file. An override still authoring an {@code Effects} list is
     * rejected by the mod, so it has to be re-authored; anything else the converter can rewrite.
     */
    @Nullable
    private static MigrationFinding classifyAbilityOverrides(@Nonnull String surface, @Nonnull String path,
                                                             @Nonnull Supplier<String> text) {
        // Unlike the legacy overlays, an unreadable overrides file gets a finding, because the
        // operator must look at it.
        JsonObject root = parseObject(text);
        if (root == null) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.ABILITIES,
                    "This file is not readable as JSON, so nothing could be checked in it.",
                    ABILITY_OVERRIDES_SHAPE);
        }
        // A file without an "abilities" object holds nothing to check and is silent.
        if (!root.has("abilities") || !root.get("abilities").isJsonObject()) {
            return null;
        }
        JsonObject abilities = root.getAsJsonObject("abilities");
        // The first override with an Effects key ends the scan. Only that id is named, even if
        // more overrides carry Effects.
        for (String id : abilities.keySet()) {
            JsonElement body = abilities.get(id);
            if (body != null && body.isJsonObject() && body.getAsJsonObject().has("Effects")) {
                return MigrationFinding.needsHands(surface, path, MigrationFamily.ABILITIES,
                        "Override '" + id + "' still authors an Effects list. An ability composes its "
                                + "whole cast chain through a single Body field now, and the mod rejects "
                                + "the override outright rather than half-applying it, so re-author that "
                                + "chain by hand.", ABILITY_OVERRIDES_SHAPE);
            }
        }
        // With no Effects list left, the converter decides. An unchanged result is silent; a
        // changed one is reported as converted, with this file as its single output.
        AbilityOverridesConverter.Result converted = AbilityOverridesConverter.convert(root);
        if (!converted.changed()) {
            return null;
        }
        return MigrationFinding.converted(surface, path, MigrationFamily.ABILITIES,
                converted.detail(), List.of(path));
    }

    // --- world rules --------------------------------------------------------------------------

    /**
     * The world-rules owner overlay. A rule with both a Where group and a flat Match, one naming a
     * selector, or one authoring a knob both flat and nested is left for the operator; anything else
     * the converter rewrites.
     */
    @Nullable
    private static MigrationFinding classifyWorldRules(@Nonnull String surface, @Nonnull String path,
                                                       @Nonnull Supplier<String> text) {
        // An unreadable file needs hands. Otherwise one converter run supplies every answer below.
        JsonObject root = parseObject(text);
        if (root == null) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "This file is not readable as JSON, so nothing could be checked in it.",
                    WORLD_RULES_SHAPE);
        }
        WorldRulesConverter.Result result = WorldRulesConverter.convert(root);
        // The conflicts are checked in order: both selector spellings, then named selectors, then
        // knobs authored twice. The first non-empty one is reported, and the file counts as
        // converted only when none of them apply.
        if (!result.bothKeys().isEmpty()) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "Rule(s) " + String.join(", ", result.bothKeys())
                            + " name their worlds BOTH ways at once, with a Where group and the retired "
                            + "flat Match string. Which one you meant is your call, not a guess this "
                            + "command should make, so the file is left untouched: delete the Match line "
                            + "from each of those rules yourself.",
                    WORLD_RULES_SHAPE);
        }
        if (!result.selectorKeys().isEmpty()) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "Rule(s) " + String.join(", ", result.selectorKeys())
                            + " name their worlds through a world selector (Where.Names), and named "
                            + "selectors are gone. " + SELECTOR_REPLACEMENT + " The file is left "
                            + "untouched until then.",
                    WORLD_RULES_SHAPE);
        }
        if (!result.flatConflictKeys().isEmpty()) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "Rule(s) " + String.join(", ", result.flatConflictKeys())
                            + " author a gameplay knob twice over, flat at the top level and inside the "
                            + "nested Rules group. The server reads the nested one and warns; which value "
                            + "you meant is your call, not a guess this command should make, so the file "
                            + "is left untouched: delete the flat twin from each of those rules yourself.",
                    WORLD_RULES_SHAPE);
        }
        if (!result.changed()) {
            return null;  // already the current shape
        }
        return MigrationFinding.converted(surface, path, MigrationFamily.OWNER_FOLDS,
                worldRulesConversionDetail(result), List.of(path));
    }

    /** Describes what a world-rules conversion rewrites. */
    @Nonnull
    static String worldRulesConversionDetail(@Nonnull WorldRulesConverter.Result result) {
        // Each non-zero count adds one sentence, and a space separates the two. For example,
        // rewritten 2 and nested 0 gives only the Match sentence. If both counts are zero the text
        // is empty.
        StringBuilder detail = new StringBuilder();
        if (result.rewritten() > 0) {
            detail.append("Rewrites the retired flat Match string into the Where selector group on ")
                    .append(result.rewritten()).append(" rule(s); until that is done each of those "
                            + "rules matches no world at all, so this is a fix rather than tidying.");
        }
        if (result.nested() > 0) {
            if (detail.length() > 0) {
                detail.append(' ');
            }
            detail.append("Moves the flat 1.5.x gameplay knobs into the nested Rules group on ")
                    .append(result.nested()).append(" rule(s); the flat spelling still works this release, "
                            + "with one boot warning per rule, and this is the move that warning asks for.");
        }
        return detail.toString();
    }

    /** A pack-shipped world rule in the standalone store. */
    @Nullable
    private static MigrationFinding classifyPackWorldRule(@Nonnull String surface, @Nonnull String path,
                                                          @Nonnull Supplier<String> text) {
        // Same questions as the owner overlay, asked of one standalone rule. Each conflict is
        // reported before any rewrite advice.
        JsonObject root = parseObject(text);
        if (root == null) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "This world rule is not readable as JSON, so nothing could be checked in it.",
                    WORLD_RULE_ASSET_SHAPE);
        }
        // The flat Match test is kept in a variable because the closing branches use it again to
        // choose their wording.
        boolean flatMatch = WorldRulesConverter.hasFlatMatch(root);
        if (flatMatch && WorldRulesConverter.hasWhere(root)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "This rule names its worlds BOTH ways at once, with a Where group and the retired "
                            + "flat Match string. Which one you meant is your call, not a guess a "
                            + "converter should make: delete the Match line yourself.",
                    WORLD_RULE_ASSET_SHAPE);
        }
        // A selector is reported even when nothing flat remains, because this check runs before
        // the silent return below.
        if (WorldRulesConverter.namesSelector(root)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "This rule names its worlds through a world selector (Where.Names), and named "
                            + "selectors are gone. " + SELECTOR_REPLACEMENT,
                    WORLD_RULE_ASSET_SHAPE);
        }
        boolean flatKnobs = WorldRulesConverter.hasFlatGameplayLeaf(root);
        // Neither flat spelling means the rule already has the loadable shape.
        if (!flatMatch && !flatKnobs) {
            return null;  // already the loadable shape
        }
        // A knob authored both flat and nested: which value was meant is the author's call.
        if (WorldRulesConverter.hasFlatKnobConflict(root)) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    "This rule authors a gameplay knob twice over, flat at the top level and inside the "
                            + "nested Rules group. The server reads the nested one and warns; which value "
                            + "you meant is your call, not a guess a converter should make: delete the "
                            + "flat twin yourself.",
                    WORLD_RULE_ASSET_SHAPE);
        }
        // A flat Match rule matches no world, so it is reported first. When flat knobs are also
        // present the closing sentence says "both" instead of "that".
        if (flatMatch) {
            String detail = "This rule still names its worlds with the retired flat Match string, so it "
                    + "matches NO world at all until the pattern moves into the Where selector group "
                    + "(\"Where\": {\"Match\": [\"<pattern>\"]}).";
            if (flatKnobs) {
                detail += " It also authors its gameplay knobs flat at the top level (the 1.5.x "
                        + "spelling), which still works but warns once at boot; they belong in the nested "
                        + "Rules group.";
            }
            return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                    detail + " Upload the pack to the web converter to have " + (flatKnobs ? "both" : "that")
                            + " rewritten.", WORLD_RULE_ASSET_SHAPE);
        }
        // Only flat knobs remain, which still load with a warning.
        return MigrationFinding.needsHands(surface, path, MigrationFamily.OWNER_FOLDS,
                "This rule authors its gameplay knobs flat at the top level (the 1.5.x spelling). The "
                        + "server still honors that this release, with one boot warning per rule naming "
                        + "the nested Rules group to move them into, so this is stale rather than urgent. "
                        + "Upload the pack to the web converter to have them moved (\"Rules\": "
                        + "{\"XpMultiplier\": ..., ...}).", WORLD_RULE_ASSET_SHAPE);
    }

    // --- mastery and classes ------------------------------------------------------------------

    /** A pack mastery asset still speaking the pre-1.6.0 grammar. */
    @Nullable
    private static MigrationFinding classifyPackMastery(@Nonnull String surface, @Nonnull String path,
                                                        @Nonnull Supplier<String> text) {
        // An unreadable file needs hands. Otherwise the file is reported only when
        // legacyMasteryMarkers finds at least one cue.
        JsonObject root = parseObject(text);
        if (root == null) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.MASTERY,
                    "This mastery file is not readable as JSON, so nothing could be checked in it.",
                    MASTERY_ASSET_SHAPE);
        }
        List<String> markers = legacyMasteryMarkers(root);
        if (markers.isEmpty()) {
            return null;
        }
        return MigrationFinding.needsHands(surface, path, MigrationFamily.MASTERY,
                "Still speaking the pre-1.6.0 mastery grammar: " + String.join(", ", markers) + ". "
                        + MASTERY_STRUCTURED_REPLACEMENT, MASTERY_ASSET_SHAPE);
    }

    /** Which pre-1.6.0 mastery cues a parsed file carries. */
    @Nonnull
    static List<String> legacyMasteryMarkers(@Nonnull JsonObject root) {
        // A Payload key of any type counts as the envelope. The other cues are read from the
        // Payload object when there is one, otherwise from the root. For example,
        // {"Payload":{"nodes":{"a":{"cost":3}}}} yields the envelope, target/nodes and scalar cost
        // markers.
        List<String> markers = new ArrayList<>();
        JsonElement payload = root.get("Payload");
        if (payload != null) {
            markers.add("the Name/Payload envelope");
        }
        JsonObject body = payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : root;
        if (body.has("extends") || body.has("params")) {
            markers.add("the extends/params template DSL");
        }
        if (body.has("target") || body.has("nodes")) {
            markers.add("the lower-case target/nodes grammar");
        }
        // The scalar cost is looked for in every object under the body, so a cost inside any node
        // is found.
        if (anyObject(body, MigrationClassifier::carriesScalarCost)) {
            markers.add("the scalar cost form");
        }
        return markers;
    }

    /** A node cost authored in the scalar form: a "cost" JSON primitive. */
    private static boolean carriesScalarCost(@Nonnull JsonObject obj) {
        // Keys are matched case-sensitively, so the current PascalCase "Cost" object never
        // matches; only a lower-case "cost" that is a primitive counts.
        JsonElement cost = obj.get("cost");
        return cost != null && cost.isJsonPrimitive();
    }

    /** A pack class asset still speaking the pre-1.6.0 grammar. */
    @Nullable
    private static MigrationFinding classifyPackClass(@Nonnull String surface, @Nonnull String path,
                                                      @Nonnull Supplier<String> text) {
        // Class files use the same envelope and body choice as masteries, with class-specific
        // lower-case keys and flat Grants leaves.
        JsonObject root = parseObject(text);
        if (root == null) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.MASTERY,
                    "This class file is not readable as JSON, so nothing could be checked in it.",
                    CLASS_ASSET_SHAPE);
        }
        List<String> markers = new ArrayList<>();
        JsonElement payload = root.get("Payload");
        if (payload != null) {
            markers.add("the Name/Payload envelope");
        }
        JsonObject body = payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : root;
        if (body.has("extends") || body.has("params")) {
            markers.add("the extends/params template DSL");
        }
        // The lower-case keys found are joined with "/" into one marker. For example, baseGrants
        // and switchPolicy give "the lower-case baseGrants/switchPolicy grammar".
        List<String> lowerKeys = new ArrayList<>();
        for (String key : List.of("baseGrants", "advancements", "unlockRequirements", "switchPolicy")) {
            if (body.has(key)) {
                lowerKeys.add(key);
            }
        }
        if (!lowerKeys.isEmpty()) {
            markers.add("the lower-case " + String.join("/", lowerKeys) + " grammar");
        }
        // The whole body tree is searched, so a flat whitelist leaf inside a Grants group under an
        // advancement is caught too.
        if (anyObject(body, MigrationClassifier::grantsCarryFlatAllowDenyLeaf)) {
            markers.add("the flat Grants whitelist/blacklist leaves");
        }
        if (markers.isEmpty()) {
            return null;
        }
        return MigrationFinding.needsHands(surface, path, MigrationFamily.MASTERY,
                "Still speaking the pre-1.6.0 class grammar: " + String.join(", ", markers) + ". "
                        + CLASSES_STRUCTURED_REPLACEMENT, CLASS_ASSET_SHAPE);
    }

    /** The flat whitelist/blacklist leaves under a {@code Grants} group. */
    private static final List<String> FLAT_GRANTS_LEAVES = List.of(
            "AbilityWhitelist", "AbilityBlacklist",
            "MasteryWhitelist", "MasteryBlacklist",
            "SkillRewardWhitelist", "SkillRewardBlacklist");

    /** Whether an object's {@code Grants} group still carries a {@link #FLAT_GRANTS_LEAVES flat leaf}. */
    private static boolean grantsCarryFlatAllowDenyLeaf(@Nonnull JsonObject obj) {
        // A Grants that is missing or not an object cannot carry a flat leaf.
        JsonElement grants = obj.get("Grants");
        if (grants == null || !grants.isJsonObject()) {
            return false;
        }
        JsonObject grantsObj = grants.getAsJsonObject();
        for (String leaf : FLAT_GRANTS_LEAVES) {
            if (grantsObj.has(leaf)) {
                return true;
            }
        }
        return false;
    }

    @Nonnull
    private static MigrationFinding classifyPackAbility(@Nonnull String surface, @Nonnull String path,
                                                        @Nonnull Supplier<String> text) {
        // A parse result of null skips both branches below and ends at the unreadable notice.
        JsonObject root = parseObject(text);
        // The top-level Targeting/Effects envelope has no mechanical conversion.
        if (root != null && (root.has("Effects") || root.has("Targeting"))) {
            return MigrationFinding.needsHands(surface, path, MigrationFamily.ABILITIES,
                    "This ability still authors the retired top-level Targeting/Effects envelope. "
                            + "Target selection and effects compose inside one Body chain now, so the whole "
                            + "chain has to be re-authored by hand.",
                    ABILITY_ASSET_SHAPE);
        }
        // Retired body keys and renamed top-level spellings are reported together.
        if (root != null) {
            RetiredBodyKeyFold.Result folded = RetiredBodyKeyFold.fold(root);
            List<String> topLevel = AbilityTopLevelRenames.staleMarkers(root);
            // No stale body keys and no stale top-level spellings means the ability is silent.
            if (folded.allKeys().isEmpty() && topLevel.isEmpty()) {
                return null;
            }
            // The key lists are joined into one sentence. Folded ["A"] alone gives ": A";
            // top-level ["X"] alone gives ": top-level spelling(s) ... - X"; both give ": A, plus
            // top-level ... - X".
            return MigrationFinding.needsHands(surface, path, MigrationFamily.ABILITIES,
                    "This ability still authors key(s) the current codec no longer declares"
                            + (folded.allKeys().isEmpty() ? "" : ": " + String.join(", ", folded.allKeys()))
                            + (topLevel.isEmpty()
                                    ? ""
                                    : (folded.allKeys().isEmpty() ? ": " : ", plus ")
                                            + "top-level spelling(s) the 1.6.0 schema renamed or removed - "
                                            + String.join(", ", topLevel))
                            + ". A key the codec does not declare is ignored, so the sound, particle or "
                            + "behaviour it drove is silently gone. Upload the pack to the web converter to "
                            + "have these folded onto their replacements.",
                    ABILITY_ASSET_SHAPE);
        }
        return MigrationFinding.needsHands(surface, path, MigrationFamily.ABILITIES,
                "This ability file is not readable as JSON, so nothing could be checked in it.",
                ABILITY_ASSET_SHAPE);
    }

    /**
     * A block or item asset that authors {@code Flags.IsUsable}. Any other JSON under the item root
     * stays silent.
     */
    @Nullable
    private static MigrationFinding classifyPackBlockItem(@Nonnull String surface, @Nonnull String path,
                                                          @Nonnull Supplier<String> text) {
        // A raw-text probe first, so only a file mentioning the key is parsed.
        String raw = text.get();
        // Probing for the quoted key skips parsing for most files. A string value spelled the same
        // way also passes the probe, so the parse below decides.
        if (raw == null || !raw.contains("\"IsUsable\"")) {
            return null;
        }
        JsonObject root = parseObject(() -> raw);
        // Flags.IsUsable counts at any depth of the file, not just the top level.
        if (root == null || !anyObject(root, MigrationClassifier::flagsCarryIsUsable)) {
            return null;
        }
        return MigrationFinding.needsHands(surface, path, MigrationFamily.BLOCKS, ISUSABLE_REPLACEMENT, null);
    }

    /** Whether an object authors the retired {@code Flags.IsUsable} leaf. */
    private static boolean flagsCarryIsUsable(@Nonnull JsonObject obj) {
        // Flags has to be an object that holds the key; a Flags that is a primitive does not
        // count.
        JsonElement flags = obj.get("Flags");
        return flags != null && flags.isJsonObject() && flags.getAsJsonObject().has("IsUsable");
    }

    /** The retired commerce store a {@code mmoskilltree/} path sits in, or null. */
    @Nullable
    private static String commercePackType(@Nonnull String lowerPath) {
        // Each type is looked for as a whole folder segment under the MMO store. For example,
        // ".../server/mmoskilltree/shoppools/x.json" gives "shop pool", and "currencies" falls
        // through to "currency".
        for (String type : COMMERCE_PACK_TYPES) {
            if (lowerPath.contains("server/mmoskilltree/" + type + "/")) {
                return switch (type) {
                    case "shops" -> "storefront";
                    case "shoppools" -> "shop pool";
                    case "shopentries" -> "shop offer";
                    case "shoptemplates" -> "shop template";
                    case "bountyboards" -> "bounty board";
                    default -> "currency";
                };
            }
        }
        return null;
    }

    /**
     * Whether a quest file is a bounty contract rather than a quest: the {@code bounty} tag together
     * with a {@code board:*} tag, or a {@code boards} parameter. Read off the {@code Payload} when there
     * is one.
     */
    static boolean isBountyContract(@Nonnull String lowerPath, @Nonnull Supplier<String> text) {
        // Only the old MMO quest and quest-template stores can hold a contract; any other path is
        // false without parsing.
        if (!lowerPath.contains("server/mmoskilltree/quests/")
                && !lowerPath.contains("server/mmoskilltree/questtemplates/")) {
            return false;
        }
        JsonObject root = parseObject(text);
        if (root == null) {
            return false;
        }
        // A Payload object is read in place of the root, so both the enveloped and the bare form
        // are checked.
        JsonObject payload = root.has("Payload") && root.get("Payload").isJsonObject()
                ? root.getAsJsonObject("Payload") : root;
        JsonElement tags = payload.get("tags");
        if (tags != null && tags.isJsonArray()) {
            boolean bounty = false;
            boolean board = false;
            // Tags are lower-cased, and both kinds must appear somewhere in the list. For example,
            // ["Bounty","board:north"] is a contract, while ["bounty"] alone falls through to the
            // params check.
            for (JsonElement tag : tags.getAsJsonArray()) {
                if (tag != null && tag.isJsonPrimitive()) {
                    String word = tag.getAsString().toLowerCase(Locale.ROOT);
                    bounty |= word.equals("bounty");
                    board |= word.startsWith("board:");
                }
            }
            if (bounty && board) {
                return true;
            }
        }
        // The params fallback needs a primitive "boards" value. Without one the quest is not a
        // contract.
        JsonElement params = payload.get("params");
        if (params != null && params.isJsonObject()) {
            JsonElement boards = params.getAsJsonObject().get("boards");
            return boards != null && boards.isJsonPrimitive();
        }
        return false;
    }

    /** The detail for any retired pack quest a quests-folder file authors, or null. */
    @Nullable
    private static String retiredQuestDetail(@Nonnull Supplier<String> text, @Nonnull String path, boolean ownerFolder) {
        // An unreadable file names no retired quest.
        JsonObject root = parseObject(text);
        if (root == null) {
            return null;
        }
        // The file-derived id is needed by two of the shapes below: a shared-shape owner file and
        // a Payload body with no id.
        String fileId = SharedSchemaJson.idOfFileName(fileName(path));
        List<String> ids = new ArrayList<>();
        JsonElement listed = JsonKeys.get(root, "quests");
        JsonElement payload = JsonKeys.get(root, "Payload");
        // Shapes are tried in order: an owner-folder file already in the shared shape, then a
        // "quests" array, then a Payload object, then the bare root.
        if (ownerFolder && LegacyQuestConverter.isSharedShape(root)) {
            ids.add(fileId);
        } else if (listed != null && listed.isJsonArray()) {
            // {"quests": [...]}, each entry carrying its own id.
            for (JsonElement entry : listed.getAsJsonArray()) {
                if (entry != null && entry.isJsonObject()) {
                    addAuthoredQuestId(entry.getAsJsonObject(), null, ids);
                }
            }
        } else if (payload != null && payload.isJsonObject()) {
            // One quest under "Payload", falling back to the file name for its id.
            addAuthoredQuestId(payload.getAsJsonObject(), fileId, ids);
        } else {
            // The bare top-level shape: the body is the quest.
            addAuthoredQuestId(root, null, ids);
        }
        // Each retired id is named once.
        Set<String> details = new LinkedHashSet<>();
        // Ids are already lower-cased, so they match the lower-case keys of RETIRED_PACK_QUESTS.
        // The LinkedHashSet names each retired quest once, in the order it was found.
        for (String id : ids) {
            RetiredPackQuest retired = RETIRED_PACK_QUESTS.get(id);
            if (retired != null) {
                details.add(retired.detail());
            }
        }
        return details.isEmpty() ? null : String.join(" ", details);
    }

    /** Adds the lower-cased id one authored quest carries, skipping disable stubs. */
    private static void addAuthoredQuestId(@Nonnull JsonObject body, @Nullable String fallback,
                                           @Nonnull List<String> ids) {
        // Disable stubs are skipped, so a file that only switches a quest off is not reported as
        // authoring it.
        if (LegacyQuestConverter.isDisableStub(body)) {
            return;
        }
        JsonElement id = JsonKeys.get(body, "id");
        // A missing or non-primitive id falls back to the given file id, which can be null. For
        // example, " Pack_Mastery_Tithe " becomes "pack_mastery_tithe", and an id that is blank
        // after trimming is dropped.
        String value = id != null && id.isJsonPrimitive() ? id.getAsString().trim() : fallback;
        if (value != null && !value.isEmpty()) {
            ids.add(value.toLowerCase(Locale.ROOT));
        }
    }

    /**
     * A shared-store quest filed under a retired id. The id is derived from the path: each
     * underscore-prefixed directory under {@code ziggfreedcommon/quests/} (without its underscore)
     * joined by {@code _}, then the file's id. The retired quest's own file is exempt.
     */
    @Nullable
    private static String retiredSharedStoreQuestDetail(@Nonnull String lowerPath, @Nonnull Supplier<String> text) {
        // The search runs backwards from the directory just above the file, so the last segment is
        // never taken as "quests", and the deepest quests folder under the shared store is the one
        // used.
        String[] segments = lowerPath.split("/");
        int start = -1;
        for (int i = segments.length - 2; i >= 1; i--) {
            if (segments[i].equals("quests") && segments[i - 1].equals("ziggfreedcommon")) {
                start = i + 1;
                break;
            }
        }
        if (start < 0) {
            return null;
        }
        StringBuilder id = new StringBuilder();
        // Only directories starting with an underscore, and longer than the underscore alone, add
        // to the id. For example, directories "_a", "b" and "_c" give "a_c_", and then the file's
        // id is appended.
        for (int i = start; i < segments.length - 1; i++) {
            if (segments[i].length() > 1 && segments[i].startsWith("_")) {
                id.append(segments[i].substring(1)).append('_');
            }
        }
        id.append(SharedSchemaJson.idOfFileName(segments[segments.length - 1]));
        // The retired quest's own file is exempt whether the path is exactly its path or ends with
        // it under any pack root.
        RetiredPackQuest retired = RETIRED_PACK_QUESTS.get(id.toString());
        if (retired == null || lowerPath.equals(retired.ownPath())
                || lowerPath.endsWith("/" + retired.ownPath())) {
            return null;
        }
        // The path alone decides which quest is meant, but an unreadable file is still kept
        // silent.
        return parseObject(text) == null ? null : retired.detail();
    }

    // --- the retired reputation factor --------------------------------------------------------

    /** Parses the file only when its raw text names the retired factor. */
    @Nullable
    private static JsonObject readRetiredFactorProbe(@Nonnull Supplier<String> text) {
        // A file whose raw text never names the factor is not parsed, so the result is null and
        // the caller adds nothing.
        String raw = text.get();
        return raw != null && raw.contains(RETIRED_REPUTATION_FACTOR) ? parseObject(() -> raw) : null;
    }

    /**
     * Appends the retired-factor sentence to whatever else the file needed; a file with no other
     * finding gets the sentence as its own, under {@code unclaimed}.
     */
    @Nullable
    private static MigrationFinding withRetiredReputationFactor(@Nonnull String surface, @Nonnull String path,
                                                                @Nullable JsonObject root,
                                                                @Nullable MigrationFinding finding,
                                                                @Nonnull MigrationFamily unclaimed) {
        // No root, or no Factor field naming the retired id, leaves the finding exactly as it was.
        if (root == null || !namesRetiredReputationFactor(root)) {
            return finding;
        }
        if (finding == null) {
            return MigrationFinding.needsHands(surface, path, unclaimed, REPUTATION_EARNED_REPLACEMENT, null);
        }
        String detail = finding.detail() + " " + REPUTATION_EARNED_REPLACEMENT;
        // A converted finding keeps its status and outputs. Any other status, JAR_HANDLES_IT
        // included, comes back as a needs-hands finding that keeps the target shape, because the
        // rename has to be done by hand.
        return finding.status() == MigrationStatus.CONVERTED
                ? MigrationFinding.converted(finding.surface(), finding.file(), finding.family(), detail, finding.outputs())
                : MigrationFinding.needsHands(finding.surface(), finding.file(), finding.family(), detail, finding.targetShape());
    }

    /** Whether any object in the tree names the retired factor in its {@code Factor} field. */
    static boolean namesRetiredReputationFactor(@Nonnull JsonObject root) {
        // Any object at any depth counts, but only when its Factor is a primitive equal to the id
        // exactly.
        return anyObject(root, obj -> RETIRED_REPUTATION_FACTOR.equals(primitiveString(obj, "Factor")));
    }

    /** A factor file about the retired factor with no {@code Formula}: it only names the factor. */
    private static boolean isRetiredFactorNameOverlay(@Nonnull JsonObject root) {
        // Only the top-level Factor is read. A Formula anywhere at the top level means the file
        // does more than name the factor.
        return RETIRED_REPUTATION_FACTOR.equals(primitiveString(root, "Factor")) && !root.has("Formula");
    }

    /** The family a pack file no other finding claimed is filed under. */
    @Nonnull
    private static MigrationFamily unclaimedPackFamily(@Nonnull String lowerPath) {
        // Used only when the retired factor is a pack file's sole finding. The paths are tested in
        // order, and any other path files under PROGRESSION.
        if (lowerPath.contains("server/ziggfreedcommon/dialogues/")) return MigrationFamily.DIALOGUES;
        if (lowerPath.contains("server/mmoskilltree/abilities/")) return MigrationFamily.ABILITIES;
        if (lowerPath.contains("server/mmoskilltree/control/")) return MigrationFamily.OWNER_FOLDS;
        return MigrationFamily.PROGRESSION;
    }

    // --- progression --------------------------------------------------------------------------

    /**
     * Whether a pack file is a quest or achievement needing attention: anything in the MMO stores, or
     * a shared-store file still carrying a retired leaf or a world selector.
     */
    private static boolean isProgressionPackFile(@Nonnull String lowerPath, @Nonnull Supplier<String> text) {
        // Any file in the four old MMO stores counts without parsing. A shared-store quest or
        // achievement counts only when it parses and still shows a retired leaf or a world
        // selector.
        boolean mmoStore = lowerPath.contains("server/mmoskilltree/quests/")
                || lowerPath.contains("server/mmoskilltree/achievements/")
                || lowerPath.contains("server/mmoskilltree/questtemplates/")
                || lowerPath.contains("server/mmoskilltree/achievementtemplates/");
        if (mmoStore) return true;
        boolean sharedStore = lowerPath.contains("server/ziggfreedcommon/quests/")
                || lowerPath.contains("server/ziggfreedcommon/achievements/");
        if (!sharedStore) return false;
        JsonObject root = parseObject(text);
        return !retiredProgressionLeaves(root).isEmpty() || WorldRulesConverter.namesSelectorAnywhere(root);
    }

    /** The retired leaves whose replacement {@link #PROGRESSION_SHAPES_REPLACEMENT} explains. */
    static final Set<String> RETIRED_PROGRESSION_SHAPES = Set.of(
            "Criteria (positional array)", "Rewards (flat list)", "ClaimRewards", "Flow.AutoClaim", "Visibility");

    /** The retired leaves a shared-store quest or achievement still carries; empty for null. */
    @Nonnull
    static List<String> retiredProgressionLeaves(@Nullable JsonObject root) {
        // Labels are collected in a fixed order: Owner, Criteria, Flow, Visibility, Repeat, Meta,
        // then reward Kinds. A null root yields an empty list.
        List<String> leaves = new ArrayList<>();
        if (root == null) {
            return leaves;
        }
        if (root.has("Owner")) {
            leaves.add("Owner");
        }
        JsonElement criteria = root.get("Criteria");
        // Only an array Criteria is the retired positional form; the map form passes.
        if (criteria != null && criteria.isJsonArray()) {
            leaves.add("Criteria (positional array)");
        }
        JsonElement flow = root.get("Flow");
        if (flow != null && flow.isJsonObject() && flow.getAsJsonObject().has("AutoClaim")) {
            leaves.add("Flow.AutoClaim");
        }
        JsonElement visibility = root.get("Visibility");
        if (visibility != null && visibility.isJsonObject()) {
            leaves.add("Visibility");
        }
        JsonElement repeat = root.get("Repeat");
        // The Repeat keys are reported separately, so each one gets its own label.
        if (repeat != null && repeat.isJsonObject()) {
            JsonObject repeatObj = repeat.getAsJsonObject();
            if (repeatObj.has("Repeatable")) {
                leaves.add("Repeat.Repeatable");
            }
            if (repeatObj.has("CooldownSeconds")) {
                leaves.add("Repeat.CooldownSeconds");
            }
        }
        JsonElement meta = root.get("Meta");
        if (meta != null && meta.isJsonObject()) {
            // Dialogue and the written-out Announce lines are only looked for inside
            // Meta.mmoskilltree.
            JsonElement block = meta.getAsJsonObject().get("mmoskilltree");
            if (block != null && block.isJsonObject()) {
                JsonObject mmo = block.getAsJsonObject();
                if (mmo.has("Dialogue")) {
                    leaves.add("Meta.mmoskilltree.Dialogue");
                }
                JsonElement announce = mmo.get("Announce");
                if (announce != null && announce.isJsonObject()) {
                    for (String leaf : new String[]{"Title", "Body"}) {
                        if (announce.getAsJsonObject().has(leaf)) {
                            leaves.add("Meta.mmoskilltree.Announce." + leaf);
                        }
                    }
                }
            }
        }
        // Every reward list, by the name it is reported under, checked for a non-canonical Kind.
        Map<String, JsonElement> rewardLists = new LinkedHashMap<>();
        // A Rewards object contributes its Auto and Claim lists. Anything else is labelled flat
        // when it is an array and is checked under the plain "Rewards" name.
        JsonElement rewardsRoot = root.get("Rewards");
        if (rewardsRoot != null && rewardsRoot.isJsonObject()) {
            rewardLists.put("Rewards.Auto", rewardsRoot.getAsJsonObject().get("Auto"));
            rewardLists.put("Rewards.Claim", rewardsRoot.getAsJsonObject().get("Claim"));
        } else {
            if (rewardsRoot != null && rewardsRoot.isJsonArray()) {
                leaves.add("Rewards (flat list)");
            }
            rewardLists.put("Rewards", rewardsRoot);
        }
        if (root.has("ClaimRewards")) {
            leaves.add("ClaimRewards");
        }
        // ClaimRewards is always put in the map, and a missing list is skipped in the loop, so
        // only real arrays are scanned.
        rewardLists.put("ClaimRewards", root.get("ClaimRewards"));
        for (Map.Entry<String, JsonElement> list : rewardLists.entrySet()) {
            String key = list.getKey();
            JsonElement rewards = list.getValue();
            if (rewards == null || !rewards.isJsonArray()) {
                continue;
            }
            for (JsonElement reward : rewards.getAsJsonArray()) {
                if (reward == null || !reward.isJsonObject()) {
                    continue;
                }
                JsonElement kind = reward.getAsJsonObject().get("Kind");
                if (kind != null && kind.isJsonPrimitive()) {
                    String authored = kind.getAsString().trim();
                    // A Kind is reported when RewardSpecs.canonicalKind gives back a different
                    // spelling than the trimmed one authored. The label names the list, for
                    // example "Rewards.Claim Kind '<kind>'".
                    if (!RewardSpecs.canonicalKind(authored).equals(authored)) {
                        leaves.add(key + " Kind '" + authored + "'");
                    }
                }
            }
        }
        return leaves;
    }

    // --- placements and dialogues -------------------------------------------------------------

    private static boolean hasRequiresConditions(@Nonnull JsonObject root) {
        // Requires has to be an object that holds Conditions; the current Factors spelling is not
        // looked for here.
        JsonElement requires = root.get("Requires");
        return requires != null && requires.isJsonObject() && requires.getAsJsonObject().has("Conditions");
    }

    private static boolean hasInteractBindings(@Nonnull JsonObject root) {
        // A Bindings key inside an Interact object marks the retired press-F channel.
        JsonElement interact = root.get("Interact");
        return interact != null && interact.isJsonObject() && interact.getAsJsonObject().has("Bindings");
    }

    /** Which pre-1.6.0 dialogue cues a parsed conversation carries. */
    @Nonnull
    static List<String> pre160DialogueMarkers(@Nonnull JsonObject root) {
        // The envelope and the Start list are read from the Payload body when there is one. The
        // template keys are read from the root, and the remaining cues are searched for through
        // the whole root tree.
        List<String> markers = new ArrayList<>();
        JsonElement payload = root.get("Payload");
        if (payload != null) {
            markers.add("the Payload envelope");
        }
        JsonObject body = payload != null && payload.isJsonObject() ? payload.getAsJsonObject() : root;
        JsonElement start = body.get("Start");
        if (start != null && start.isJsonArray()) {
            markers.add("an ordered Start list");
        }
        if (root.has("extends") || root.has("params")) {
            markers.add("the extends/params template DSL");
        }
        if (anyObject(root, MigrationClassifier::carriesFlagVocabulary)) {
            markers.add("authored flags (SetFlag/Flag/NotFlag)");
        }
        if (anyObject(root, MigrationClassifier::carriesTalkAction)) {
            markers.add("the Talk action");
        }
        if (anyObject(root, MigrationClassifier::namesDialogueWorldSelector)) {
            markers.add("a Where or World condition naming a retired world selector");
        }
        return markers;
    }

    /** A SetFlag/Flag/NotFlag typed entry, or the shorthand key form. */
    private static boolean carriesFlagVocabulary(@Nonnull JsonObject obj) {
        // The typed form is matched by Type. For the shorthand, SetFlag or NotFlag counts whatever
        // else the object holds, while Flag counts only when the object has no Type. For example,
        // {"Type":"Text","Flag":"x"} is false, and {"Type":"Text","SetFlag":"x"} is true.
        String type = primitiveString(obj, "Type");
        if (type != null && (type.equals("SetFlag") || type.equals("Flag") || type.equals("NotFlag"))) {
            return true;
        }
        return primitiveString(obj, "SetFlag") != null || primitiveString(obj, "NotFlag") != null
                || primitiveString(obj, "Flag") != null && !obj.has("Type");
    }

    /** A Talk typed entry, or the shorthand key form. */
    private static boolean carriesTalkAction(@Nonnull JsonObject obj) {
        // As with flags, the Talk shorthand needs a primitive value and no Type key beside it.
        String type = primitiveString(obj, "Type");
        if (type != null && type.equals("Talk")) {
            return true;
        }
        JsonElement shorthand = obj.get("Talk");
        return shorthand != null && shorthand.isJsonPrimitive() && !obj.has("Type");
    }

    /**
     * A selector key counts either inside a Where object or directly on an entry typed World.
     */
    private static boolean namesDialogueWorldSelector(@Nonnull JsonObject obj) {
        JsonElement where = obj.get("Where");
        if (where != null && where.isJsonObject() && hasSelectorKey(where.getAsJsonObject())) {
            return true;
        }
        String type = primitiveString(obj, "Type");
        return type != null && type.equals("World") && hasSelectorKey(obj);
    }

    private static boolean hasSelectorKey(@Nonnull JsonObject obj) {
        // Any one of the three selector keys is enough.
        return obj.has("Names") || obj.has("ExcludeNames") || obj.has("Selectors");
    }

    // --- control files ------------------------------------------------------------------------

    /** Pack control keys for content types that no longer exist. */
    static final List<String> RETIRED_CONTROL_KEYS = List.of(
            "LuckLoot", "Dialogues", "Masteries", "MasteryTemplates", "Classes", "ClassTemplates",
            "Currencies", "BountyBoards", "Shops", "ShopPools", "ShopEntries", "ShopTemplates");

    /**
     * Only top-level keys are checked, case-sensitively. An unreadable file has none.
     */
    private static boolean hasRetiredControlKey(@Nonnull Supplier<String> text) {
        JsonObject root = parseObject(text);
        if (root == null) {
            return false;
        }
        for (String key : RETIRED_CONTROL_KEYS) {
            if (root.has(key)) {
                return true;
            }
        }
        return false;
    }

    // --- helpers ------------------------------------------------------------------------------

    @Nullable
    private static String primitiveString(@Nonnull JsonObject obj, @Nonnull String key) {
        // Numbers and booleans come back through getAsString as their text form. A missing key, an
        // object, an array or a JSON null gives null.
        JsonElement value = obj.get(key);
        return value != null && value.isJsonPrimitive() ? value.getAsString() : null;
    }

    /** Whether {@code test} holds for any object anywhere in the tree. */
    private static boolean anyObject(@Nullable JsonElement element, @Nonnull Predicate<JsonObject> test) {
        // The walk is depth-first: it tests an object before its children, stops at the first
        // match, and treats primitives and nulls as false. The recursion goes as deep as the JSON
        // nesting does.
        if (element == null) {
            return false;
        }
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            if (test.test(obj)) {
                return true;
            }
            for (Map.Entry<String, JsonElement> entry : obj.entrySet()) {
                if (anyObject(entry.getValue(), test)) {
                    return true;
                }
            }
            return false;
        }
        if (element.isJsonArray()) {
            for (JsonElement one : element.getAsJsonArray()) {
                if (anyObject(one, test)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Nonnull
    private static String fileName(@Nonnull String path) {
        // A name with no slash is returned whole. A path that ends with a slash gives an empty
        // name.
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    private static boolean isUnder(@Nonnull String path, @Nonnull String dir) {
        // The prefix has to be passed in lower case, because only the path is lower-cased before
        // the comparison.
        return path.toLowerCase(Locale.ROOT).startsWith(dir);
    }

    /** The text parsed as a JSON object, or null when it is absent, blank, malformed or not an object. */
    @Nullable
    static JsonObject parseObject(@Nonnull Supplier<String> text) {
        // The Supplier is called and the text is parsed again on every call; results are not
        // cached, so callers that check several things parse the same file several times.
        String raw = text.get();
        if (raw == null || raw.isBlank()) {
            return null;
        }
        try {
            // A top-level array or primitive yields null, just like a parse failure.
            JsonElement parsed = JsonParser.parseString(raw);
            return parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
