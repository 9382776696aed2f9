/*
 * Builds the fixed-width chat text for skills: per-skill summary lines, a totals line, XP-gain
 * notices and level-up banners. The padding helpers never truncate, so a value longer than its
 * width pushes later columns to the right. Progress within a level is the XP above the current
 * level's threshold divided by the span to the next level's threshold, with both thresholds taken
 * from SkillComponent.getXpForLevel. That progress is drawn as a bracketed bar of '#' and '-'.
 */
package com.eltavan.mmoskilltree.util;

import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.data.SkillType;

import java.text.NumberFormat;
import java.util.Locale;

public class SkillDisplayUtils {

    private static final int SKILL_NAME_WIDTH = 12;
    private static final int PROGRESS_TEXT_WIDTH = 15;
    /**
     * Locale.US groups digits with commas regardless of the server locale, for example 1234567
     * becomes "1,234,567".
     */
    private static final NumberFormat NUMBER_FORMAT = NumberFormat.getNumberInstance(Locale.US);

    public static String formatNumber(long number) {
        return NUMBER_FORMAT.format(number);
    }

    /**
     * Text already at or over the target length is returned unchanged, so padRight("Abc", 6) gives
     * "Abc" plus three spaces, and an overlong name is never cut.
     */
    public static String padRight(String text, int length) {
        if (text.length() >= length) {
            return text;
        }
        return text + " ".repeat(length - text.length());
    }

    public static String padLeft(String text, int length) {
        if (text.length() >= length) {
            return text;
        }
        return " ".repeat(length - text.length()) + text;
    }

    public static String createProgressBar(long current, long max, int length) {
        // The int cast floors the result, so 45 of 100 on a 10-wide bar fills 4 cells. A max of
        // zero or less yields an empty bar, and a negative current also fills nothing.
        int filled = max > 0 ? (int)((double) current / max * length) : 0;
        // Clamping keeps the bar at exactly length cells when current exceeds max.
        filled = Math.min(filled, length);

        StringBuilder bar = new StringBuilder("[");
        for (int i = 0; i < length; i++) {
            bar.append(i < filled ? "#" : "-");
        }
        bar.append("]");
        return bar.toString();
    }

    public static String formatSkillLine(SkillType skillType, SkillComponent skills) {
        long xp = skills.getXpByName(skillType.name());
        int level = skills.getLevelByName(skillType.name());
        long xpCurrent = SkillComponent.getXpForLevel(level);
        long xpForNext = SkillComponent.getXpForLevel(level + 1);
        // This is the XP earned inside the current level, and xpNeeded is that level's full span.
        long xpProgress = xp - xpCurrent;
        long xpNeeded = xpForNext - xpCurrent;

        String skillName = padRight(skillType.getDisplayName(), SKILL_NAME_WIDTH);
        String levelStr = padLeft("Lv." + level, 5);
        String xpStr = padLeft(formatNumber(xp), 10) + " XP";
        String progressBar = createProgressBar(xpProgress, xpNeeded, 12);
        String progressText = padLeft(formatNumber(xpProgress) + "/" + formatNumber(xpNeeded), PROGRESS_TEXT_WIDTH);

        return skillName + levelStr + " | " + xpStr + " " + progressBar + " " + progressText;
    }

    public static String formatTotalLine(SkillComponent skills) {
        return "Total: " + formatNumber(skills.getTotalXp()) + " XP | Combined Level: " + skills.getTotalLevel();
    }

    public static String formatXpGain(SkillType skillType, long xpGained, SkillComponent skills) {
        int level = skills.getLevelByName(skillType.name());
        long xp = skills.getXpByName(skillType.name());
        long xpCurrent = SkillComponent.getXpForLevel(level);
        long xpForNext = SkillComponent.getXpForLevel(level + 1);
        long xpProgress = xp - xpCurrent;
        long xpNeeded = xpForNext - xpCurrent;

        String skillName = padRight(skillType.getDisplayName(), SKILL_NAME_WIDTH);
        // The gain is not digit-grouped, and amounts over four digits exceed the 5-character
        // field.
        String xpGainStr = padLeft("+" + xpGained, 5);
        String levelStr = padLeft("Lv." + level, 5);
        String progressBar = createProgressBar(xpProgress, xpNeeded, 10);

        return xpGainStr + " " + skillName + " XP " + levelStr + " " + progressBar;
    }

    public static String formatLevelUp(SkillType skillType, int newLevel) {
        return "*** LEVEL UP! " + skillType.getDisplayName() + " is now Level " + newLevel + "! ***";
    }
}
