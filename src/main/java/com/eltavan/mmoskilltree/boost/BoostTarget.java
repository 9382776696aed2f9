package com.eltavan.mmoskilltree.boost;

import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Represents the target of an XP boost.
 * Can target all skills, a specific skill, or a skill category.
 */
public class BoostTarget {

    /**
     * The type of target for a boost.
     */
    public enum TargetType {
        /** Boost applies to all skills. */
        ALL_SKILLS,
        /** Boost applies to a specific skill. */
        SKILL,
        /** Boost applies to all skills in a category. */
        CATEGORY
    }

    private final TargetType type;
    @Nullable
    private final String skillId;  // Uppercase skill ID like "MINING"
    @Nullable
    private final SkillCategory category;

    /**
     * Only the factory methods build targets, so SKILL always carries a skill ID and CATEGORY
     * always a category.
     */
    private BoostTarget(TargetType type, @Nullable String skillId, @Nullable SkillCategory category) {
        this.type = type;
        this.skillId = skillId;
        this.category = category;
    }

    // ==================== FACTORY METHODS ====================

    /**
     * Creates a target that applies to all skills.
     */
    public static BoostTarget allSkills() {
        return new BoostTarget(TargetType.ALL_SKILLS, null, null);
    }

    /**
     * Creates a target for a specific skill by name.
     * @param skillId The skill name (e.g., "MINING", "COMBAT")
     */
    public static BoostTarget skillByName(@Nonnull String skillId) {
        // Stores the ID uppercased with Locale.ROOT so matching and serialization do not depend on
        // the server locale; "mining" and "MINING" give the same target.
        return new BoostTarget(TargetType.SKILL, skillId.toUpperCase(Locale.ROOT), null);
    }

    /**
     * Creates a target for a skill category.
     */
    public static BoostTarget category(@Nonnull SkillCategory category) {
        return new BoostTarget(TargetType.CATEGORY, null, category);
    }

    /**
     * Parses a target from a permission node segment.
     *
     * @param value The target value from permission (e.g., "all", "mining", "combat")
     * @return The parsed target, or null if the value is not a valid skill name or category
     */
    @Nullable
    public static BoostTarget fromPermissionValue(String value) {
        if (value == null) return null;

        if ("all".equalsIgnoreCase(value)) {
            return allSkills();
        }

        // A registered skill wins over a category of the same name, so a value matching both
        // always becomes a SKILL target.
        if (SkillRegistry.getInstance().isKnownSkill(value)) {
            return skillByName(value);
        }

        // Try as category
        for (SkillCategory cat : SkillCategory.values()) {
            if (cat.name().equalsIgnoreCase(value)) {
                return category(cat);
            }
        }

        // Null, not a fallback to all skills, so an unrecognised permission segment grants
        // nothing.
        return null;
    }

    // ==================== QUERY METHODS ====================

    /**
     * Checks if this target applies to the given skill name.
     */
    public boolean appliesByName(@Nonnull String skillName) {
        return switch (type) {
            case ALL_SKILLS -> true;
            case SKILL -> skillId != null && skillId.equalsIgnoreCase(skillName);
            case CATEGORY -> {
                if (category == null) yield false;
                // The registry's category name for the skill is compared case-insensitively with
                // the enum name; if the skill has no known category the match fails and the boost
                // does not apply.
                String catName = SkillRegistry.getInstance().getCategoryName(skillName);
                yield category.name().equalsIgnoreCase(catName);
            }
        };
    }

    // ==================== GETTERS ====================

    public TargetType getType() {
        return type;
    }

    @Nullable
    public String getSkillId() {
        return skillId;
    }

    @Nullable
    public SkillCategory getCategory() {
        return category;
    }

    /**
     * Gets a display name for this target.
     */
    public String getDisplayName() {
        return switch (type) {
            case ALL_SKILLS -> "All Skills";
            case SKILL -> skillId != null ? SkillRegistry.getInstance().getDisplayName(skillId) : "Unknown";
            case CATEGORY -> category != null ? category.getDisplayName() : "Unknown";
        };
    }

    /**
     * Gets the permission segment representation of this target.
     * This is the inverse of {@link #fromPermissionValue(String)}.
     */
    public String toPermissionValue() {
        return switch (type) {
            case ALL_SKILLS -> "all";
            // A SKILL or CATEGORY target missing its ID serializes as "all", which would widen it
            // to every skill when parsed back.
            case SKILL -> skillId != null ? skillId.toLowerCase(Locale.ROOT) : "all";
            // Lowercased so fromPermissionValue reads it back to the same target, since the
            // category lookup ignores case.
            case CATEGORY -> category != null ? category.name().toLowerCase(Locale.ROOT) : "all";
        };
    }

    @Override
    public String toString() {
        return "BoostTarget{" + type + ":" + getDisplayName() + "}";
    }
}
