package com.eltavan.mmoskilltree.content.gate;

import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * The combat level: the highest level across the skills of the {@code COMBAT} category.
 */
public final class CombatLevel {

    private CombatLevel() {
    }

    /** The combat level over the registry's combat category. */
    public static int max(@Nonnull SkillComponent skills) {
        // Uses the registry's current COMBAT category, so the result follows whatever skills are
        // registered there.
        return max(skills, SkillRegistry.getInstance().allSkillIdsByCategory("COMBAT"));
    }

    /** The highest level over a given skill id list, 0 when the list is empty. */
    public static int max(@Nonnull SkillComponent skills, @Nonnull List<String> combatSkillIds) {
        // Starting at 0 means negative levels never lower the result and an empty list gives 0.
        int max = 0;
        for (String id : combatSkillIds) {
            int lvl = skills.getLevelByName(id);
            if (lvl > max) {
                max = lvl;
            }
        }
        return max;
    }
}
