package com.eltavan.mmoskilltree.skill;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Each category carries its display title and its accent colour.
 */
public enum SkillCategory {
    GATHERING("Gathering Skills", "#4aff7f"),
    COMBAT("Combat Skills", "#ff7f7f"),
    CRAFTING("Crafting Skills", "#ffaa4a"),
    MISC("Miscellaneous Skills", "#a07fff");

    private final String displayName;

    /** The category's accent hex (with leading '#'). */
    private final String color;

    SkillCategory(String displayName, String color) {
        this.displayName = displayName;
        this.color = color;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The category's accent colour. */
    @Nonnull
    public String color() {
        return color;
    }

    /**
     * Resolve a category id string (e.g. {@code "COMBAT"}) to a {@link SkillCategory},
     * defaulting to {@link #MISC} for null, blank, or unrecognised values. Matching
     * ignores case and surrounding whitespace.
     */
    @Nonnull
    public static SkillCategory of(@Nullable String categoryName) {
        // Always returns a value; unknown ids fall back to MISC, so a typo silently lands a skill
        // there.
        if (categoryName == null || categoryName.isBlank()) {
            return MISC;
        }
        try {
            return SkillCategory.valueOf(categoryName.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return MISC;
        }
    }
}
