/*
 * Supplies the built-in item ids used as icons for skill rewards at three levels: one item per
 * reward type, per-combat-target overrides for a few reward types, and a per-skill table that
 * starts empty. Each method builds a new LinkedHashMap on every call, so entries keep the order
 * written here and callers can modify the result freely. FALLBACK_ITEM_ID is a single constant
 * kept apart from the maps.
 */
package com.eltavan.mmoskilltree.config.defaults;

import com.eltavan.mmoskilltree.skilltree.SkillRewardType;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Built-in default item IDs used as icons for skill rewards.
 */
public final class RewardIconsDefaults {

    /** Item id shown when no reward-specific icon is declared. */
    public static final String FALLBACK_ITEM_ID = "Ingredient_Bar_Iron";

    /**
     * The class only holds static data, so it is never instantiated.
     */
    private RewardIconsDefaults() {
    }

    /** Default item per reward type. */
    public static Map<SkillRewardType, String> byType() {
        // Several reward types share one item. For example, CRITICAL_CHANCE, COMBO_DAMAGE and
        // PARRY_COUNTERATTACK all use Weapon_Longsword_Flame. A reward type with no put here gets
        // null from the returned map.
        Map<SkillRewardType, String> icons = new LinkedHashMap<>();
        icons.put(SkillRewardType.STAT_HEALTH,               "Food_Pie_Meat");
        icons.put(SkillRewardType.STAT_DAMAGE,               "Weapon_Longsword_Iron");
        icons.put(SkillRewardType.STAT_DEFENSE,              "Armor_Iron_Chest");
        icons.put(SkillRewardType.STAT_SPEED,                "Armor_Iron_Legs");
        icons.put(SkillRewardType.STAT_STAMINA,              "Potion_Stamina_Greater");
        icons.put(SkillRewardType.STAT_MANA,                 "Potion_Signature_Greater");
        icons.put(SkillRewardType.HEALTH_REGEN,              "Potion_Health_Greater");
        icons.put(SkillRewardType.MANA_REGEN,                "Potion_Signature_Lesser");
        icons.put(SkillRewardType.LUCK,                      "Ingredient_Bar_Gold");
        icons.put(SkillRewardType.BONUS_XP,                  "Ingredient_Bar_Mithril");
        icons.put(SkillRewardType.CRITICAL_CHANCE,           "Weapon_Longsword_Flame");
        icons.put(SkillRewardType.LIFESTEAL,                 "Potion_Health_Lesser");
        icons.put(SkillRewardType.COMBO_DAMAGE,              "Weapon_Longsword_Flame");
        icons.put(SkillRewardType.KNOCKBACK_RESISTANCE,      "Armor_Iron_Legs");
        icons.put(SkillRewardType.HASTE,                     "Tool_Pickaxe_Iron");
        icons.put(SkillRewardType.FORTUNE,                   "Ingredient_Bar_Silver");
        icons.put(SkillRewardType.VEIN_MINER,                "Tool_Pickaxe_Mithril");
        icons.put(SkillRewardType.FALL_DAMAGE_REDUCTION,     "Armor_Iron_Hands");
        icons.put(SkillRewardType.EFFECT_DURATION,           "Potion_Stamina_Lesser");
        icons.put(SkillRewardType.COOLDOWN_REDUCTION,        "Potion_Stamina_Lesser");
        icons.put(SkillRewardType.PARRY_COUNTERATTACK,       "Weapon_Longsword_Flame");
        icons.put(SkillRewardType.PARRY_REFLECT,             "Armor_Iron_Head");
        icons.put(SkillRewardType.PARRY_STAMINA_DRAIN,       "Potion_Stamina_Lesser");
        icons.put(SkillRewardType.PARRY_STUN_DAMAGE,         "Weapon_Spear_Mithril");
        icons.put(SkillRewardType.ABILITY_UNLOCK,            "Weapon_Staff_Mithril");
        icons.put(SkillRewardType.DODGE_COUNTERATTACK,       "Weapon_Daggers_Mithril");
        icons.put(SkillRewardType.ABILITY_MOD,               "Weapon_Staff_Crystal_Flame");
        icons.put(SkillRewardType.FLAT_DAMAGE,               "Weapon_Battleaxe_Mithril");
        icons.put(SkillRewardType.FLAT_LIFESTEAL,            "Potion_Health_Large");
        icons.put(SkillRewardType.FLAT_COMBO_DAMAGE,         "Weapon_Daggers_Onyxium");
        return icons;
    }

    /** Per-combat-target icon overrides, keyed by reward type. */
    public static Map<SkillRewardType, Map<String, String>> byCombatTarget() {
        // The outer map is keyed by reward type. Each inner map is keyed by an upper-case target
        // id in the same form as the skill ids in ItemRequirementsDefaults.
        Map<SkillRewardType, Map<String, String>> combatIcons = new LinkedHashMap<>();

        // This one inner map instance is stored under three reward types, so a change made through
        // one key of the returned map shows up under all three.
        Map<String, String> weaponByTarget = new LinkedHashMap<>();
        weaponByTarget.put("SWORDS",      "Weapon_Longsword_Iron");
        weaponByTarget.put("AXES",        "Weapon_Axe_Bone");
        weaponByTarget.put("POLEARMS",    "Weapon_Spear_Mithril");
        weaponByTarget.put("STAVES",      "Weapon_Staff_Mithril");
        weaponByTarget.put("BLUNT",       "Weapon_Club_Iron");
        weaponByTarget.put("DAGGERS",     "Weapon_Daggers_Mithril");
        weaponByTarget.put("ARCHERY",     "Weapon_Shortbow_Bronze");
        weaponByTarget.put("MAGIC",       "Weapon_Staff_Crystal_Flame");
        weaponByTarget.put("ARTILLERY",   "Weapon_Bomb_Fire");
        // UNARMED, MELEE and RANGED appear only in this icon table, not among the item-requirement
        // skills.
        weaponByTarget.put("UNARMED",     "Weapon_Claws_Tribal");
        weaponByTarget.put("MELEE",       "Weapon_Longsword_Iron");
        weaponByTarget.put("RANGED",      "Weapon_Shortbow_Bronze");
        combatIcons.put(SkillRewardType.STAT_DAMAGE,      weaponByTarget);
        combatIcons.put(SkillRewardType.FLAT_DAMAGE,      weaponByTarget);
        combatIcons.put(SkillRewardType.FLAT_COMBO_DAMAGE, weaponByTarget);

        // This is a separate map with only three targets, so critical-chance rewards for any other
        // target get no override from it.
        Map<String, String> critByTarget = new LinkedHashMap<>();
        critByTarget.put("ARCHERY",  "Weapon_Longsword_Iron");
        critByTarget.put("DAGGERS",  "Weapon_Longsword_Iron");
        critByTarget.put("MAGIC",    "Weapon_Staff_Crystal_Flame");
        combatIcons.put(SkillRewardType.CRITICAL_CHANCE, critByTarget);

        return combatIcons;
    }

    /** Default per-skill overrides (empty by default). */
    public static Map<String, Map<SkillRewardType, String>> bySkill() {
        // The map is empty and mutable, and a new one is returned on each call.
        return new LinkedHashMap<>();
    }
}
