/*
 * Builds the default table that maps item ids to the levels needed to use them, and defines the
 * ItemRequirement record that holds each rule. Every entry in the table is made with
 * ItemRequirement.skill, so each one has exactly one upper-cased skill id and a total level of 0,
 * which means no total-level rule. In the record, -1 is the "disabled" marker and may sit in
 * totalLevelRequired or in any skill level. The skill factories upper-case ids with Locale.ROOT,
 * and getRequiredLevel upper-cases its argument the same way so the two match. getDefaults builds
 * a new mutable map on every call.
 */
package com.eltavan.mmoskilltree.config.defaults;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default item requirements for tools, weapons, and resources.
 */
public final class ItemRequirementsDefaults {

    /**
     * The class only holds static data, so it is never instantiated.
     */
    private ItemRequirementsDefaults() {
    }

    /**
     * Most tool and weapon families follow one material ladder: Copper 1, Iron 10, Steel 20,
     * Silver 25, Gold 30, Cobalt 40, Mithril 50, Adamantite 60, Thorium 70, Onyxium 80. An item id
     * with no key here gets null from the returned map, not a zero requirement.
     */
    public static Map<String, ItemRequirement> getDefaults() {
        // Because this is a new ConcurrentHashMap each time, callers may change or merge the
        // result without affecting later calls. Every key below is distinct, so no put replaces an
        // earlier one.
        Map<String, ItemRequirement> defaults = new ConcurrentHashMap<>();

        // === MINING (pickaxe tools) ===
        defaults.put("Tool_Pickaxe_Copper", ItemRequirement.skill("MINING", 1));
        // Worked example: skill("MINING", 10) stores {"MINING"=10} with total level 0, so
        // getRequiredLevel("mining") on this entry returns 10.
        defaults.put("Tool_Pickaxe_Iron", ItemRequirement.skill("MINING", 10));
        defaults.put("Tool_Pickaxe_Steel", ItemRequirement.skill("MINING", 20));
        defaults.put("Tool_Pickaxe_Silver", ItemRequirement.skill("MINING", 25));
        defaults.put("Tool_Pickaxe_Gold", ItemRequirement.skill("MINING", 30));
        defaults.put("Tool_Pickaxe_Cobalt", ItemRequirement.skill("MINING", 40));
        defaults.put("Tool_Pickaxe_Mithril", ItemRequirement.skill("MINING", 50));
        defaults.put("Tool_Pickaxe_Adamantite", ItemRequirement.skill("MINING", 60));
        defaults.put("Tool_Pickaxe_Thorium", ItemRequirement.skill("MINING", 70));
        defaults.put("Tool_Pickaxe_Onyxium", ItemRequirement.skill("MINING", 80));

        // === WOODCUTTING (hatchet tools) ===
        defaults.put("Tool_Hatchet_Copper", ItemRequirement.skill("WOODCUTTING", 1));
        // The hatchet family has no Steel, Silver or Gold keys, so those items have no default
        // here.
        defaults.put("Tool_Hatchet_Iron", ItemRequirement.skill("WOODCUTTING", 10));
        defaults.put("Tool_Hatchet_Cobalt", ItemRequirement.skill("WOODCUTTING", 40));
        defaults.put("Tool_Hatchet_Mithril", ItemRequirement.skill("WOODCUTTING", 50));
        defaults.put("Tool_Hatchet_Adamantite", ItemRequirement.skill("WOODCUTTING", 60));
        defaults.put("Tool_Hatchet_Thorium", ItemRequirement.skill("WOODCUTTING", 70));
        defaults.put("Tool_Hatchet_Onyxium", ItemRequirement.skill("WOODCUTTING", 80));

        // === EXCAVATION (shovel tools) ===
        defaults.put("Tool_Shovel_Copper", ItemRequirement.skill("EXCAVATION", 1));
        defaults.put("Tool_Shovel_Iron", ItemRequirement.skill("EXCAVATION", 10));
        defaults.put("Tool_Shovel_Steel", ItemRequirement.skill("EXCAVATION", 20));
        defaults.put("Tool_Shovel_Silver", ItemRequirement.skill("EXCAVATION", 25));
        defaults.put("Tool_Shovel_Gold", ItemRequirement.skill("EXCAVATION", 30));
        defaults.put("Tool_Shovel_Cobalt", ItemRequirement.skill("EXCAVATION", 40));
        defaults.put("Tool_Shovel_Mithril", ItemRequirement.skill("EXCAVATION", 50));
        defaults.put("Tool_Shovel_Adamantite", ItemRequirement.skill("EXCAVATION", 60));
        defaults.put("Tool_Shovel_Thorium", ItemRequirement.skill("EXCAVATION", 70));
        defaults.put("Tool_Shovel_Onyxium", ItemRequirement.skill("EXCAVATION", 80));

        // === HARVESTING (hoe tools) ===
        defaults.put("Tool_Hoe_Copper", ItemRequirement.skill("HARVESTING", 1));
        defaults.put("Tool_Hoe_Iron", ItemRequirement.skill("HARVESTING", 10));
        defaults.put("Tool_Hoe_Steel", ItemRequirement.skill("HARVESTING", 20));
        defaults.put("Tool_Hoe_Silver", ItemRequirement.skill("HARVESTING", 25));
        defaults.put("Tool_Hoe_Gold", ItemRequirement.skill("HARVESTING", 30));
        defaults.put("Tool_Hoe_Cobalt", ItemRequirement.skill("HARVESTING", 40));
        defaults.put("Tool_Hoe_Mithril", ItemRequirement.skill("HARVESTING", 50));
        defaults.put("Tool_Hoe_Adamantite", ItemRequirement.skill("HARVESTING", 60));
        defaults.put("Tool_Hoe_Thorium", ItemRequirement.skill("HARVESTING", 70));
        defaults.put("Tool_Hoe_Onyxium", ItemRequirement.skill("HARVESTING", 80));

        // === SWORDS ===
        defaults.put("Weapon_Sword_Copper", ItemRequirement.skill("SWORDS", 1));
        defaults.put("Weapon_Sword_Iron", ItemRequirement.skill("SWORDS", 10));
        defaults.put("Weapon_Sword_Steel", ItemRequirement.skill("SWORDS", 20));
        defaults.put("Weapon_Sword_Silver", ItemRequirement.skill("SWORDS", 25));
        defaults.put("Weapon_Sword_Gold", ItemRequirement.skill("SWORDS", 30));
        defaults.put("Weapon_Sword_Cobalt", ItemRequirement.skill("SWORDS", 40));
        defaults.put("Weapon_Sword_Mithril", ItemRequirement.skill("SWORDS", 50));
        defaults.put("Weapon_Sword_Adamantite", ItemRequirement.skill("SWORDS", 60));
        defaults.put("Weapon_Sword_Thorium", ItemRequirement.skill("SWORDS", 70));
        defaults.put("Weapon_Sword_Onyxium", ItemRequirement.skill("SWORDS", 80));

        // === DAGGERS ===
        defaults.put("Weapon_Daggers_Copper", ItemRequirement.skill("DAGGERS", 1));
        defaults.put("Weapon_Daggers_Iron", ItemRequirement.skill("DAGGERS", 10));
        defaults.put("Weapon_Daggers_Steel", ItemRequirement.skill("DAGGERS", 20));
        defaults.put("Weapon_Daggers_Silver", ItemRequirement.skill("DAGGERS", 25));
        defaults.put("Weapon_Daggers_Gold", ItemRequirement.skill("DAGGERS", 30));
        defaults.put("Weapon_Daggers_Cobalt", ItemRequirement.skill("DAGGERS", 40));
        defaults.put("Weapon_Daggers_Mithril", ItemRequirement.skill("DAGGERS", 50));
        defaults.put("Weapon_Daggers_Adamantite", ItemRequirement.skill("DAGGERS", 60));
        defaults.put("Weapon_Daggers_Thorium", ItemRequirement.skill("DAGGERS", 70));
        defaults.put("Weapon_Daggers_Onyxium", ItemRequirement.skill("DAGGERS", 80));

        // === POLEARMS (Spear, Halberd) ===
        defaults.put("Weapon_Spear_Copper", ItemRequirement.skill("POLEARMS", 1));
        defaults.put("Weapon_Spear_Iron", ItemRequirement.skill("POLEARMS", 10));
        defaults.put("Weapon_Spear_Steel", ItemRequirement.skill("POLEARMS", 20));
        defaults.put("Weapon_Spear_Silver", ItemRequirement.skill("POLEARMS", 25));
        defaults.put("Weapon_Spear_Gold", ItemRequirement.skill("POLEARMS", 30));
        defaults.put("Weapon_Spear_Cobalt", ItemRequirement.skill("POLEARMS", 40));
        defaults.put("Weapon_Spear_Mithril", ItemRequirement.skill("POLEARMS", 50));
        defaults.put("Weapon_Spear_Adamantite", ItemRequirement.skill("POLEARMS", 60));
        defaults.put("Weapon_Spear_Thorium", ItemRequirement.skill("POLEARMS", 70));
        defaults.put("Weapon_Spear_Onyxium", ItemRequirement.skill("POLEARMS", 80));
        // Unlike the spear keys, this key ends in an underscore with no material, so it is a
        // single POLEARMS 30 entry under that exact string.
        defaults.put("Weapon_Halberd_", ItemRequirement.skill("POLEARMS", 30));

        // === STAVES ===
        defaults.put("Weapon_Staff_Copper", ItemRequirement.skill("STAVES", 1));
        defaults.put("Weapon_Staff_Iron", ItemRequirement.skill("STAVES", 10));
        defaults.put("Weapon_Staff_Steel", ItemRequirement.skill("STAVES", 20));
        defaults.put("Weapon_Staff_Silver", ItemRequirement.skill("STAVES", 25));
        defaults.put("Weapon_Staff_Gold", ItemRequirement.skill("STAVES", 30));
        defaults.put("Weapon_Staff_Cobalt", ItemRequirement.skill("STAVES", 40));
        defaults.put("Weapon_Staff_Mithril", ItemRequirement.skill("STAVES", 50));
        defaults.put("Weapon_Staff_Adamantite", ItemRequirement.skill("STAVES", 60));
        defaults.put("Weapon_Staff_Thorium", ItemRequirement.skill("STAVES", 70));
        defaults.put("Weapon_Staff_Onyxium", ItemRequirement.skill("STAVES", 80));

        // === AXES ===
        defaults.put("Weapon_Axe_Copper", ItemRequirement.skill("AXES", 1));
        defaults.put("Weapon_Axe_Iron", ItemRequirement.skill("AXES", 10));
        defaults.put("Weapon_Axe_Steel", ItemRequirement.skill("AXES", 20));
        defaults.put("Weapon_Axe_Silver", ItemRequirement.skill("AXES", 25));
        defaults.put("Weapon_Axe_Gold", ItemRequirement.skill("AXES", 30));
        defaults.put("Weapon_Axe_Cobalt", ItemRequirement.skill("AXES", 40));
        defaults.put("Weapon_Axe_Mithril", ItemRequirement.skill("AXES", 50));
        defaults.put("Weapon_Axe_Adamantite", ItemRequirement.skill("AXES", 60));
        defaults.put("Weapon_Axe_Thorium", ItemRequirement.skill("AXES", 70));
        defaults.put("Weapon_Axe_Onyxium", ItemRequirement.skill("AXES", 80));

        // === BLUNT (Mace, Club, Hammer) ===
        defaults.put("Weapon_Mace_Copper", ItemRequirement.skill("BLUNT", 1));
        defaults.put("Weapon_Mace_Iron", ItemRequirement.skill("BLUNT", 10));
        defaults.put("Weapon_Mace_Steel", ItemRequirement.skill("BLUNT", 20));
        defaults.put("Weapon_Mace_Silver", ItemRequirement.skill("BLUNT", 25));
        defaults.put("Weapon_Mace_Gold", ItemRequirement.skill("BLUNT", 30));
        defaults.put("Weapon_Mace_Cobalt", ItemRequirement.skill("BLUNT", 40));
        defaults.put("Weapon_Mace_Mithril", ItemRequirement.skill("BLUNT", 50));
        defaults.put("Weapon_Mace_Adamantite", ItemRequirement.skill("BLUNT", 60));
        defaults.put("Weapon_Mace_Thorium", ItemRequirement.skill("BLUNT", 70));
        defaults.put("Weapon_Mace_Onyxium", ItemRequirement.skill("BLUNT", 80));
        // The club and hammer keys also end in a bare underscore, giving one BLUNT entry each: 1
        // and 20.
        defaults.put("Weapon_Club_", ItemRequirement.skill("BLUNT", 1));
        defaults.put("Weapon_Hammer_", ItemRequirement.skill("BLUNT", 20));

        // === ARCHERY (Bow, Shortbow, Crossbow, Longbow) ===
        defaults.put("Weapon_Bow_Copper", ItemRequirement.skill("ARCHERY", 1));
        defaults.put("Weapon_Bow_Iron", ItemRequirement.skill("ARCHERY", 10));
        defaults.put("Weapon_Bow_Steel", ItemRequirement.skill("ARCHERY", 20));
        defaults.put("Weapon_Bow_Silver", ItemRequirement.skill("ARCHERY", 25));
        defaults.put("Weapon_Bow_Gold", ItemRequirement.skill("ARCHERY", 30));
        defaults.put("Weapon_Bow_Cobalt", ItemRequirement.skill("ARCHERY", 40));
        defaults.put("Weapon_Bow_Mithril", ItemRequirement.skill("ARCHERY", 50));
        defaults.put("Weapon_Bow_Adamantite", ItemRequirement.skill("ARCHERY", 60));
        defaults.put("Weapon_Bow_Thorium", ItemRequirement.skill("ARCHERY", 70));
        defaults.put("Weapon_Bow_Onyxium", ItemRequirement.skill("ARCHERY", 80));
        defaults.put("Weapon_Shortbow_Copper", ItemRequirement.skill("ARCHERY", 1));
        defaults.put("Weapon_Shortbow_Iron", ItemRequirement.skill("ARCHERY", 10));
        // Shortbows skip Steel, Silver and Gold. Longbows also skip Mithril and Onyxium. Crossbows
        // start at Iron, so no copper crossbow is listed.
        defaults.put("Weapon_Shortbow_Cobalt", ItemRequirement.skill("ARCHERY", 40));
        defaults.put("Weapon_Shortbow_Mithril", ItemRequirement.skill("ARCHERY", 50));
        defaults.put("Weapon_Shortbow_Adamantite", ItemRequirement.skill("ARCHERY", 60));
        defaults.put("Weapon_Shortbow_Thorium", ItemRequirement.skill("ARCHERY", 70));
        defaults.put("Weapon_Shortbow_Onyxium", ItemRequirement.skill("ARCHERY", 80));
        defaults.put("Weapon_Longbow_Copper", ItemRequirement.skill("ARCHERY", 1));
        defaults.put("Weapon_Longbow_Iron", ItemRequirement.skill("ARCHERY", 10));
        defaults.put("Weapon_Longbow_Cobalt", ItemRequirement.skill("ARCHERY", 40));
        defaults.put("Weapon_Longbow_Adamantite", ItemRequirement.skill("ARCHERY", 60));
        defaults.put("Weapon_Longbow_Thorium", ItemRequirement.skill("ARCHERY", 70));
        defaults.put("Weapon_Crossbow_Iron", ItemRequirement.skill("ARCHERY", 10));
        defaults.put("Weapon_Crossbow_Cobalt", ItemRequirement.skill("ARCHERY", 40));
        defaults.put("Weapon_Crossbow_Mithril", ItemRequirement.skill("ARCHERY", 50));
        defaults.put("Weapon_Crossbow_Adamantite", ItemRequirement.skill("ARCHERY", 60));
        defaults.put("Weapon_Crossbow_Thorium", ItemRequirement.skill("ARCHERY", 70));
        defaults.put("Weapon_Crossbow_Onyxium", ItemRequirement.skill("ARCHERY", 80));

        // === MAGIC (Wands, Spellbooks) ===
        defaults.put("Weapon_Wand_Wood", ItemRequirement.skill("MAGIC", 1));
        defaults.put("Weapon_Wand_Tribal", ItemRequirement.skill("MAGIC", 10));
        defaults.put("Weapon_Wand_Root", ItemRequirement.skill("MAGIC", 20));
        defaults.put("Weapon_Wand_Stoneskin", ItemRequirement.skill("MAGIC", 40));
        defaults.put("Weapon_Spellbook_Grimoire_Brown", ItemRequirement.skill("MAGIC", 15));
        defaults.put("Weapon_Spellbook_Grimoire_Purple", ItemRequirement.skill("MAGIC", 25));
        defaults.put("Weapon_Spellbook_Fire", ItemRequirement.skill("MAGIC", 50));
        defaults.put("Weapon_Spellbook_Frost", ItemRequirement.skill("MAGIC", 50));
        defaults.put("Weapon_Spellbook_Demon", ItemRequirement.skill("MAGIC", 70));

        // === ARTILLERY (Bombs, Firearms) ===
        defaults.put("Weapon_Bomb", ItemRequirement.skill("ARTILLERY", 1));
        defaults.put("Weapon_Gun", ItemRequirement.skill("ARTILLERY", 20));
        defaults.put("Weapon_Handgun", ItemRequirement.skill("ARTILLERY", 30));
        defaults.put("Weapon_Gun_Blunderbuss", ItemRequirement.skill("ARTILLERY", 35));
        defaults.put("Weapon_Assault_Rifle", ItemRequirement.skill("ARTILLERY", 50));

        // === ORE/ROCK requirements (MINING) ===
        defaults.put("Ore_Copper", ItemRequirement.skill("MINING", 1));
        defaults.put("Ore_Iron", ItemRequirement.skill("MINING", 10));
        defaults.put("Ore_Silver", ItemRequirement.skill("MINING", 20));
        defaults.put("Ore_Gold", ItemRequirement.skill("MINING", 30));
        defaults.put("Ore_Cobalt", ItemRequirement.skill("MINING", 40));
        defaults.put("Ore_Mithril", ItemRequirement.skill("MINING", 50));
        defaults.put("Ore_Adamantite", ItemRequirement.skill("MINING", 60));
        defaults.put("Ore_Thorium", ItemRequirement.skill("MINING", 70));
        defaults.put("Ore_Onyxium", ItemRequirement.skill("MINING", 80));
        defaults.put("Ore_Prisma", ItemRequirement.skill("MINING", 80));

        // === GEM requirements (MINING) ===
        defaults.put("Rock_Gem_Topaz", ItemRequirement.skill("MINING", 50));
        defaults.put("Rock_Gem_Emerald", ItemRequirement.skill("MINING", 60));
        defaults.put("Rock_Gem_Ruby", ItemRequirement.skill("MINING", 60));
        defaults.put("Rock_Gem_Sapphire", ItemRequirement.skill("MINING", 60));
        defaults.put("Rock_Gem_Diamond", ItemRequirement.skill("MINING", 70));
        defaults.put("Rock_Gem_Zephyr", ItemRequirement.skill("MINING", 80));
        defaults.put("Rock_Gem_Voidstone", ItemRequirement.skill("MINING", 90));

        // The map is not wrapped as unmodifiable, so it is returned fully mutable.
        return defaults;
    }

    /**
     * Defines item requirements combining skill level and total level.
     *
     * @param skillRequirements Map of skill ID to required level
     * @param totalLevelRequired Required total level (0 = no requirement)
     */
    public record ItemRequirement(Map<String, Integer> skillRequirements, int totalLevelRequired) {

        /**
         * Returns true when totalLevelRequired is -1 or any skill level is -1. For example,
         * disabled() and skill("MINING", -1) are both disabled. Other negative values such as -2
         * do not count as disabled.
         */
        public boolean isDisabled() {
            if (totalLevelRequired == -1) {
                return true;
            }
            // With an empty skill map this loop does nothing, so only the total-level check can
            // make the result true.
            for (int level : skillRequirements.values()) {
                if (level == -1) {
                    return true;
                }
            }
            return false;
        }

        /**
         * A skill entry at level 0 still counts, because only the map's emptiness is checked. The
         * total level counts only above 0. A disabled() instance returns false here, so callers
         * need isDisabled to tell "blocked" apart from "no requirement".
         */
        public boolean hasRequirements() {
            return !skillRequirements.isEmpty() || totalLevelRequired > 0;
        }

        /**
         * Gets the primary skill requirement for UI display purposes.
         */
        public String getPrimarySkillId() {
            // Requirements that only set a total level have no skill to show, so they yield null
            // rather than throwing.
            if (skillRequirements.isEmpty()) {
                return null;
            }
            // Returns whichever key the map iterates first. The factories store HashMaps, whose
            // iteration order is unspecified, so with several skills the "primary" one does not
            // follow insertion order. With one skill it is simply that skill.
            return skillRequirements.keySet().iterator().next();
        }

        /**
         * Gets the required level for a specific skill.
         * Returns 0 if the skill is not in the requirements.
         */
        public int getRequiredLevel(String skillId) {
            // The argument is upper-cased before lookup, so "mining" finds a "MINING" key, and a
            // null argument throws NullPointerException. skills and skillsAndTotal copy keys
            // unchanged, so their keys match here only if they were already upper case.
            return skillRequirements.getOrDefault(skillId.toUpperCase(Locale.ROOT), 0);
        }

        /**
         * Creates a DISABLED requirement - item cannot be used by anyone.
         */
        public static ItemRequirement disabled() {
            // The empty map is immutable and the total of -1 makes isDisabled true.
            // hasRequirements stays false because -1 is not above 0.
            return new ItemRequirement(Collections.emptyMap(), -1);
        }

        /**
         * Creates a requirement based only on skill level.
         */
        public static ItemRequirement skill(String skillId, int level) {
            // A new HashMap is used for each requirement so instances never share a map.
            // Locale.ROOT keeps upper-casing the same whatever the JVM's default locale is.
            Map<String, Integer> reqs = new HashMap<>();
            reqs.put(skillId.toUpperCase(Locale.ROOT), level);
            // A total level of 0 is below the "> 0" test in hasRequirements, so only the skill
            // level applies.
            return new ItemRequirement(reqs, 0);
        }

        /**
         * Creates a requirement based only on total level.
         */
        public static ItemRequirement totalLevel(int level) {
            // totalLevel(0) produces a requirement with no effect, since hasRequirements is false.
            // totalLevel(-1) behaves the same as disabled().
            return new ItemRequirement(Collections.emptyMap(), level);
        }

        /**
         * Creates a requirement with both skill and total level.
         */
        public static ItemRequirement skillAndTotal(String skillId, int skillLevel, int totalLevel) {
            Map<String, Integer> reqs = new HashMap<>();
            // The skill id is normalized the same way as in skill(), so getRequiredLevel can find
            // it.
            reqs.put(skillId.toUpperCase(Locale.ROOT), skillLevel);
            return new ItemRequirement(reqs, totalLevel);
        }

        /**
         * Creates a requirement with multiple skill requirements.
         */
        public static ItemRequirement skills(Map<String, Integer> skillReqs) {
            // The map is copied, so later changes to the caller's map do not reach the record.
            // Keys are not upper-cased, and a null map throws NullPointerException from the
            // HashMap copy constructor.
            return new ItemRequirement(new HashMap<>(skillReqs), 0);
        }

        /**
         * Creates a requirement with multiple skills and total level.
         */
        public static ItemRequirement skillsAndTotal(Map<String, Integer> skillReqs, int totalLevel) {
            // Same copy and key rules as skills(), plus the given total level, where -1 disables
            // the item and values at or below 0 add no total-level rule.
            return new ItemRequirement(new HashMap<>(skillReqs), totalLevel);
        }
    }
}
