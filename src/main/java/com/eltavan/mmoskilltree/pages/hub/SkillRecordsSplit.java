package com.eltavan.mmoskilltree.pages.hub;

import com.eltavan.common.instance.leaderboard.statboard.StatSectionConfig;
import com.eltavan.common.instance.leaderboard.statboard.StatSplit;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.SkillFilterUtil;
import com.eltavan.mmoskilltree.skill.SkillCategory;
import com.eltavan.mmoskilltree.util.PermissionUtil;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Registers the Skill Records stat split under the {@code Mmo_Skills} section: per-skill
 * level and XP columns, an {@link StatSplit#offAllTime(List, StatSplit.Meta) off all-time}
 * column for XP earned, and one group per {@link SkillCategory} listing its listable skills.
 * Only skills the viewer may gain XP in are shown.
 */
public final class SkillRecordsSplit {

    /** Section / composite id. */
    static final String SECTION = "Mmo_Skills";

    /**
     * Fixed order of the category groups on the board; a new SkillCategory gets no group until it
     * is added here.
     */
    private static final List<SkillCategory> CATEGORIES = List.of(
            SkillCategory.GATHERING, SkillCategory.COMBAT, SkillCategory.CRAFTING, SkillCategory.MISC);
    private SkillRecordsSplit() {
    }

    /** Register the Skill Records composite. */
    public static void register() {
        // Two columns, for level and XP. The trailing 1L and 0L look like per-column starting
        // values, with level 1 for a skill that has no record yet. The last lambda hides any skill
        // the viewer cannot gain XP in.
        StatSectionConfig.getInstance().split(SECTION,
                new StatSplit(
                        List.of(new StatSplit.Column("Skill_Level",
                                        Msg.tr("ui.leaderboard.header_level"), 1L),
                                new StatSplit.Column("Skill_Xp",
                                        Msg.tr("ui.leaderboard.header_xp"), 0L)),
                        Msg.tr("ui.leaderboard.filter_total"),
                        Msg.tr("ability.bind_page.skill_filter_all"),
                        SkillRecordsSplit::groups,
                        (viewer, skillId) -> PermissionUtil.canGainSkillXpByName(viewer, skillId))
                .offAllTime(
                        // Off all-time boards rank XP earned; the level is shown beside the name.
                        List.of(new StatSplit.Column("Xp_Earned",
                                Msg.tr("ui.leaderboard.header_xp_gained"), 0L)),
                        new StatSplit.Meta("Skill_Level", 1L,
                                level -> Msg.tr("ui.leaderboard.level_beside_name", level))));
    }

    /**
     * One group per {@link SkillCategory}, listing the skills
     * {@link SkillFilterUtil#listableSkillIds} returns for that category.
     */
    @Nonnull
    private static List<StatSplit.Group> groups() {
        // Rebuilt on each call, so the listed skills follow the current listable set rather than a
        // cached copy.
        List<StatSplit.Group> out = new ArrayList<>(CATEGORIES.size());
        for (SkillCategory category : CATEGORIES) {
            List<StatSplit.Thing> skills = new ArrayList<>();
            // A category with no listable skills still gets a group, with an empty list.
            for (String skillId : SkillFilterUtil.listableSkillIds(category)) {
                skills.add(new StatSplit.Thing(skillId, Messages.skillNameMsg(skillId)));
            }
            // category.name() is the group id, so renaming an enum constant changes that id.
            out.add(new StatSplit.Group(category.name(), Msg.tr(buttonKey(category)), skills));
        }
        return out;
    }

    @Nonnull
    private static String buttonKey(@Nonnull SkillCategory category) {
        // This switch has no default, so a new SkillCategory constant fails to compile until it
        // gets a filter key here.
        return switch (category) {
            case GATHERING -> "ui.leaderboard.filter_gathering";
            case COMBAT -> "ui.leaderboard.filter_combat";
            // CRAFTING uses the "production" filter key, not a "crafting" one.
            case CRAFTING -> "ui.leaderboard.filter_production";
            case MISC -> "ui.leaderboard.filter_misc";
        };
    }
}
