/*
 * Deprecated fixed list of skills, each with a display name, a category, a description, an icon
 * path and the set of trigger types that award it experience. The constructor stores these once
 * per constant, so every getter returns the same per-constant values. The two static lookups scan
 * values() in declaration order: fromString resolves free text to a constant and getByCategory
 * groups constants by category. The display name does not always match the constant name: DEFENSE
 * shows as "Block", and both spellings resolve to it.
 */
package com.eltavan.mmoskilltree.data;

import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skill.TriggerType;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

/**
 * @deprecated Static per-skill taxonomy.
 */
@Deprecated
public enum SkillType {
    
    // ==================== GATHERING SKILLS ====================
    
    /** Mining - breaking stone, ores, etc. */
    MINING("Mining", SkillCategory.GATHERING, 
        "Break stone and ores to gain experience",
        "Icons/ItemsGenerated/Tool_Pickaxe_Crude.png",
        TriggerType.BREAK_BLOCK),
    
    /** Woodcutting - chopping logs */
    WOODCUTTING("Woodcutting", SkillCategory.GATHERING,
        "Chop logs to gain experience",
        "Icons/ItemsGenerated/Tool_Hatchet_Crude.png",
        TriggerType.BREAK_BLOCK),
    
    /** Excavation - digging soil, dirt, etc. */
    EXCAVATION("Excavation", SkillCategory.GATHERING,
        "Dig soil and dirt to gain experience",
        "Icons/ItemsGenerated/Tool_Shovel_Crude.png",
        TriggerType.BREAK_BLOCK),
    
    /** Harvesting - gathering plants and crops */
    HARVESTING("Harvesting", SkillCategory.GATHERING,
        "Harvest plants and crops to gain experience",
        "Icons/ItemsGenerated/Tool_Sickle_Crude.png",
        TriggerType.BREAK_BLOCK),
    
    /** Fishing - catching fish */
    FISHING("Fishing", SkillCategory.GATHERING,
        "Kill fish to gain experience",
        "Icons/ItemsGenerated/Fish_Bluegill_Item.png",
        TriggerType.CATCH_FISH, TriggerType.KILL_ENTITY),
    
    // ==================== COMBAT SKILLS ====================
    
    /** Swords - melee sword combat */
    SWORDS("Swords", SkillCategory.COMBAT,
        "Deal damage with swords to gain experience",
        "Icons/ItemsGenerated/Weapon_Sword_Crude.png",
        TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY),
    
    /** Daggers - melee dagger combat */
    DAGGERS("Daggers", SkillCategory.COMBAT,
        "Deal damage with daggers to gain experience",
        "Icons/ItemsGenerated/Weapon_Daggers_Crude.png",
        TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY),
    
    /** Polearms - melee spear/polearm combat */
    POLEARMS("Polearms", SkillCategory.COMBAT,
        "Deal damage with spears to gain experience",
        "Icons/ItemsGenerated/Weapon_Spear_Crude.png",
        TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY),
    
    /** Staves - melee staff combat */
    STAVES("Staves", SkillCategory.COMBAT,
        "Deal damage with melee staves to gain experience",
        "Icons/ItemsGenerated/Weapon_Staff_Copper.png",
        TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY),
    
    /** Axes - melee axe combat */
    AXES("Axes", SkillCategory.COMBAT,
        "Deal damage with axes to gain experience",
        "Icons/ItemsGenerated/Weapon_Axe_Mithril.png",
        TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.BREAK_BLOCK),
    
    /** Blunt - melee club/mace combat */
    BLUNT("Blunt", SkillCategory.COMBAT,
        "Deal damage with clubs and maces to gain experience",
        "Icons/ItemsGenerated/Weapon_Club_Mithril.png",
        TriggerType.DEAL_DAMAGE_PHYSICAL, TriggerType.KILL_ENTITY),
    
    /** Archery - ranged bow combat */
    ARCHERY("Archery", SkillCategory.COMBAT,
        "Deal damage with bows to gain experience",
        "Icons/ItemsGenerated/Weapon_Bow_Iron.png",
        TriggerType.DEAL_DAMAGE_PHYSICAL),
    
    /** Unarmed - hand-to-hand combat */
    UNARMED("Unarmed", SkillCategory.COMBAT,
        "Deal damage without weapons to gain experience",
        "Icons/ItemsGenerated/Armor_Iron_Hands.png",
        TriggerType.DEAL_DAMAGE_PHYSICAL),
    
    /** Block - blocking/defense combat */
    DEFENSE("Block", SkillCategory.COMBAT,
        "Take damage to gain experience",
        "Icons/ItemsGenerated/Weapon_Shield_Iron.png",
        TriggerType.TAKE_DAMAGE),

    /** Acrobatics - sprinting, swimming, clean landings, fall survival */
    ACROBATICS("Acrobatics", SkillCategory.COMBAT,
        "Run, swim, and stick your landings to gain experience",
        "Icons/ItemsGenerated/Armor_Iron_Legs.png",
        TriggerType.FALL_DAMAGE, TriggerType.MOVEMENT_SPRINT,
        TriggerType.MOVEMENT_SWIM, TriggerType.MOVEMENT_SAFE_LANDING,
        TriggerType.MOVEMENT_DANGEROUS_FALL_SURVIVED),

    // ==================== CRAFTING SKILLS ====================
    
    /** Crafting - item crafting */
    CRAFTING("Crafting", SkillCategory.CRAFTING,
        "Craft items to gain experience",
        "Icons/ItemsGenerated/Tool_Hammer_Crude.png",
        TriggerType.CRAFT_ITEM),
    
    /** Repair - repairing items */
    REPAIR("Repair", SkillCategory.CRAFTING,
        "Repair tools and equipment to gain experience",
        "Icons/ItemsGenerated/Tool_Repair_Kit_Crude.png",
        TriggerType.CRAFT_ITEM),
    
    /** Alchemy - brewing potions */
    ALCHEMY("Alchemy", SkillCategory.CRAFTING,
        "Brew potions to gain experience",
        "Icons/ItemsGenerated/Potion_Health.png",
        TriggerType.CRAFT_ITEM),
    
    /** Enchanting - enchanting items */
    ENCHANTING("Enchanting", SkillCategory.CRAFTING,
        "Enchant items to gain experience",
        "Icons/ItemsGenerated/Recipe_Book_Magic_Air.png",
        TriggerType.CRAFT_ITEM),
    
    /** Cooking - cooking food */
    COOKING("Cooking", SkillCategory.CRAFTING,
        "Cook food to gain experience",
        "Icons/ItemsGenerated/Food_Egg.png",
        TriggerType.CRAFT_ITEM),
    
    /** Smithing - forging weapons/armor */
    SMITHING("Smithing", SkillCategory.CRAFTING,
        "Forge weapons and armor to gain experience",
        "Icons/ItemsGenerated/Ingredient_Bar_Iron.png",
        TriggerType.CRAFT_ITEM),
    
    // ==================== MISC SKILLS ====================
    
    /** Building - placing blocks */
    BUILDING("Building", SkillCategory.MISC,
        "Place blocks to gain experience",
        "Icons/ItemsGenerated/Wood_Sticks.png",
        TriggerType.PLACE_BLOCK),
    
    /** Taming - taming animals */
    TAMING("Taming", SkillCategory.MISC,
        "Tame and bond with creatures to gain experience",
        "Icons/ItemsGenerated/Deco_Rope.png",
        TriggerType.TAME_ENTITY);
    
    // ==================== ENUM IMPLEMENTATION ====================
    
    private final String displayName;
    /**
     * Compared by identity in getByCategory, so grouping depends on each constant's category alone
     * and not on its section heading.
     */
    private final SkillCategory category;
    private final String description;
    private final String iconPath;
    /**
     * Holds the triggers after duplicates are dropped. Constants share no trigger sets, even when
     * they list the same triggers, such as the six crafting skills that each pass CRAFT_ITEM.
     */
    private final Set<TriggerType> triggerTypes;

    /**
     * The triggers are varargs, so a constant may pass one trigger or several (ACROBATICS passes
     * five). Any order or repeat among them gives the same set.
     */
    SkillType(String displayName, SkillCategory category, String description, String iconPath, 
              TriggerType... triggers) {
        this.displayName = displayName;
        this.category = category;
        this.description = description;
        this.iconPath = iconPath;
        // EnumSet.of needs an explicit first element, which is why the length is checked first;
        // passing triggers[0] again inside the rest array is harmless. For FISHING, of(CATCH_FISH,
        // [CATCH_FISH, KILL_ENTITY]) gives {CATCH_FISH, KILL_ENTITY}. Zero triggers fall to noneOf
        // and give an empty set.
        this.triggerTypes = triggers.length > 0 
            ? EnumSet.of(triggers[0], triggers) 
            : EnumSet.noneOf(TriggerType.class);
    }
    
    public String getDisplayName() { return displayName; }
    public SkillCategory getCategory() { return category; }
    /**
     * Returns the stored set itself, the same instance on every call for a given constant.
     */
    public Set<TriggerType> getTriggerTypes() { return triggerTypes; }
    /**
     * Tests membership in the stored set only, ignoring category. For example,
     * AXES.hasTrigger(BREAK_BLOCK) is true although AXES is a combat skill, while
     * ARCHERY.hasTrigger(KILL_ENTITY) is false.
     */
    public boolean hasTrigger(TriggerType trigger) { return triggerTypes.contains(trigger); }
    public String getDescription() { return description; }
    public String getIconPath() { return iconPath; }
    
    /**
     * Matches case-insensitively against either the constant name or the display name, returning
     * the first hit in declaration order. "block", "BLOCK" and "defense" all give DEFENSE, and
     * "swords" gives SWORDS. A null argument matches nothing, because equalsIgnoreCase(null) is
     * false, so it yields null.
     */
    public static SkillType fromString(String name) {
        for (SkillType type : values()) {
            if (type.name().equalsIgnoreCase(name) || type.displayName.equalsIgnoreCase(name)) {
                return type;
            }
        }
        // Unknown text gives null rather than an exception, so callers must check the result
        // before use.
        return null;
    }
    
    /**
     * Builds a new array on every call, holding the category's constants in declaration order.
     * GATHERING gives MINING, WOODCUTTING, EXCAVATION, HARVESTING and FISHING (five entries), and
     * ACROBATICS appears under COMBAT. A category with no constants, or null, gives an empty
     * array, since every constant here has a non-null category.
     */
    public static SkillType[] getByCategory(SkillCategory cat) {
        return Arrays.stream(values())
            .filter(s -> s.getCategory() == cat)
            .toArray(SkillType[]::new);
    }
}
