package com.eltavan.mmoskilltree.skill;

import com.hypixel.hytale.server.core.Message;
import com.eltavan.common.icon.IconSpec;
import com.eltavan.common.ui.hud.panel.HudBarReading;
import com.eltavan.common.ui.hud.panel.HudRowDisplay;
import com.eltavan.mmoskilltree.config.CustomSkillsConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.FeedbackEvent;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.i18n.Msg;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;

import java.util.Locale;

import javax.annotation.Nonnull;

public final class SkillHudBar {

    /** A row key sorts within its category band ({@code category.ordinal()*ORDER_BAND + place}). */
    static final int ORDER_BAND = 100;

    /** Colour a row takes when its {@link Move} is a level-up. */
    public static final String LEVEL_UP_COLOR = FeedbackEvent.LEVEL_UP.combatTextColor();

    /** Translation keys for the bar's level captions. */
    static final String LEVEL_CAPTION_KEY = "ui.skillbar.level";
    static final String MAX_CAPTION_KEY = "ui.skillbar.max";

    private SkillHudBar() {
    }

    /**
     * One skill's update for the HUD panel: {@code row} is the row the skill belongs to,
     * {@code reading} its level progress, and {@code display} the row's current display.
     */
    public record Move(@Nonnull String row, @Nonnull HudBarReading reading, @Nonnull HudRowDisplay display) {
    }

    /** Row key for a skill: its id upper-cased. */
    @Nonnull
    public static String rowFor(@Nonnull String skillId) {
        return skillId.toUpperCase(Locale.ROOT);
    }

    /**
     * The panel update for one skill at its current level, captioned with its level and the next one.
     * A skill already at its cap shows the max caption instead of the next level, and a full bar.
     */
    @Nonnull
    public static Move moveFor(@Nonnull SkillComponent skills, @Nonnull String skillId, boolean leveledUp) {
        int level = skills.getLevelByName(skillId);
        int cap = CustomSkillsConfig.getInstance().getMaxLevel(skillId);
        // The cap test uses >=, so a level above the configured maximum still shows the max
        // caption and a full bar.
        boolean atCap = level >= cap;
        HudRowDisplay display = displayFor(skillId)
                .between(levelCaption(level), atCap ? Msg.tr(MAX_CAPTION_KEY) : levelCaption(level + 1));
        if (leveledUp) {
            display = display.colored(LEVEL_UP_COLOR);
        }
        return new Move(rowFor(skillId), atCap ? HudBarReading.FULL : readingWithin(skills, skillId, level), display);
    }

    /** The row's display: skill name, icon, category colour and sort order. */
    @Nonnull
    private static HudRowDisplay displayFor(@Nonnull String skillId) {
        SkillRegistry registry = SkillRegistry.getInstance();
        SkillCategory category = registry.getCategory(skillId);
        return HudRowDisplay.of(Messages.skillNameMsg(skillId), IconSpec.ofItem(SkillDisplayUtil.resolveSkillIconItemId(skillId)),
                category.color(), orderFor(registry, skillId, category));
    }

    /** Caption naming the given level. */
    @Nonnull
    private static Message levelCaption(int level) {
        return Msg.tr(LEVEL_CAPTION_KEY, level);
    }

    /** Progress through the current level: XP gained since the level's start against the XP the level spans. */
    @Nonnull
    private static HudBarReading readingWithin(@Nonnull SkillComponent skills, @Nonnull String skillId, int level) {
        long levelStart = SkillComponent.getXpForLevel(level);
        long levelEnd = SkillComponent.getXpForLevel(level + 1);
        // Example: a level starting at 1000 XP and ending at 1500, with 1200 XP held, reads 200 of
        // 500.
        return new HudBarReading(skills.getXpByName(skillId) - levelStart, levelEnd - levelStart);
    }

    /** Category band ({@code ordinal()*ORDER_BAND}) plus the skill's place inside its category — unlisted sorts last. */
    static int orderFor(@Nonnull SkillRegistry registry, @Nonnull String skillId, @Nonnull SkillCategory category) {
        // Looks up the upper-cased id, so the lookup depends on the category lists holding ids in
        // that form.
        int place = registry.allSkillIdsByCategory(category.name()).indexOf(rowFor(skillId));
        // Example: COMBAT (ordinal 1) at place 3 sorts as 103; an unlisted combat skill sorts as
        // 199, the last slot in its band.
        return category.ordinal() * ORDER_BAND + (place >= 0 ? place : ORDER_BAND - 1);
    }
}
