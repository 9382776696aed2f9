package com.eltavan.mmoskilltree.feedback;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The category tree for combat and reward feedback. Each category may have a parent; top-level
 * categories have none. Each category also owns a feed tag (see {@link #feedTag()}), rooted at its
 * top-level ancestor.
 */
public enum NotificationCategory {

    /**
     * Top-level categories pass a null parent, so root() returns them as-is and feedTag() builds
     * on their own key.
     */
    XP_GAIN(null, true, "xp_gain"),

    COMBAT_EFFECTS(null, true, "combat_effects"),
    /**
     * A child's feed tag is built from its root's key, so every COMBAT_EFFECTS child shares
     * "mmoskilltree.combat_effects" and its own key never appears in the tag.
     */
    CRIT(COMBAT_EFFECTS, false, "crit_toast"),
    LIFESTEAL(COMBAT_EFFECTS, true, "lifesteal"),
    DEFENSE_BLOCK(COMBAT_EFFECTS, true, "defense_block"),
    FALL_REDUCED(COMBAT_EFFECTS, true, "fall_reduced"),
    COMBO(COMBAT_EFFECTS, true, "combo"),

    ABILITY_CAST(null, false, "ability_cast"),

    PASSIVE_PROC(null, true, "passive_proc"),
    LUCK_DROP(null, true, "luck_drop"),

    /** Top-level umbrella for the reward categories. */
    REWARDS(null, true, "rewards"),

    /** Skill-tree-node reward. */
    SKILL_TREE_REWARD(REWARDS, true, "skill_tree_reward"),

    /** Item reward. */
    ITEM_REWARD(REWARDS, true, "item_reward");

    /** Prefix shared by every feed tag (see {@link #feedTag}). */
    private static final String TAG_PREFIX = "mmoskilltree.";

    /**
     * Null marks a top-level category; root() climbs this link until it reaches one.
     */
    @javax.annotation.Nullable public final NotificationCategory parent;
    public final boolean defaultEnabled;
    /** Stable key identifying this category. */
    @Nonnull public final String key;

    /**
     * A parent must be declared above its children, because an enum constant can only name
     * constants that are already initialized.
     */
    NotificationCategory(@javax.annotation.Nullable NotificationCategory parent, boolean defaultEnabled, @Nonnull String key) {
        this.parent = parent;
        this.defaultEnabled = defaultEnabled;
        this.key = key;
    }

    /** Walk to the top-level (parent-less) ancestor. A top-level category is its own root. */
    @Nonnull
    public NotificationCategory root() {
        // The climb always ends, since a parent is always an earlier constant and so no cycle can
        // form.
        NotificationCategory cat = this;
        while (cat.parent != null) cat = cat.parent;
        return cat;
    }

    /**
     * This category's feed tag, rooted at the top-level ancestor, e.g. {@code "mmoskilltree.combat_effects"}.
     */
    @Nonnull
    public String feedTag() {
        return feedTag(null);
    }

    /**
     * A feed tag under this category's root with an optional subject appended after a {@code |}
     * separator. A null or blank subject yields the plain root tag; otherwise the subject is trimmed.
     */
    @Nonnull
    public String feedTag(@javax.annotation.Nullable String subject) {
        // Only the root's key is used, so ITEM_REWARD gives "mmoskilltree.rewards", the same tag
        // as REWARDS.
        String base = TAG_PREFIX + root().key;
        // A subject is trimmed but never escaped, so a subject that holds "|" adds another
        // separator to the tag.
        return subject != null && !subject.isBlank() ? base + "|" + subject.trim() : base;
    }

    /** @return the category with this key, or null if unknown. */
    @javax.annotation.Nullable
    public static NotificationCategory byKey(@javax.annotation.Nullable String key) {
        // A null key returns null without scanning; no category has a null key.
        if (key == null) return null;
        // This is a linear scan over all constants; keys are expected to be unique, and the first
        // match in declaration order wins.
        for (NotificationCategory cat : values()) {
            if (cat.key.equals(key)) return cat;
        }
        return null;
    }
}
