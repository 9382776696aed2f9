package com.eltavan.mmoskilltree.skill;

import com.eltavan.mmoskilltree.util.CombatWeaponUtil;

import java.util.Locale;
import java.util.Set;

/**
 * Determines which combat skills a combat bonus applies to.
 * 
 * Categories (group multiple specific skills):
 * - ALL: All combat skills
 * - MELEE: All melee weapon skills (SWORDS, DAGGERS, POLEARMS, STAVES, AXES, BLUNT, UNARMED)
 * - RANGED: All ranged weapon skills (ARCHERY)
 * 
 * Specific weapons:
 * - SWORDS, DAGGERS, POLEARMS, STAVES, AXES, BLUNT, ARCHERY, UNARMED
 */
public enum CombatTarget {
    
    // Categories
    ALL("All Combat"),
    MELEE("Melee"),
    RANGED("Ranged"),
    MAGIC("Magic"),
    ARTILLERY("Artillery"),
    
    // Specific weapons
    SWORDS("Swords"),
    DAGGERS("Daggers"),
    POLEARMS("Polearms"),
    STAVES("Staves"),
    AXES("Axes"),
    BLUNT("Blunt"),
    ARCHERY("Archery"),
    UNARMED("Unarmed");

    // Skill ID categorization sets
    private static final Set<String> MELEE_SKILLS = Set.of(
            "SWORDS", "DAGGERS", "POLEARMS", "STAVES", "AXES", "BLUNT", "UNARMED"
    );
    private static final Set<String> RANGED_SKILLS = Set.of(
            "ARCHERY"
    );

    private final String displayName;

    CombatTarget(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Locale key for this target.
     * Convention: {@code combat_target.<lowercase_enum_name>}.
     */
    public String getLocalizationKey() {
        // Example: MELEE gives "combat_target.melee".
        return "combat_target." + name().toLowerCase(Locale.ROOT);
    }

    /** Check if a skill ID is a melee skill. */
    public static boolean isMeleeSkill(String skillId) {
        // The lookup is case-insensitive, so "swords" matches. Null is false.
        return skillId != null && MELEE_SKILLS.contains(skillId.toUpperCase(Locale.ROOT));
    }

    /** Check if a skill ID is a ranged skill. */
    public static boolean isRangedSkill(String skillId) {
        return skillId != null && RANGED_SKILLS.contains(skillId.toUpperCase(Locale.ROOT));
    }

    /**
     * Check if this target applies to a combat skill given its ID string.
     * 
     * @param skillId The skill ID (e.g. "SWORDS", "ARCHERY")
     * @return true if this target category or specific match applies
     */
    public boolean appliesToByName(String skillId) {
        if (skillId == null) return false;
        // Upper-casing once with Locale.ROOT keeps the comparison independent of locale. For
        // example, an "i" becomes "I" even under a Turkish locale.
        String upper = skillId.toUpperCase(Locale.ROOT);

        return switch (this) {
            // ALL returns true for any non-null id, including ids that are not combat skills.
            case ALL -> true;
            case MELEE -> MELEE_SKILLS.contains(upper);
            case RANGED -> RANGED_SKILLS.contains(upper);
            case SWORDS -> "SWORDS".equals(upper);
            case DAGGERS -> "DAGGERS".equals(upper);
            case POLEARMS -> "POLEARMS".equals(upper);
            case STAVES -> "STAVES".equals(upper);
            case AXES -> "AXES".equals(upper);
            case BLUNT -> "BLUNT".equals(upper);
            case ARCHERY -> "ARCHERY".equals(upper);
            case UNARMED -> "UNARMED".equals(upper);
            // MAGIC and ARTILLERY belong to neither set, so each matches only a skill id equal to
            // its own name. MELEE and RANGED never include them.
            case MAGIC, ARTILLERY -> name().equalsIgnoreCase(skillId);
        };
    }

    /**
     * Check if this target applies to a specific combat skill result.
     * Convenience overload that delegates to appliesToByName.
     * 
     * @param result The combat skill result from CombatWeaponUtil
     * @return true if this target applies to the result's skill
     */
    public boolean appliesTo(CombatWeaponUtil.CombatSkillResult result) {
        if (result == null) return false;
        return appliesToByName(result.getSkillId());
    }

    /**
     * Parse CombatTarget from string name.
     * 
     * @param name The target name (case-insensitive)
     * @return The CombatTarget, or null if not found
     */
    public static CombatTarget fromString(String name) {
        if (name == null || name.isEmpty()) {
            return null;
        }
        for (CombatTarget target : values()) {
            // The match is case-insensitive on the enum name, not on the display name. Null, empty
            // or unknown input returns null.
            if (target.name().equalsIgnoreCase(name)) {
                return target;
            }
        }
        return null;
    }
}
