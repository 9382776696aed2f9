package com.eltavan.mmoskilltree.pages.render;

import com.hypixel.hytale.server.core.entity.entities.Player;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.skill.SkillRegistry;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Permission-filtered skill / category lookups for the skill browser
 * family. Single authority for "which skills can this player see".
 */
public final class SkillFilterUtil {

    private SkillFilterUtil() {}

    /**
     * Skill IDs the player can interact with: the listable skills (optionally
     * restricted to {@code category}) filtered by permission via
     * {@link PermissionUtil#canGainSkillXpByName}.
     */
    @Nonnull
    public static List<String> getAvailableSkillIds(@Nullable Player player,
                                                     @Nullable SkillCategory category) {
        List<String> result = listableSkillIds(category);
        // Permission filtering runs on the fresh list returned by listableSkillIds, so the
        // registry's own lists are not modified.
        result.removeIf(skillId -> !PermissionUtil.canGainSkillXpByName(player, skillId));
        return result;
    }

    /**
     * Listable skill IDs, optionally filtered by category — WITHOUT the
     * permission gates ({@link #getAvailableSkillIds} applies those on top).
     * Returns a new mutable list.
     */
    @Nonnull
    public static List<String> listableSkillIds(@Nullable SkillCategory category) {
        SkillRegistry registry = SkillRegistry.getInstance();
        // The category is matched by its enum constant name.
        List<String> source = category != null
                ? registry.allSkillIdsByCategory(category.name())
                : registry.allSkillIds();

        // Copying into a new ArrayList makes the result mutable for callers such as
        // getAvailableSkillIds.
        List<String> result = new ArrayList<>(source.size());
        for (String skillId : source) {
            if (registry.isListableSkill(skillId)) {
                result.add(skillId);
            }
        }
        return result;
    }

    /**
     * True iff the player can see at least one skill in the given category.
     * Delegates to {@link #getAvailableSkillIds} so the category-emptiness
     * check is always consistent with the available-skills list.
     */
    public static boolean hasAvailableSkillInCategory(@Nullable Player player,
                                                       @Nonnull SkillCategory cat) {
        return !getAvailableSkillIds(player, cat).isEmpty();
    }
}
