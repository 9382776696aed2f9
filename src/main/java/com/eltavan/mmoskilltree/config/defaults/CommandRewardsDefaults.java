/*
 * Builds the built-in reward tables that tie skill levels to server command lines, each with a hex
 * color for its display name. getDefaults upper-cases a skill id, looks it up in DEFAULTS and runs
 * the matching builder, which fills a fresh LevelRewards through addReward(level, entry); an
 * unknown id gets an empty LevelRewards. getTotalLevelDefaults and getGlobalSkillDefaults are
 * separate public entry points outside the map. Every entry comes from give, giveXpToken or a
 * boost builder, which write /give or /mmoboost command text and leave the {player} and {skill}
 * placeholders unfilled. When a give call names no color, getItemColor picks one from the item id.
 */
package com.eltavan.mmoskilltree.config.defaults;

import com.eltavan.mmoskilltree.commandreward.CommandRewardEntry;
import com.eltavan.mmoskilltree.commandreward.LevelRewards;

import java.util.Locale;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Hardcoded defaults for command rewards - level milestones for each skill.
 */
public class CommandRewardsDefaults {

        // ========================================================================
        // Color Constants for Gradient Theming
        // ========================================================================

        private static final String COLOR_COMMON = "#ffaa44";
        /**
         * Together with COLOR_COMMON above, COLOR_UNCOMMON through COLOR_LEGENDARY form the tier
         * ladder that getItemColor falls back on for metals and weapons: Cobalt gives uncommon,
         * Adamantite or Thorium gives rare, Mithril or Onyxium gives epic, Flame, Frost or Doomed
         * gives legendary, and anything unmatched gives common.
         */
        private static final String COLOR_UNCOMMON = "#44aaff";
        private static final String COLOR_RARE = "#4488ff";
        private static final String COLOR_EPIC = "#aa77ff";
        private static final String COLOR_LEGENDARY = "#ff6644";
        /**
         * Only reached through getItemColor, for Rock_Gem_ ids that are not Voidstone or Zephyr,
         * because those two tests run before the gem prefix test.
         */
        private static final String COLOR_GEM = "#88ddff";
        private static final String COLOR_ESSENCE_LIFE = "#44ff88";
        /**
         * Holds the same string as COLOR_LEGENDARY, so fire essence and legendary-tier entries
         * show the same color. Editing either constant leaves the other as it was.
         */
        private static final String COLOR_ESSENCE_FIRE = "#ff6644";
        private static final String COLOR_ESSENCE_ICE = "#66ccff";
        private static final String COLOR_ESSENCE_LIGHTNING = "#ffff44";
        /**
         * Shared by every id containing Voidheart or Voidstone, so Ingredient_Voidheart and
         * Rock_Gem_Voidstone match.
         */
        private static final String COLOR_VOID = "#9944ff";
        private static final String COLOR_PRISMA = "#ff88ff";
        private static final String COLOR_ZEPHYR = "#aaffaa";
        /**
         * Used by boostSkill and boostAll. Global boosts use COLOR_BOOST_GLOBAL instead, so they
         * differ in color as well as in their trailing global field.
         */
        private static final String COLOR_BOOST = "#ffdd44";
        private static final String COLOR_BOOST_GLOBAL = "#ff44ff";
        private static final String COLOR_STORM = "#5599dd";
        /**
         * Every Cape_ id ends up with this color, whether passed explicitly (every cape call here
         * does) or derived by getItemColor's first test.
         */
        private static final String COLOR_CAPE = "#ffaa00";
        /**
         * Used for XpToken_ ids: explicitly by giveXpToken and some give calls, and through
         * getItemColor's second test for the others.
         */
        private static final String COLOR_XP_TOKEN = "#44ddaa";

        // ========================================================================
        // Boost Helper Methods
        // ========================================================================

        private static CommandRewardEntry boostSkill_1_5x_15m() {
                // Yields "/mmoboost give --args={player}|{skill}|1.5|15". Each of the 19 per-skill
                // builders adds it at level 50, and each call returns a new entry.
                return boostSkill(1.5, 15);
        }

        /**
         * Yields "/mmoboost give --args={player}|all|1.5|30". getTotalLevelDefaults adds it at
         * levels 100 and 350 as two separate entries, because each call builds a new one.
         */
        private static CommandRewardEntry boostAll_1_5x_30m() {
                return boostAll(1.5, 30);
        }

        /**
         * Yields "/mmoboost give --args={player}|all|2.0|45". The multiplier is concatenated as a
         * double, so Double.toString writes 2.0 rather than 2.
         */
        private static CommandRewardEntry boostAll_2x_45m() {
                return boostAll(2.0, 45);
        }

        /**
         * Yields "/mmoboost give --args={player}|all|1.25|30|global". Every per-skill builder adds
         * it at level 100, just before its cape entry.
         */
        private static CommandRewardEntry boostGlobal_1_25x_30m() {
                return boostGlobal(1.25, 30);
        }

        /**
         * Yields "...|all|1.5|30|global". Only the level-500 tier of getTotalLevelDefaults adds
         * it.
         */
        private static CommandRewardEntry boostGlobal_1_5x_30m() {
                return boostGlobal(1.5, 30);
        }

        /**
         * Yields "...|all|2.0|30|global". It is the level-750 boost in getTotalLevelDefaults, with
         * the same strength as the level-1000 boost but half its duration.
         */
        private static CommandRewardEntry boostGlobal_2x_30m() {
                return boostGlobal(2.0, 30);
        }

        /**
         * Yields "...|all|2.0|60|global". It is the level-1000 boost in getTotalLevelDefaults and
         * the longest boost in the tables.
         */
        private static CommandRewardEntry boostGlobal_2x_60m() {
                return boostGlobal(2.0, 60);
        }

        /**
         * Maps each upper-case skill key to the builder method that makes its table. The explicit
         * Map.<String, Supplier<LevelRewards>> type arguments give each method reference its
         * Supplier target type. Map.ofEntries makes an unmodifiable map and throws at class
         * initialization on a duplicate or null key, so a new skill needs a unique upper-case key.
         * Because suppliers are stored rather than built tables, no table is built until
         * getDefaults asks for it.
         */
        private static final Map<String, Supplier<LevelRewards>> DEFAULTS = Map.ofEntries(
                        Map.<String, Supplier<LevelRewards>>entry("MINING", CommandRewardsDefaults::getMiningDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("WOODCUTTING", CommandRewardsDefaults::getWoodcuttingDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("EXCAVATION", CommandRewardsDefaults::getExcavationDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("HARVESTING", CommandRewardsDefaults::getHarvestingDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("FISHING", CommandRewardsDefaults::getFishingDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("SWORDS", CommandRewardsDefaults::getSwordsDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("DAGGERS", CommandRewardsDefaults::getDaggersDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("POLEARMS", CommandRewardsDefaults::getPolearmsDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("STAVES", CommandRewardsDefaults::getStavesDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("AXES", CommandRewardsDefaults::getAxesDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("BLUNT", CommandRewardsDefaults::getBluntDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("ARCHERY", CommandRewardsDefaults::getArcheryDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("UNARMED", CommandRewardsDefaults::getUnarmedDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("DEFENSE", CommandRewardsDefaults::getDefenseDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("ACROBATICS", CommandRewardsDefaults::getAcrobaticsDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("CRAFTING", CommandRewardsDefaults::getCraftingDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("BUILDING", CommandRewardsDefaults::getBuildingDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("MAGIC", CommandRewardsDefaults::getMagicDefaults),
                        Map.<String, Supplier<LevelRewards>>entry("ARTILLERY", CommandRewardsDefaults::getArtilleryDefaults));

        /**
         * @param skillId skill id, case-insensitive
         * @return LevelRewards with level milestones, or empty if none defined
         */
        public static LevelRewards getDefaults(String skillId) {
                // Keys in DEFAULTS are upper case, so "mining", "Mining" and "MINING" all become
                // "MINING". Locale.ROOT keeps the mapping the same everywhere; under a Turkish
                // default locale, plain toUpperCase would turn "mining" into "MİNİNG", which would
                // miss the key. A null skillId throws NullPointerException here.
                String key = skillId.toUpperCase(Locale.ROOT);
                // Map.get returns null for any key not among the 19 entries. For example,
                // "Farming" becomes "FARMING" and finds no supplier.
                Supplier<LevelRewards> supplier = DEFAULTS.get(key);
                // A known key runs its builder on every call, and each builder starts with new
                // LevelRewards(), so callers always get a fresh table they can change without
                // touching later results. An unknown key gets an empty LevelRewards rather than
                // null, so callers need no null check.
                return supplier != null ? supplier.get() : new LevelRewards();
        }

        /**
         * Get total level milestones file defaults.
         * 
         * @return LevelRewards with total level milestones
         */
        public static LevelRewards getTotalLevelDefaults() {
                // Not registered in DEFAULTS, so getDefaults never returns this table; callers
                // must ask for it directly. It uses the levels 50, 100, 200, 350, 500, 750, 1000
                // and 1500. None of its entries contains the {skill} placeholder, only {player},
                // because it uses give, boostAll and boostGlobal but never boostSkill or
                // giveXpToken.
                LevelRewards rewards = new LevelRewards();

                // Early game - basic materials (level 50)
                rewards.addReward(50, give("Ingredient_Bar_Iron", 10, COLOR_COMMON));
                // No color is passed, so getItemColor runs through every test without a match
                // (Copper is not a tier word) and returns COLOR_COMMON. That is the same color the
                // Iron row above passes explicitly.
                rewards.addReward(50, give("Ingredient_Bar_Copper", 10));
                rewards.addReward(50, give("Ingredient_Bar_Bronze", 5));
                rewards.addReward(50, give("Ingredient_Life_Essence", 5));

                // Early-mid game - basic gems and tools (level 100)
                rewards.addReward(100, give("Ingredient_Bar_Cobalt", 20, COLOR_UNCOMMON));
                // Gets COLOR_GEM from the Rock_Gem_ prefix test, since Diamond matches none of the
                // earlier void, prisma or zephyr tests.
                rewards.addReward(100, give("Rock_Gem_Diamond", 15));
                rewards.addReward(100, give("Rock_Gem_Emerald", 15));
                rewards.addReward(100, give("Ingredient_Life_Essence", 25));
                rewards.addReward(100, give("Weapon_Longsword_Iron", 1));
                // The same all-skills boost appears again at level 350 as a separate entry, so a
                // table can grant one boost at two levels.
                rewards.addReward(100, boostAll_1_5x_30m());

                // Mid game - better materials and weapons (level 200)
                rewards.addReward(200, give("Ingredient_Bar_Adamantite", 25, COLOR_RARE));
                rewards.addReward(200, give("Ingredient_Bar_Thorium", 25));
                rewards.addReward(200, give("Weapon_Longsword_Cobalt", 1));
                rewards.addReward(200, give("Weapon_Shortbow_Cobalt", 1));
                rewards.addReward(200, give("Rock_Gem_Ruby", 20));
                rewards.addReward(200, give("Rock_Gem_Sapphire", 20));
                rewards.addReward(200, give("Ingredient_Life_Essence", 50));
                rewards.addReward(200, give("Ingredient_Fire_Essence", 30));
                rewards.addReward(200, give("Ingredient_Ice_Essence", 30));

                // Late game - top metals, void materials (level 350)
                rewards.addReward(350, give("Ingredient_Bar_Mithril", 15, COLOR_EPIC));
                rewards.addReward(350, give("Ingredient_Bar_Onyxium", 15));
                rewards.addReward(350, give("Weapon_Longsword_Adamantite", 1));
                rewards.addReward(350, give("Weapon_Spear_Adamantite", 1));
                rewards.addReward(350, give("Armor_Iron_Chest", 1));
                // Gets COLOR_VOID rather than COLOR_GEM, because getItemColor tests Voidstone
                // before it tests the Rock_Gem_ prefix.
                rewards.addReward(350, give("Rock_Gem_Voidstone", 5));
                rewards.addReward(350, give("Ingredient_Life_Essence", 50));
                rewards.addReward(350, give("Ingredient_Fire_Essence", 25));
                rewards.addReward(350, give("Ingredient_Ice_Essence", 25));
                rewards.addReward(350, give("Ingredient_Lightning_Essence", 25));
                rewards.addReward(350, boostAll_1_5x_30m());

                // End game - legendary materials, rare gems (level 500)
                rewards.addReward(500, give("Weapon_Longsword_Flame", 1, COLOR_LEGENDARY));
                rewards.addReward(500, give("Weapon_Shortbow_Flame", 1));
                rewards.addReward(500, give("Ingredient_Bar_Mithril", 75));
                rewards.addReward(500, give("Ingredient_Bar_Onyxium", 75));
                rewards.addReward(500, give("Ingredient_Bar_Prisma", 35));
                rewards.addReward(500, give("Ingredient_Voidheart", 10));
                // Matches the Hide_Storm test and gets COLOR_STORM, as does Leather_Storm on the
                // next line.
                rewards.addReward(500, give("Ingredient_Hide_Storm", 10));
                rewards.addReward(500, give("Ingredient_Leather_Storm", 5));
                rewards.addReward(500, give("Rock_Gem_Voidstone", 25));
                rewards.addReward(500, give("Rock_Gem_Zephyr", 25));
                rewards.addReward(500, give("Ingredient_Life_Essence", 200));
                rewards.addReward(500, give("Ingredient_Fire_Essence", 100));
                rewards.addReward(500, give("Ingredient_Ice_Essence", 100));
                rewards.addReward(500, give("Ingredient_Lightning_Essence", 100));
                // The first global boost in this table; levels 100 and 350 used boostAll, which
                // writes no trailing global field.
                rewards.addReward(500, boostGlobal_1_5x_30m());

                // Legendary tier (level 750) - Long Term Goals
                rewards.addReward(750, give("Weapon_Longsword_Flame", 1, COLOR_LEGENDARY));
                // Frost is one of the three legendary words, so getItemColor returns
                // COLOR_LEGENDARY with no explicit color.
                rewards.addReward(750, give("Weapon_Shortbow_Frost", 1));
                rewards.addReward(750, give("Weapon_Daggers_Onyxium", 1));
                rewards.addReward(750, give("Weapon_Spear_Mithril", 1));
                rewards.addReward(750, give("Ingredient_Bar_Mithril", 150));
                rewards.addReward(750, give("Ingredient_Bar_Onyxium", 150));
                rewards.addReward(750, give("Ingredient_Bar_Prisma", 75));
                rewards.addReward(750, give("Ingredient_Voidheart", 20));
                rewards.addReward(750, give("Ingredient_Hide_Storm", 15));
                rewards.addReward(750, give("Ingredient_Leather_Storm", 10));
                // Names one skill directly in the id instead of using {skill}, so every player
                // gets the same token here. The XpToken_ prefix gives it COLOR_XP_TOKEN.
                rewards.addReward(750, give("XpToken_Acrobatics_Token", 3));
                rewards.addReward(750, give("Ingredient_Life_Essence", 400));
                rewards.addReward(750, give("Ingredient_Fire_Essence", 200));
                rewards.addReward(750, give("Ingredient_Ice_Essence", 200));
                rewards.addReward(750, give("Ingredient_Lightning_Essence", 200));
                rewards.addReward(750, boostGlobal_2x_30m());

                // Max tier (level 1000) - Endgame excellence
                rewards.addReward(1000, give("Weapon_Longsword_Flame", 1, COLOR_LEGENDARY));
                rewards.addReward(1000, give("Weapon_Shortbow_Flame", 1));
                rewards.addReward(1000, give("Weapon_Shortbow_Frost", 1));
                rewards.addReward(1000, give("Weapon_Daggers_Onyxium", 1));
                rewards.addReward(1000, give("Weapon_Spear_Mithril", 1));
                rewards.addReward(1000, give("Weapon_Staff_Mithril", 1));
                rewards.addReward(1000, give("Weapon_Axe_Onyxium", 1));
                rewards.addReward(1000, give("Weapon_Club_Onyxium", 1));
                rewards.addReward(1000, give("Ingredient_Bar_Mithril", 250));
                rewards.addReward(1000, give("Ingredient_Bar_Onyxium", 250));
                rewards.addReward(1000, give("Ingredient_Bar_Prisma", 150));
                rewards.addReward(1000, give("Ingredient_Voidheart", 50));
                rewards.addReward(1000, give("Ingredient_Hide_Storm", 25));
                rewards.addReward(1000, give("Ingredient_Leather_Storm", 15));
                // The quantity goes straight into the text, giving "/give {player}
                // Ingredient_Life_Essence --quantity=1000".
                rewards.addReward(1000, give("Ingredient_Life_Essence", 1000));
                rewards.addReward(1000, give("Ingredient_Fire_Essence", 500));
                rewards.addReward(1000, give("Ingredient_Ice_Essence", 500));
                rewards.addReward(1000, give("Ingredient_Lightning_Essence", 500));
                rewards.addReward(1000, boostGlobal_2x_60m());

                // Master cape (level 1500)
                rewards.addReward(1500, give("Cape_Master", 1, COLOR_CAPE));

                // Level 1500 holds a single entry, the Cape_Master give, which passes COLOR_CAPE
                // explicitly.
                return rewards;
        }

        private static LevelRewards getMiningDefaults() {
                // The per-skill builders all follow this layout: blocks at levels 10, 25, 50, 65,
                // 80 and 100, a boostSkill_1_5x_15m entry at 50, a boostGlobal_1_25x_30m entry at
                // 100, and a Cape_Skill_ give as the last entry at 100. The first give of a block
                // usually passes a tier color, and the rest take theirs from getItemColor.
                LevelRewards rewards = new LevelRewards();

                rewards.addReward(10, give("Ingredient_Bar_Iron", 5, COLOR_COMMON));
                rewards.addReward(10, give("Ingredient_Life_Essence", 3));

                rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15, COLOR_UNCOMMON));
                rewards.addReward(25, give("Rock_Gem_Diamond", 15));
                rewards.addReward(25, give("Rock_Gem_Emerald", 15));
                rewards.addReward(25, give("Ingredient_Life_Essence", 15));

                rewards.addReward(50, give("Ingredient_Bar_Adamantite", 20, COLOR_RARE));
                rewards.addReward(50, give("Ingredient_Bar_Thorium", 20));
                rewards.addReward(50, give("Rock_Gem_Ruby", 20));
                rewards.addReward(50, give("Rock_Gem_Sapphire", 20));
                rewards.addReward(50, give("Rock_Gem_Diamond", 20));
                rewards.addReward(50, give("Ingredient_Life_Essence", 30));
                // No color is passed; the id contains Adamantite, so getItemColor returns
                // COLOR_RARE, the same as the bar that opens this block.
                rewards.addReward(50, give("Tool_Hatchet_Adamantite", 1));
                rewards.addReward(50, boostSkill_1_5x_15m());

                // Level 65 milestone
                rewards.addReward(65, give("Ingredient_Bar_Mithril", 20, COLOR_EPIC));
                rewards.addReward(65, give("Ingredient_Bar_Adamantite", 25));
                rewards.addReward(65, give("Rock_Gem_Ruby", 25));
                rewards.addReward(65, give("Rock_Gem_Sapphire", 25));
                rewards.addReward(65, give("Rock_Gem_Diamond", 25));
                rewards.addReward(65, give("Ingredient_Life_Essence", 50));

                rewards.addReward(80, give("Ingredient_Bar_Mithril", 30, COLOR_EPIC));
                rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
                // Gets COLOR_PRISMA, because the Prisma test runs before the metal tier tests,
                // even though this id is an Ingredient_Bar_ like the epic-colored Mithril above.
                rewards.addReward(80, give("Ingredient_Bar_Prisma", 12));
                rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
                // Gets COLOR_ZEPHYR, not COLOR_GEM, because the Zephyr test comes before the
                // Rock_Gem_ prefix test.
                rewards.addReward(80, give("Rock_Gem_Zephyr", 10));
                rewards.addReward(80, give("Ingredient_Life_Essence", 60));
                rewards.addReward(80, give("Ingredient_Voidheart", 5));

                rewards.addReward(100, give("Ingredient_Bar_Mithril", 50, COLOR_EPIC));
                rewards.addReward(100, give("Ingredient_Bar_Onyxium", 50));
                rewards.addReward(100, give("Ingredient_Bar_Prisma", 25));
                rewards.addReward(100, give("Rock_Gem_Voidstone", 20));
                rewards.addReward(100, give("Rock_Gem_Zephyr", 20));
                rewards.addReward(100, give("Rock_Gem_Diamond", 40));
                rewards.addReward(100, give("Rock_Gem_Ruby", 40));
                rewards.addReward(100, give("Rock_Gem_Sapphire", 40));
                rewards.addReward(100, give("Rock_Gem_Emerald", 40));
                rewards.addReward(100, give("Ingredient_Life_Essence", 100));
                rewards.addReward(100, give("Ingredient_Voidheart", 10));
                rewards.addReward(100, boostGlobal_1_25x_30m());
                // Passes COLOR_CAPE explicitly, which matches what getItemColor would return for a
                // Cape_ id.
                rewards.addReward(100, give("Cape_Skill_Mining", 1, COLOR_CAPE));

                return rewards;
        }

        private static LevelRewards getWoodcuttingDefaults() {
                LevelRewards rewards = new LevelRewards();

                // The explicit COLOR_COMMON equals the derived color, since "Tool_Hatchet_Crude"
                // matches no test in getItemColor.
                rewards.addReward(10, give("Tool_Hatchet_Crude", 1, COLOR_COMMON));
                rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
                rewards.addReward(10, give("Ingredient_Life_Essence", 3));

                rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15, COLOR_UNCOMMON));
                // Iron is not one of the tier words getItemColor checks, so this axe falls through
                // to COLOR_COMMON.
                rewards.addReward(25, give("Weapon_Axe_Iron", 1));
                rewards.addReward(25, give("Ingredient_Bar_Bronze", 12));
                rewards.addReward(25, give("Ingredient_Life_Essence", 15));

                rewards.addReward(50, give("Tool_Hatchet_Adamantite", 1, COLOR_RARE));
                // Gets COLOR_UNCOMMON from the Cobalt test, while the block's explicit color is
                // COLOR_RARE, so entries in one block can show different colors.
                rewards.addReward(50, give("Weapon_Axe_Cobalt", 1));
                rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
                rewards.addReward(50, give("Ingredient_Bar_Thorium", 15));
                rewards.addReward(50, give("Rock_Gem_Emerald", 15));
                rewards.addReward(50, give("Ingredient_Life_Essence", 30));
                rewards.addReward(50, boostSkill_1_5x_15m());

                // Level 65 milestone
                rewards.addReward(65, give("Weapon_Axe_Adamantite", 1, COLOR_RARE));
                rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
                rewards.addReward(65, give("Ingredient_Bar_Adamantite", 20));
                rewards.addReward(65, give("Rock_Gem_Emerald", 20));
                rewards.addReward(65, give("Ingredient_Life_Essence", 50));

                // The explicit COLOR_EPIC matches what Mithril would give through getItemColor.
                rewards.addReward(80, give("Weapon_Axe_Mithril", 1, COLOR_EPIC));
                rewards.addReward(80, give("Ingredient_Bar_Mithril", 30));
                rewards.addReward(80, give("Ingredient_Bar_Onyxium", 20));
                // Gets COLOR_ZEPHYR from the Zephyr test before the gem prefix is checked.
                rewards.addReward(80, give("Rock_Gem_Zephyr", 15));
                rewards.addReward(80, give("Ingredient_Life_Essence", 70));

                rewards.addReward(100, give("Weapon_Axe_Onyxium", 1, COLOR_EPIC));
                rewards.addReward(100, give("Ingredient_Bar_Mithril", 40));
                rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40));
                rewards.addReward(100, give("Rock_Gem_Zephyr", 25));
                rewards.addReward(100, give("Ingredient_Life_Essence", 100));
                rewards.addReward(100, boostGlobal_1_25x_30m());
                rewards.addReward(100, give("Cape_Skill_Woodcutting", 1, COLOR_CAPE));

                return rewards;
        }

        private static LevelRewards getExcavationDefaults() {
                LevelRewards rewards = new LevelRewards();

                rewards.addReward(10, give("Tool_Shovel_Crude", 1, COLOR_COMMON));
                // Derived color: Ingredient_Bar_Iron matches no test, so it gets COLOR_COMMON.
                rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
                rewards.addReward(10, give("Ingredient_Life_Essence", 3));

                // The same Ingredient_Bar_Iron id that is common at level 10 is passed
                // COLOR_UNCOMMON here. An explicit color always wins over getItemColor, which is
                // never called for this overload.
                rewards.addReward(25, give("Ingredient_Bar_Iron", 15, COLOR_UNCOMMON));
                rewards.addReward(25, give("Ingredient_Bar_Cobalt", 10));
                // Topaz has no test of its own, so the Rock_Gem_ prefix test gives it COLOR_GEM.
                rewards.addReward(25, give("Rock_Gem_Topaz", 10));
                rewards.addReward(25, give("Ingredient_Life_Essence", 15));

                rewards.addReward(50, give("Ingredient_Bar_Thorium", 15, COLOR_RARE));
                rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
                rewards.addReward(50, give("Rock_Gem_Topaz", 15));
                rewards.addReward(50, give("Rock_Gem_Diamond", 10));
                // Contains Fire_Essence, so it gets COLOR_ESSENCE_FIRE, which is the same hex
                // string as COLOR_LEGENDARY.
                rewards.addReward(50, give("Ingredient_Fire_Essence", 15));
                rewards.addReward(50, give("Ingredient_Life_Essence", 30));
                rewards.addReward(50, boostSkill_1_5x_15m());

                // Level 65 milestone
                rewards.addReward(65, give("Ingredient_Bar_Mithril", 20, COLOR_EPIC));
                rewards.addReward(65, give("Ingredient_Bar_Adamantite", 20));
                rewards.addReward(65, give("Rock_Gem_Topaz", 20));
                rewards.addReward(65, give("Rock_Gem_Diamond", 15));
                rewards.addReward(65, give("Ingredient_Fire_Essence", 25));
                rewards.addReward(65, give("Ingredient_Life_Essence", 50));

                rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25, COLOR_EPIC));
                rewards.addReward(80, give("Ingredient_Bar_Mithril", 25));
                rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
                rewards.addReward(80, give("Ingredient_Fire_Essence", 30));
                rewards.addReward(80, give("Ingredient_Ice_Essence", 30));
                rewards.addReward(80, give("Ingredient_Life_Essence", 60));
                rewards.addReward(80, give("Ingredient_Voidheart", 5));

                rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40, COLOR_EPIC));
                rewards.addReward(100, give("Ingredient_Bar_Mithril", 40));
                rewards.addReward(100, give("Rock_Gem_Voidstone", 20));
                rewards.addReward(100, give("Ingredient_Fire_Essence", 40));
                rewards.addReward(100, give("Ingredient_Ice_Essence", 40));
                // Matches the Lightning_Essence test and gets COLOR_ESSENCE_LIGHTNING.
                rewards.addReward(100, give("Ingredient_Lightning_Essence", 40));
                rewards.addReward(100, give("Ingredient_Life_Essence", 100));
                rewards.addReward(100, give("Ingredient_Voidheart", 10));
                rewards.addReward(100, boostGlobal_1_25x_30m());
                rewards.addReward(100, give("Cape_Skill_Excavation", 1, COLOR_CAPE));

                return rewards;
        }

        private static LevelRewards getHarvestingDefaults() {
                // Opens level 10 with an XP token for a different skill, Fishing, named directly
                // in the id rather than through {skill}.
                LevelRewards rewards = new LevelRewards();

                // The explicit COLOR_XP_TOKEN equals the color the XpToken_ prefix test would
                // give.
                rewards.addReward(10, give("XpToken_Fishing_Fragment", 3, COLOR_XP_TOKEN));
                rewards.addReward(10, give("Ingredient_Life_Essence", 5));

                // Passes COLOR_ESSENCE_LIFE explicitly. getItemColor would give the same color, as
                // it does for the level-10 essence row above.
                rewards.addReward(25, give("Ingredient_Life_Essence", 25, COLOR_ESSENCE_LIFE));
                rewards.addReward(25, give("Rock_Gem_Emerald", 15));
                rewards.addReward(25, give("Ingredient_Bar_Cobalt", 10));

                rewards.addReward(50, give("Ingredient_Life_Essence", 45, COLOR_ESSENCE_LIFE));
                rewards.addReward(50, give("Rock_Gem_Emerald", 20));
                rewards.addReward(50, give("Rock_Gem_Zephyr", 10));
                rewards.addReward(50, give("Ingredient_Bar_Prisma", 10));
                rewards.addReward(50, boostSkill_1_5x_15m());

                // Level 65 milestone
                rewards.addReward(65, give("Ingredient_Life_Essence", 70, COLOR_ESSENCE_LIFE));
                rewards.addReward(65, give("Rock_Gem_Emerald", 25));
                rewards.addReward(65, give("Rock_Gem_Zephyr", 15));
                rewards.addReward(65, give("Ingredient_Bar_Prisma", 20));
                // Contains Leather_Storm, so it gets COLOR_STORM; that test runs after the gem
                // test, but this id does not start with Rock_Gem_.
                rewards.addReward(65, give("Ingredient_Leather_Storm", 3));

                // Level 80 milestone
                rewards.addReward(80, give("Ingredient_Bar_Prisma", 30, COLOR_PRISMA));
                rewards.addReward(80, give("Rock_Gem_Zephyr", 20));
                rewards.addReward(80, give("Rock_Gem_Emerald", 25));
                rewards.addReward(80, give("Ingredient_Life_Essence", 100));
                rewards.addReward(80, give("Ingredient_Voidheart", 8));
                // Gets COLOR_STORM through the Hide_Storm branch of the same test as
                // Leather_Storm.
                rewards.addReward(80, give("Ingredient_Hide_Storm", 8));

                rewards.addReward(100, give("Ingredient_Bar_Prisma", 40, COLOR_PRISMA));
                rewards.addReward(100, give("Rock_Gem_Zephyr", 30));
                rewards.addReward(100, give("Rock_Gem_Emerald", 30));
                rewards.addReward(100, give("Ingredient_Life_Essence", 150));
                rewards.addReward(100, give("Ingredient_Voidheart", 15));
                rewards.addReward(100, give("Ingredient_Hide_Storm", 15));
                rewards.addReward(100, give("Ingredient_Leather_Storm", 5));
                rewards.addReward(100, boostGlobal_1_25x_30m());
                rewards.addReward(100, give("Cape_Skill_Harvesting", 1, COLOR_CAPE));

                return rewards;
        }

        private static LevelRewards getFishingDefaults() {
                // Same six-level layout as the other skill tables, with ice essence growing from
                // 15 at level 25 to 60 at level 100.
                LevelRewards rewards = new LevelRewards();

                rewards.addReward(10, give("Ingredient_Bar_Iron", 5, COLOR_COMMON));
                rewards.addReward(10, give("Ingredient_Life_Essence", 5));

                rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15, COLOR_UNCOMMON));
                // Contains Ice_Essence, so getItemColor returns COLOR_ESSENCE_ICE.
                rewards.addReward(25, give("Ingredient_Ice_Essence", 15));
                rewards.addReward(25, give("Ingredient_Life_Essence", 15));

                rewards.addReward(50, give("Ingredient_Bar_Adamantite", 20, COLOR_RARE));
                rewards.addReward(50, give("Ingredient_Bar_Thorium", 15));
                rewards.addReward(50, give("Ingredient_Ice_Essence", 25));
                // Sapphire has no test of its own, so it gets COLOR_GEM from the Rock_Gem_ prefix.
                rewards.addReward(50, give("Rock_Gem_Sapphire", 20));
                rewards.addReward(50, give("Ingredient_Life_Essence", 30));
                rewards.addReward(50, boostSkill_1_5x_15m());

                // Level 65 milestone
                rewards.addReward(65, give("Ingredient_Bar_Mithril", 20, COLOR_EPIC));
                rewards.addReward(65, give("Ingredient_Bar_Adamantite", 20));
                rewards.addReward(65, give("Ingredient_Ice_Essence", 40));
                rewards.addReward(65, give("Rock_Gem_Sapphire", 25));
                rewards.addReward(65, give("Ingredient_Life_Essence", 50));

                rewards.addReward(80, give("Ingredient_Bar_Mithril", 30, COLOR_EPIC));
                rewards.addReward(80, give("Ingredient_Bar_Onyxium", 20));
                rewards.addReward(80, give("Ingredient_Ice_Essence", 50));
                rewards.addReward(80, give("Rock_Gem_Zephyr", 15));
                rewards.addReward(80, give("Ingredient_Life_Essence", 70));
                // Contains Voidheart, so it gets COLOR_VOID like Voidstone.
                rewards.addReward(80, give("Ingredient_Voidheart", 5));

                rewards.addReward(100, give("Ingredient_Bar_Mithril", 50, COLOR_EPIC));
                rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40));
                rewards.addReward(100, give("Ingredient_Ice_Essence", 60));
                rewards.addReward(100, give("Rock_Gem_Zephyr", 25));
                rewards.addReward(100, give("Ingredient_Life_Essence", 100));
                rewards.addReward(100, give("Ingredient_Voidheart", 10));
                rewards.addReward(100, boostGlobal_1_25x_30m());
                rewards.addReward(100, give("Cape_Skill_Fishing", 1, COLOR_CAPE));

                return rewards;
        }

    // ========================================================================
    // Combat Skills
    // ========================================================================

    private static LevelRewards getSwordsDefaults() {
        // Weapon ids here move through materials as levels rise (Iron, Cobalt, Adamantite, Thorium
        // and Mithril, Onyxium, Flame), and getItemColor ranks the undecorated ones by that
        // material.
        LevelRewards rewards = new LevelRewards();

        // Passes COLOR_COMMON explicitly, which matches the fall-through result for an Iron
        // weapon.
        rewards.addReward(10, give("Weapon_Longsword_Iron", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Weapon_Longsword_Cobalt", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Fire_Essence", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Weapon_Longsword_Adamantite", 1, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
        rewards.addReward(50, give("Ingredient_Fire_Essence", 25));
        rewards.addReward(50, give("Rock_Gem_Ruby", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Longsword_Thorium", 1, COLOR_RARE));
        // No color is passed, so Mithril gives COLOR_EPIC, while the Thorium sword above passes
        // COLOR_RARE. The two weapons in this block therefore differ in color.
        rewards.addReward(65, give("Weapon_Longsword_Mithril", 1));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Fire_Essence", 40));
        rewards.addReward(65, give("Rock_Gem_Ruby", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));

        rewards.addReward(80, give("Weapon_Longsword_Onyxium", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Mithril", 30));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 20));
        rewards.addReward(80, give("Ingredient_Fire_Essence", 50));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));

        // The explicit COLOR_LEGENDARY matches the Flame test result in getItemColor.
        rewards.addReward(100, give("Weapon_Longsword_Flame", 1, COLOR_LEGENDARY));
        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40));
        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40));
        rewards.addReward(100, give("Ingredient_Fire_Essence", 60));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 15));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 10));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Swords", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getDaggersDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("Weapon_Daggers_Iron", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Weapon_Daggers_Cobalt", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        // Gets COLOR_ESSENCE_LIGHTNING from the Lightning_Essence test.
        rewards.addReward(25, give("Ingredient_Lightning_Essence", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Weapon_Daggers_Adamantite", 1, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Thorium", 15));
        rewards.addReward(50, give("Ingredient_Lightning_Essence", 25));
        rewards.addReward(50, give("Rock_Gem_Sapphire", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Daggers_Thorium", 1, COLOR_RARE));
        // Derives COLOR_EPIC from Mithril, unlike the explicitly rare Thorium daggers before it.
        rewards.addReward(65, give("Weapon_Daggers_Mithril", 1));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Lightning_Essence", 40));
        rewards.addReward(65, give("Rock_Gem_Sapphire", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));
        rewards.addReward(65, give("Ingredient_Leather_Storm", 2));

        rewards.addReward(80, give("Weapon_Daggers_Onyxium", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
        rewards.addReward(80, give("Ingredient_Lightning_Essence", 50));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));
        rewards.addReward(80, give("Ingredient_Hide_Storm", 5));
        rewards.addReward(80, give("Ingredient_Leather_Storm", 3));

        // Doomed is one of the three legendary words, so the explicit COLOR_LEGENDARY equals the
        // derived one.
        rewards.addReward(100, give("Weapon_Daggers_Doomed", 1, COLOR_LEGENDARY));
        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40));
        rewards.addReward(100, give("Ingredient_Lightning_Essence", 60));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 15));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 10));
        rewards.addReward(100, give("Ingredient_Hide_Storm", 10));
        rewards.addReward(100, give("Ingredient_Leather_Storm", 5));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Daggers", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getPolearmsDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("Weapon_Spear_Iron", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Weapon_Spear_Cobalt", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Ice_Essence", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Weapon_Spear_Adamantite", 1, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
        rewards.addReward(50, give("Ingredient_Ice_Essence", 25));
        rewards.addReward(50, give("Rock_Gem_Sapphire", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Spear_Thorium", 1, COLOR_RARE));
        // Gets COLOR_EPIC through the Mithril test.
        rewards.addReward(65, give("Weapon_Spear_Mithril", 1));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Ice_Essence", 40));
        rewards.addReward(65, give("Rock_Gem_Sapphire", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));

        rewards.addReward(80, give("Weapon_Spear_Onyxium", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
        rewards.addReward(80, give("Ingredient_Ice_Essence", 50));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));

        // Level 100 in this table gives no weapon, so the block opens with an epic-colored Mithril
        // bar.
        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40, COLOR_EPIC));
        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40));
        rewards.addReward(100, give("Ingredient_Ice_Essence", 60));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 15));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 10));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Polearms", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getStavesDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("Weapon_Staff_Iron", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 5));

        rewards.addReward(25, give("Weapon_Staff_Cobalt", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 25));

        rewards.addReward(50, give("Weapon_Staff_Adamantite", 1, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Thorium", 15));
        rewards.addReward(50, give("Ingredient_Life_Essence", 45));
        rewards.addReward(50, give("Rock_Gem_Emerald", 20));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Staff_Thorium", 1, COLOR_RARE));
        // Derives COLOR_EPIC from Mithril, while the Thorium staff before it passes COLOR_RARE.
        rewards.addReward(65, give("Weapon_Staff_Mithril", 1));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Life_Essence", 70));
        rewards.addReward(65, give("Rock_Gem_Emerald", 25));

        rewards.addReward(80, give("Weapon_Staff_Onyxium", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
        rewards.addReward(80, give("Ingredient_Life_Essence", 100));
        rewards.addReward(80, give("Rock_Gem_Zephyr", 15));
        // Voidheart takes COLOR_VOID.
        rewards.addReward(80, give("Ingredient_Voidheart", 8));

        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40, COLOR_EPIC));
        rewards.addReward(100, give("Ingredient_Life_Essence", 150));
        rewards.addReward(100, give("Rock_Gem_Zephyr", 25));
        rewards.addReward(100, give("Ingredient_Voidheart", 15));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Staves", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getAxesDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("Weapon_Axe_Iron", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Weapon_Axe_Cobalt", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Fire_Essence", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Weapon_Axe_Adamantite", 1, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
        rewards.addReward(50, give("Ingredient_Fire_Essence", 25));
        rewards.addReward(50, give("Rock_Gem_Ruby", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Axe_Thorium", 1, COLOR_RARE));
        // Derives COLOR_EPIC from Mithril.
        rewards.addReward(65, give("Weapon_Axe_Mithril", 1));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Fire_Essence", 40));
        rewards.addReward(65, give("Rock_Gem_Ruby", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));

        // Passes COLOR_EPIC explicitly, which equals the Onyxium-derived color.
        rewards.addReward(80, give("Weapon_Axe_Onyxium", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
        rewards.addReward(80, give("Ingredient_Fire_Essence", 50));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));

        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40, COLOR_EPIC));
        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40));
        rewards.addReward(100, give("Ingredient_Fire_Essence", 60));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 15));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 10));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Axes", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getBluntDefaults() {
        LevelRewards rewards = new LevelRewards();

        // Passes COLOR_COMMON, the same as the fall-through color for a Club_Iron id.
        rewards.addReward(10, give("Weapon_Club_Iron", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Weapon_Club_Cobalt", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Fire_Essence", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Weapon_Club_Adamantite", 1, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
        rewards.addReward(50, give("Ingredient_Fire_Essence", 25));
        rewards.addReward(50, give("Rock_Gem_Ruby", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Club_Thorium", 1, COLOR_RARE));
        // Derives COLOR_EPIC from Mithril.
        rewards.addReward(65, give("Weapon_Club_Mithril", 1));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Fire_Essence", 40));
        rewards.addReward(65, give("Rock_Gem_Ruby", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));

        rewards.addReward(80, give("Weapon_Club_Onyxium", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
        rewards.addReward(80, give("Ingredient_Fire_Essence", 50));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));

        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40, COLOR_EPIC));
        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40));
        rewards.addReward(100, give("Ingredient_Fire_Essence", 60));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 15));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 10));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Blunt", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getArcheryDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("XpToken_Crafting_Fragment", 3, COLOR_XP_TOKEN));
        // Weapon_Shortbow_Crude matches no test, so it gets COLOR_COMMON, while the XP token above
        // passes COLOR_XP_TOKEN.
        rewards.addReward(10, give("Weapon_Shortbow_Crude", 1));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        // Passes COLOR_UNCOMMON for an Iron bow. getItemColor would have given COLOR_COMMON, so
        // the explicit argument changes the result here.
        rewards.addReward(25, give("Weapon_Shortbow_Iron", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Lightning_Essence", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Weapon_Shortbow_Cobalt", 1, COLOR_UNCOMMON));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
        rewards.addReward(50, give("Ingredient_Lightning_Essence", 25));
        rewards.addReward(50, give("Rock_Gem_Sapphire", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Shortbow_Adamantite", 1, COLOR_RARE));
        rewards.addReward(65, give("Weapon_Shortbow_Mithril", 1));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Lightning_Essence", 40));
        rewards.addReward(65, give("Rock_Gem_Sapphire", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));
        rewards.addReward(65, give("Ingredient_Leather_Storm", 2));

        rewards.addReward(80, give("Weapon_Shortbow_Onyxium", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
        rewards.addReward(80, give("Ingredient_Lightning_Essence", 50));
        rewards.addReward(80, give("Rock_Gem_Zephyr", 15));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));
        rewards.addReward(80, give("Ingredient_Hide_Storm", 5));
        rewards.addReward(80, give("Ingredient_Leather_Storm", 3));

        rewards.addReward(100, give("Weapon_Shortbow_Flame", 1, COLOR_LEGENDARY));
        // Frost makes getItemColor return COLOR_LEGENDARY, the same as the explicitly colored
        // Flame bow above.
        rewards.addReward(100, give("Weapon_Shortbow_Frost", 1));
        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40));
        rewards.addReward(100, give("Ingredient_Lightning_Essence", 60));
        rewards.addReward(100, give("Rock_Gem_Zephyr", 25));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 10));
        rewards.addReward(100, give("Ingredient_Hide_Storm", 10));
        rewards.addReward(100, give("Ingredient_Leather_Storm", 5));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Archery", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getUnarmedDefaults() {
        LevelRewards rewards = new LevelRewards();

        // The explicit COLOR_ESSENCE_FIRE equals what the Fire_Essence test would give.
        rewards.addReward(10, give("Ingredient_Fire_Essence", 5, COLOR_ESSENCE_FIRE));
        rewards.addReward(10, give("Ingredient_Lightning_Essence", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Ingredient_Fire_Essence", 20, COLOR_ESSENCE_FIRE));
        rewards.addReward(25, give("Ingredient_Lightning_Essence", 20));
        rewards.addReward(25, give("Ingredient_Ice_Essence", 20));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Ingredient_Fire_Essence", 30, COLOR_ESSENCE_FIRE));
        rewards.addReward(50, give("Ingredient_Lightning_Essence", 30));
        rewards.addReward(50, give("Ingredient_Ice_Essence", 30));
        // Chitin_Sturdy matches no test and takes COLOR_COMMON.
        rewards.addReward(50, give("Ingredient_Chitin_Sturdy", 30));
        rewards.addReward(50, give("Rock_Gem_Ruby", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Ingredient_Fire_Essence", 50, COLOR_ESSENCE_FIRE));
        rewards.addReward(65, give("Ingredient_Lightning_Essence", 50));
        rewards.addReward(65, give("Ingredient_Ice_Essence", 50));
        rewards.addReward(65, give("Ingredient_Chitin_Sturdy", 50));
        rewards.addReward(65, give("Rock_Gem_Ruby", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));
        rewards.addReward(65, give("Ingredient_Leather_Storm", 2));

        rewards.addReward(80, give("Ingredient_Fire_Essence", 70, COLOR_ESSENCE_FIRE));
        rewards.addReward(80, give("Ingredient_Lightning_Essence", 70));
        rewards.addReward(80, give("Ingredient_Ice_Essence", 70));
        rewards.addReward(80, give("Ingredient_Chitin_Sturdy", 70));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Life_Essence", 80));
        rewards.addReward(80, give("Ingredient_Voidheart", 8));
        rewards.addReward(80, give("Ingredient_Hide_Storm", 5));

        rewards.addReward(100, give("Ingredient_Fire_Essence", 100, COLOR_ESSENCE_FIRE));
        rewards.addReward(100, give("Ingredient_Lightning_Essence", 100));
        rewards.addReward(100, give("Ingredient_Ice_Essence", 100));
        rewards.addReward(100, give("Ingredient_Life_Essence", 150));
        rewards.addReward(100, give("Ingredient_Chitin_Sturdy", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 15));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 20));
        rewards.addReward(100, give("Ingredient_Hide_Storm", 10));
        rewards.addReward(100, give("Ingredient_Leather_Storm", 5));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Unarmed", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getDefenseDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("Armor_Iron_Chest", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Armor_Iron_Head", 1, COLOR_COMMON));
        // Derived COLOR_COMMON, because Armor_Iron_ has no tier word.
        rewards.addReward(25, give("Armor_Iron_Legs", 1));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Chitin_Sturdy", 20));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        // Passes COLOR_RARE, overriding the COLOR_COMMON that getItemColor would give an
        // Armor_Iron_ id.
        rewards.addReward(50, give("Armor_Iron_Hands", 1, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 20));
        rewards.addReward(50, give("Ingredient_Bar_Thorium", 20));
        rewards.addReward(50, give("Ingredient_Chitin_Sturdy", 40));
        rewards.addReward(50, give("Rock_Gem_Diamond", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 25, COLOR_EPIC));
        rewards.addReward(65, give("Ingredient_Chitin_Sturdy", 60));
        rewards.addReward(65, give("Rock_Gem_Diamond", 25));
        rewards.addReward(65, give("Ingredient_Ice_Essence", 30));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));
        rewards.addReward(65, give("Ingredient_Leather_Storm", 3));

        rewards.addReward(80, give("Ingredient_Bar_Mithril", 35, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 30));
        rewards.addReward(80, give("Ingredient_Chitin_Sturdy", 80));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Ice_Essence", 50));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));
        rewards.addReward(80, give("Ingredient_Voidheart", 8));
        rewards.addReward(80, give("Ingredient_Hide_Storm", 8));
        rewards.addReward(80, give("Ingredient_Leather_Storm", 5));

        rewards.addReward(100, give("Ingredient_Bar_Mithril", 50, COLOR_EPIC));
        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 50));
        rewards.addReward(100, give("Ingredient_Chitin_Sturdy", 100));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 20));
        rewards.addReward(100, give("Ingredient_Voidheart", 15));
        rewards.addReward(100, give("Ingredient_Ice_Essence", 60));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Hide_Storm", 15));
        rewards.addReward(100, give("Ingredient_Leather_Storm", 10));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Defense", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getAcrobaticsDefaults() {
        LevelRewards rewards = new LevelRewards();

        // Contains Leather but not Leather_Storm, so it would fall through to COLOR_COMMON; the
        // explicit COLOR_COMMON gives the same result.
        rewards.addReward(10, give("Utility_Leather_Backpack", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        // Passes COLOR_UNCOMMON; getItemColor would return COLOR_COMMON for this id.
        rewards.addReward(25, give("Utility_Leather_Medium_Backpack", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Rock_Gem_Zephyr", 10));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        // A fixed-skill XP token passed COLOR_XP_TOKEN explicitly, the same as its prefix would
        // give.
        rewards.addReward(50, give("XpToken_Mining_Shard", 3, COLOR_XP_TOKEN));
        rewards.addReward(50, give("Rock_Gem_Zephyr", 20));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Rock_Gem_Zephyr", 30, COLOR_ZEPHYR));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Lightning_Essence", 30));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));
        rewards.addReward(65, give("Ingredient_Leather_Storm", 2));

        rewards.addReward(80, give("XpToken_Woodcutting_Token", 3, COLOR_XP_TOKEN));
        rewards.addReward(80, give("Rock_Gem_Zephyr", 40));
        rewards.addReward(80, give("Ingredient_Bar_Prisma", 20));
        rewards.addReward(80, give("Ingredient_Lightning_Essence", 50));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));
        rewards.addReward(80, give("Ingredient_Hide_Storm", 5));
        rewards.addReward(80, give("Ingredient_Leather_Storm", 3));

        // Another fixed-skill token, with quantity 2, written as "--quantity=2".
        rewards.addReward(100, give("XpToken_Excavation_Tome", 2, COLOR_XP_TOKEN));
        rewards.addReward(100, give("Rock_Gem_Zephyr", 60));
        rewards.addReward(100, give("Ingredient_Bar_Prisma", 30));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Lightning_Essence", 60));
        rewards.addReward(100, give("Ingredient_Hide_Storm", 10));
        rewards.addReward(100, give("Ingredient_Leather_Storm", 5));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Acrobatics", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getMagicDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("Weapon_Wand_Wood", 1, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        // Passes COLOR_UNCOMMON for an id that getItemColor would color COLOR_COMMON.
        rewards.addReward(25, give("Weapon_Wand_Tribal", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Ice_Essence", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Weapon_Wand_Root", 1, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
        rewards.addReward(50, give("Ingredient_Ice_Essence", 25));
        rewards.addReward(50, give("Rock_Gem_Sapphire", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Wand_Stoneskin", 1, COLOR_RARE));
        // No color and no tier word, so this spellbook falls through to COLOR_COMMON while the
        // wand before it passes COLOR_RARE.
        rewards.addReward(65, give("Weapon_Spellbook_Grimoire_Brown", 1));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Ice_Essence", 40));
        rewards.addReward(65, give("Rock_Gem_Sapphire", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));

        rewards.addReward(80, give("Weapon_Spellbook_Grimoire_Purple", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
        rewards.addReward(80, give("Ingredient_Ice_Essence", 50));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));
        rewards.addReward(80, give("Ingredient_Voidheart", 5));

        rewards.addReward(100, give("Weapon_Spellbook_Frost", 1, COLOR_LEGENDARY));
        // Only Fire_Essence is tested, not Fire alone, so this spellbook gets COLOR_COMMON, while
        // the Frost spellbook above is legendary both by argument and by derivation.
        rewards.addReward(100, give("Weapon_Spellbook_Fire", 1));
        // Demon matches no test and takes COLOR_COMMON.
        rewards.addReward(100, give("Weapon_Spellbook_Demon", 1));
        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40));
        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40));
        rewards.addReward(100, give("Ingredient_Ice_Essence", 60));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 15));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 10));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Magic", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getArtilleryDefaults() {
        LevelRewards rewards = new LevelRewards();

        // Gives three bombs at once; the quantity goes straight into the text as "--quantity=3".
        rewards.addReward(10, give("Weapon_Bomb", 3, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Iron", 5));
        // Unlike the other per-skill tables, level 10 here ends with fire essence instead of life
        // essence.
        rewards.addReward(10, give("Ingredient_Fire_Essence", 3));

        rewards.addReward(25, give("Weapon_Handgun", 1, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 15));
        rewards.addReward(25, give("Ingredient_Fire_Essence", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        // Passes COLOR_RARE. Because getItemColor tests Fire_Essence rather than Fire, this id
        // would otherwise be COLOR_COMMON.
        rewards.addReward(50, give("Weapon_Bomb_Fire", 3, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 15));
        rewards.addReward(50, give("Ingredient_Fire_Essence", 25));
        rewards.addReward(50, give("Rock_Gem_Ruby", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Weapon_Gun", 1, COLOR_RARE));
        // Bomb_Stun matches no test and takes COLOR_COMMON.
        rewards.addReward(65, give("Weapon_Bomb_Stun", 3));
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20));
        rewards.addReward(65, give("Ingredient_Fire_Essence", 40));
        rewards.addReward(65, give("Rock_Gem_Ruby", 25));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));

        rewards.addReward(80, give("Weapon_Gun_Blunderbuss", 1, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 25));
        rewards.addReward(80, give("Ingredient_Fire_Essence", 50));
        rewards.addReward(80, give("Ingredient_Lightning_Essence", 30));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));

        rewards.addReward(100, give("Weapon_Bomb_Large_Fire", 3, COLOR_LEGENDARY));
        // Grenade_Frag falls through to COLOR_COMMON, below the explicit legendary color of the
        // bombs before it.
        rewards.addReward(100, give("Weapon_Grenade_Frag", 5));
        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40));
        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 40));
        rewards.addReward(100, give("Ingredient_Fire_Essence", 60));
        rewards.addReward(100, give("Ingredient_Lightning_Essence", 40));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 15));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 10));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Artillery", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getCraftingDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("Ingredient_Bar_Iron", 8, COLOR_COMMON));
        // Copper, like Bronze on the next line, falls through getItemColor to COLOR_COMMON.
        rewards.addReward(10, give("Ingredient_Bar_Copper", 8));
        rewards.addReward(10, give("Ingredient_Bar_Bronze", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 25, COLOR_UNCOMMON));
        rewards.addReward(25, give("Ingredient_Bar_Bronze", 30));
        rewards.addReward(25, give("Rock_Gem_Diamond", 15));
        rewards.addReward(25, give("Rock_Gem_Emerald", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 25, COLOR_RARE));
        rewards.addReward(50, give("Ingredient_Bar_Thorium", 25));
        rewards.addReward(50, give("Rock_Gem_Ruby", 20));
        rewards.addReward(50, give("Rock_Gem_Sapphire", 20));
        rewards.addReward(50, give("Ingredient_Fire_Essence", 20));
        rewards.addReward(50, give("Ingredient_Ice_Essence", 20));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 30, COLOR_EPIC));
        rewards.addReward(65, give("Ingredient_Bar_Adamantite", 30));
        rewards.addReward(65, give("Rock_Gem_Ruby", 25));
        rewards.addReward(65, give("Rock_Gem_Sapphire", 25));
        rewards.addReward(65, give("Ingredient_Fire_Essence", 35));
        rewards.addReward(65, give("Ingredient_Ice_Essence", 35));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));
        rewards.addReward(65, give("Ingredient_Leather_Storm", 2));

        rewards.addReward(80, give("Ingredient_Bar_Mithril", 40, COLOR_EPIC));
        rewards.addReward(80, give("Ingredient_Bar_Onyxium", 30));
        // Gets COLOR_PRISMA from the Prisma test, which runs before Mithril and Onyxium.
        rewards.addReward(80, give("Ingredient_Bar_Prisma", 20));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Rock_Gem_Zephyr", 10));
        rewards.addReward(80, give("Ingredient_Fire_Essence", 50));
        rewards.addReward(80, give("Ingredient_Ice_Essence", 50));
        rewards.addReward(80, give("Ingredient_Lightning_Essence", 40));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));
        rewards.addReward(80, give("Ingredient_Voidheart", 8));
        rewards.addReward(80, give("Ingredient_Hide_Storm", 5));
        rewards.addReward(80, give("Ingredient_Leather_Storm", 3));

        rewards.addReward(100, give("Ingredient_Bar_Mithril", 60, COLOR_EPIC));
        rewards.addReward(100, give("Ingredient_Bar_Onyxium", 60));
        rewards.addReward(100, give("Ingredient_Bar_Prisma", 40));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 20));
        rewards.addReward(100, give("Rock_Gem_Zephyr", 20));
        rewards.addReward(100, give("Ingredient_Fire_Essence", 60));
        rewards.addReward(100, give("Ingredient_Ice_Essence", 60));
        rewards.addReward(100, give("Ingredient_Lightning_Essence", 60));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, give("Ingredient_Voidheart", 15));
        rewards.addReward(100, give("Ingredient_Hide_Storm", 12));
        rewards.addReward(100, give("Ingredient_Leather_Storm", 8));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Crafting", 1, COLOR_CAPE));

        return rewards;
    }

    private static LevelRewards getBuildingDefaults() {
        LevelRewards rewards = new LevelRewards();

        rewards.addReward(10, give("Ingredient_Bar_Iron", 8, COLOR_COMMON));
        rewards.addReward(10, give("Ingredient_Bar_Copper", 5));
        rewards.addReward(10, give("Ingredient_Life_Essence", 3));

        rewards.addReward(25, give("Ingredient_Bar_Cobalt", 25, COLOR_UNCOMMON));
        rewards.addReward(25, give("Rock_Gem_Diamond", 15));
        rewards.addReward(25, give("Rock_Gem_Emerald", 15));
        rewards.addReward(25, give("Ingredient_Life_Essence", 15));

        rewards.addReward(50, give("Ingredient_Bar_Adamantite", 20, COLOR_RARE));
        rewards.addReward(50, give("Rock_Gem_Diamond", 20));
        rewards.addReward(50, give("Rock_Gem_Emerald", 20));
        rewards.addReward(50, give("Rock_Gem_Ruby", 15));
        rewards.addReward(50, give("Rock_Gem_Sapphire", 15));
        rewards.addReward(50, give("Ingredient_Life_Essence", 30));
        rewards.addReward(50, boostSkill_1_5x_15m());

        // Level 65 milestone
        rewards.addReward(65, give("Ingredient_Bar_Mithril", 20, COLOR_EPIC));
        rewards.addReward(65, give("Ingredient_Bar_Adamantite", 25));
        rewards.addReward(65, give("Rock_Gem_Diamond", 25));
        rewards.addReward(65, give("Rock_Gem_Emerald", 25));
        rewards.addReward(65, give("Rock_Gem_Ruby", 20));
        rewards.addReward(65, give("Rock_Gem_Sapphire", 20));
        // Topaz takes COLOR_GEM from the prefix test.
        rewards.addReward(65, give("Rock_Gem_Topaz", 20));
        rewards.addReward(65, give("Ingredient_Life_Essence", 50));

        rewards.addReward(80, give("Ingredient_Bar_Prisma", 25, COLOR_PRISMA));
        rewards.addReward(80, give("Ingredient_Bar_Mithril", 30));
        rewards.addReward(80, give("Rock_Gem_Diamond", 30));
        rewards.addReward(80, give("Rock_Gem_Voidstone", 10));
        rewards.addReward(80, give("Rock_Gem_Zephyr", 10));
        // A fixed-skill token whose XpToken_ prefix gives COLOR_XP_TOKEN.
        rewards.addReward(80, give("XpToken_Crafting_Token", 3));
        rewards.addReward(80, give("Ingredient_Life_Essence", 70));

        rewards.addReward(100, give("Ingredient_Bar_Prisma", 50, COLOR_PRISMA));
        rewards.addReward(100, give("Ingredient_Bar_Mithril", 40));
        rewards.addReward(100, give("Rock_Gem_Diamond", 40));
        rewards.addReward(100, give("Rock_Gem_Voidstone", 20));
        rewards.addReward(100, give("Rock_Gem_Zephyr", 20));
        // Derived COLOR_XP_TOKEN; the id names Mining directly, so it is the same for every
        // player.
        rewards.addReward(100, give("XpToken_Mining_Tome", 2));
        rewards.addReward(100, give("Ingredient_Life_Essence", 100));
        rewards.addReward(100, boostGlobal_1_25x_30m());
        rewards.addReward(100, give("Cape_Skill_Building", 1, COLOR_CAPE));

        return rewards;
    }

    // ========================================================================
    // Global/Other
    // ========================================================================

    public static LevelRewards getGlobalSkillDefaults() {
        // Public and not in DEFAULTS, so it is only reached through a direct call. Its token
        // entries carry the {skill} placeholder in the item id, leaving the skill to be filled in
        // later. Its levels line up with the per-skill tables: 25, 50, 65, 80 and 100.
        LevelRewards rewards = new LevelRewards();

        // Global boost at level 100
        rewards.addReward(100, boostGlobal(1.25, 15));

        // XP tokens for the leveled skill at each milestone
        rewards.addReward(25, giveXpToken("Fragment", 5));
        // Token tiers climb with level while quantities fall: Fragment ×5 at 25, Shard ×3 at 50,
        // Piece ×2 at 65, Token ×2 at 80, Tome ×1 at 100.
        rewards.addReward(50, giveXpToken("Shard", 3));
        rewards.addReward(65, giveXpToken("Piece", 2));
        rewards.addReward(80, giveXpToken("Token", 2));
        rewards.addReward(100, giveXpToken("Tome", 1));

        return rewards;
    }

    // ========================================================================
    // Reward Builder Helpers
    // ========================================================================

    private static CommandRewardEntry give(String itemId, int quantity, String nameColor) {
        // Builds the whole command as one string, for example give("Rock_Gem_Ruby", 20) gives
        // "/give {player} Rock_Gem_Ruby --quantity=20". itemId and quantity are written as they
        // are, so a quantity of 0 would appear as "--quantity=0". The {player} token stays
        // literal; this class never replaces it.
        String cmd = "/give {player} " + itemId + " --quantity=" + quantity;
        // The constructor gets the command, null, null, the color and null. Only giveXpToken
        // passes a non-null second argument.
        return new CommandRewardEntry(cmd, null, null, nameColor, null);
    }

    private static CommandRewardEntry give(String itemId, int quantity) {
        // This overload takes its color from getItemColor, so a new item id gets a tier color only
        // if its substrings match one of that method's tests.
        return give(itemId, quantity, getItemColor(itemId));
    }

    private static CommandRewardEntry boostSkill(double multiplier, int durationMinutes) {
        // Writes pipe-separated fields in order: player, skill, multiplier, minutes. For example,
        // boostSkill(1.5, 15) gives "/mmoboost give --args={player}|{skill}|1.5|15".
        String cmd = "/mmoboost give --args={player}|{skill}|" + multiplier + "|" + durationMinutes;
        return new CommandRewardEntry(cmd, null, null, COLOR_BOOST, null);
    }

    private static CommandRewardEntry boostAll(double multiplier, int durationMinutes) {
        // Identical to boostSkill except that the skill field is the literal word all instead of
        // the {skill} placeholder.
        String cmd = "/mmoboost give --args={player}|all|" + multiplier + "|" + durationMinutes;
        return new CommandRewardEntry(cmd, null, null, COLOR_BOOST, null);
    }

    private static CommandRewardEntry giveXpToken(String tierName, int quantity) {
        // Item id carries the {skill} placeholder
        String itemId = "XpToken_{skill}_" + tierName;
        // For example, giveXpToken("Shard", 3) gives "/give {player} XpToken_{skill}_Shard
        // --quantity=3", with both placeholders left unfilled.
        String cmd = "/give {player} " + itemId + " --quantity=" + quantity;
        // The only builder in this class that passes a non-null second argument, the string
        // reward.command.xp_token, and it always uses COLOR_XP_TOKEN.
        return new CommandRewardEntry(cmd, "reward.command.xp_token", null, COLOR_XP_TOKEN, null);
    }

    private static CommandRewardEntry boostGlobal(double multiplier, int durationMinutes) {
        // Adds a fifth field, global, after the same four fields boostAll writes. For example,
        // boostGlobal(1.25, 15) gives "/mmoboost give --args={player}|all|1.25|15|global".
        String cmd = "/mmoboost give --args={player}|all|" + multiplier + "|" + durationMinutes + "|global";
        return new CommandRewardEntry(cmd, null, null, COLOR_BOOST_GLOBAL, null);
    }

    /**
     * Tests run top to bottom and the first match wins, using case-sensitive startsWith and
     * contains, so both the order and the exact spelling of the substrings decide the color. A
     * null itemId would throw at the first test, but every caller passes a literal.
     */
    private static String getItemColor(String itemId) {
        // Capes are checked first, so any Cape_ id is cape-colored whatever else it contains.
        if (itemId.startsWith("Cape_"))
            return COLOR_CAPE;
        // Before the essence and material tests, so "XpToken_Mining_Tome" stays token-colored.
        if (itemId.startsWith("XpToken_"))
            return COLOR_XP_TOKEN;
        // The essence tests look for the full Life_Essence style substring, so ids such as
        // Weapon_Bomb_Fire or Weapon_Spellbook_Fire do not match the fire test.
        if (itemId.contains("Life_Essence"))
            return COLOR_ESSENCE_LIFE;
        if (itemId.contains("Fire_Essence"))
            return COLOR_ESSENCE_FIRE;
        if (itemId.contains("Ice_Essence"))
            return COLOR_ESSENCE_ICE;
        if (itemId.contains("Lightning_Essence"))
            return COLOR_ESSENCE_LIGHTNING;
        // Before the gem prefix test, so Rock_Gem_Voidstone gets COLOR_VOID instead of COLOR_GEM.
        if (itemId.contains("Voidheart") || itemId.contains("Voidstone"))
            return COLOR_VOID;
        // Before the metal tiers, so Ingredient_Bar_Prisma is prisma-colored rather than falling
        // through to common.
        if (itemId.contains("Prisma"))
            return COLOR_PRISMA;
        // Also before the gem prefix, which gives Rock_Gem_Zephyr its own color.
        if (itemId.contains("Zephyr"))
            return COLOR_ZEPHYR;
        // Gems not already matched above, such as Diamond, Ruby, Sapphire, Emerald and Topaz, land
        // here.
        if (itemId.startsWith("Rock_Gem_"))
            return COLOR_GEM;
        // Only the full Leather_Storm or Hide_Storm substrings match, so Utility_Leather_Backpack
        // continues down to common.
        if (itemId.contains("Leather_Storm") || itemId.contains("Hide_Storm"))
            return COLOR_STORM;
        // Checked before Mithril and Onyxium, so an id naming both a legendary word and an epic
        // metal would come out legendary.
        if (itemId.contains("Flame") || itemId.contains("Frost") || itemId.contains("Doomed"))
            return COLOR_LEGENDARY;
        // From here the tests rank by material: epic for Mithril and Onyxium, then rare, then
        // uncommon.
        if (itemId.contains("Mithril") || itemId.contains("Onyxium"))
            return COLOR_EPIC;
        if (itemId.contains("Adamantite") || itemId.contains("Thorium"))
            return COLOR_RARE;
        // Last named tier; Iron, Copper, Bronze, Crude and other unmatched ids pass this test.
        if (itemId.contains("Cobalt"))
            return COLOR_UNCOMMON;
        // Default for anything no test matched, such as Weapon_Grenade_Frag or
        // Ingredient_Chitin_Sturdy.
        return COLOR_COMMON;
    }
}
