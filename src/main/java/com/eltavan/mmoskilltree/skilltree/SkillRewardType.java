/*
 * Lists every kind of reward a skill tree can grant, each with a fixed English display name and
 * description available through getters. SkillReward switches over these constants to format
 * values and lists the subset that counts as combat rewards. That switch must cover every
 * constant, so adding one here requires a case there. fromString maps authored text to a constant
 * by a case-insensitive match on the constant name, not on the display name.
 */
package com.eltavan.mmoskilltree.skilltree;

/**
 * Types of rewards that can be granted by a skill tree, each with a display name and description.
 */
public enum SkillRewardType {

    STAT_HEALTH("Max Health", "Increases maximum health"),

    STAT_DAMAGE("Damage Bonus", "Increases damage dealt"),

    STAT_DEFENSE("Defense Bonus", "Reduces damage taken"),

    STAT_SPEED("Movement Speed", "Increases movement speed"),

    STAT_STAMINA("Max Stamina", "Increases maximum stamina"),

    STAT_MANA("Max Mana", "Increases maximum mana"),

    HEALTH_REGEN("Health Regen", "Regenerates health over time"),

    MANA_REGEN("Mana Regen", "Regenerates mana over time"),

    LUCK("Luck", "Chance to receive bonus resources"),

    BONUS_XP("Bonus XP", "Increases XP gained from this skill"),

    CRITICAL_CHANCE("Critical Chance", "Chance to deal critical damage"),

    LIFESTEAL("Lifesteal", "Restore health when dealing damage"),

    COMBO_DAMAGE("Combo Damage %", "Bonus damage on the combo finisher hit"),

    DODGE_COUNTERATTACK("Dodge Counterattack", "Bonus damage on your next hit after dodging an attack"),

    KNOCKBACK_RESISTANCE("Knockback Resistance", "Reduces knockback received"),

    HASTE("Haste", "Increases gathering speed"),

    FORTUNE("Fortune", "Chance for bonus drops"),

    /**
     * The only type whose value is a block count; SkillReward prints it as a truncated whole
     * number.
     */
    VEIN_MINER("Vein Miner", "Break connected blocks of same type"),

    FALL_DAMAGE_REDUCTION("Fall Damage Reduction", "Reduces fall damage taken"),

    EFFECT_DURATION("Effect Duration", "Entity effects last longer"),

    COOLDOWN_REDUCTION("Cooldown Reduction", "Reduces ability cooldowns"),

    PARRY_COUNTERATTACK("Parry Counterattack", "Chance to counterattack after a successful parry"),

    PARRY_REFLECT("Parry Reflect", "Reflect a percentage of blocked damage back to the attacker"),

    PARRY_STAMINA_DRAIN("Parry Stamina Drain", "Drain attacker's stamina on successful parry"),

    PARRY_STUN_DAMAGE("Parry Stun Damage", "Deal bonus damage to stunned enemies after parry"),

    /**
     * SkillReward formats both ability types with no numeric value.
     */
    ABILITY_UNLOCK("Ability Unlock", "Unlocks an active ability for use via /mmoability"),

    ABILITY_MOD("Ability Modification", "Modifies an existing ability's behavior (damage, cost, cooldown, onHit) per-player when claimed"),

    FLAT_DAMAGE("Flat Damage", "Adds flat damage to your hits"),

    FLAT_LIFESTEAL("Flat Lifesteal", "Heals a flat amount per damage hit"),

    FLAT_COMBO_DAMAGE("Flat Combo Bonus", "Adds flat damage to combo finisher hits"),

    SCHOOL_RESIST("School Resistance", "Reduces damage taken from a specific damage school");

    private final String displayName;
    private final String description;

    SkillRewardType(String displayName, String description) {
        this.displayName = displayName;
        this.description = description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns null both for null input and for a name with no match, so callers must check.
     * Example: "stat_health" gives STAT_HEALTH, but "Max Health" gives null.
     */
    public static SkillRewardType fromString(String name) {
        if (name == null) return null;
        for (SkillRewardType type : values()) {
            if (type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        return null;
    }
}
