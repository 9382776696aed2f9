package com.eltavan.mmoskilltree.util;

import com.hypixel.hytale.server.core.util.MessageUtil;
import com.eltavan.common.command.CommandRunner;
import com.eltavan.mmoskilltree.i18n.Messages;
import com.eltavan.mmoskilltree.pages.render.SkillDisplayUtil;
import com.eltavan.mmoskilltree.skill.SkillRegistry;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Builds the {@link CommandRunner} placeholder context for MMO commands.
 *
 * Supported placeholders:
 *  - {@code <player>}      → player username
 *  - {@code <level>}       → the new level just reached
 *  - {@code <skill>}       → skill display name (e.g. {@code Mining}); the lower-cased id
 *                            when the skill id is unknown
 *  - {@code <total_level>} / {@code <totalLevel>} → total character level
 */
public final class MmoPlaceholders {

    private MmoPlaceholders() {}

    /**
     * Substitute a level-up command template: {@code <player>}, {@code <level>},
     * {@code <skill>}, {@code <total_level>} and {@code <totalLevel>} → supplied values
     * (skill display name via {@link #skillDisplayName}).
     */
    @Nonnull
    public static String skillCommand(@Nonnull String command, @Nullable String player,
                                      int level, @Nullable String skill, int totalLevel) {
        Map<String, String> v = new LinkedHashMap<>();
        // Missing values become empty strings so every placeholder is still replaced rather than
        // left as-is in the command.
        v.put("player", player != null ? player : "");
        v.put("level", String.valueOf(level));
        v.put("skill", skillDisplayName(skill));
        // Both spellings of the total-level placeholder carry the same value, so templates may use
        // either.
        v.put("total_level", String.valueOf(totalLevel));
        v.put("totalLevel", String.valueOf(totalLevel));
        return CommandRunner.substitute(command, v);
    }

    /**
     * {@code <skill>} → skill display name.
     */
    @Nonnull
    public static String skillOnly(@Nonnull String command, @Nullable String skill) {
        Map<String, String> v = new LinkedHashMap<>();
        // Only the skill placeholder is filled; any other placeholder is left as CommandRunner
        // leaves an unmatched one.
        v.put("skill", skillDisplayName(skill));
        return CommandRunner.substitute(command, v);
    }

    /**
     * {@link #mobDropValues} filled into {@code command}.
     */
    @Nonnull
    public static String mobDropCommand(@Nonnull String command, @Nullable String player,
                                        @Nullable String mobType, @Nullable String tier) {
        return CommandRunner.substitute(command, mobDropValues(player, mobType, tier));
    }

    /**
     * Mob-drop substitution map: {@code <player>} → player name, {@code <mob>} → mob type,
     * {@code <tier>} → tier; {@code ""} for any absent value.
     */
    @Nonnull
    public static Map<String, String> mobDropValues(@Nullable String player, @Nullable String mobType,
                                                    @Nullable String tier) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("player", player != null ? player : "");
        v.put("mob", mobType != null ? mobType : "");
        v.put("tier", tier != null ? tier : "");
        return v;
    }

    /**
     * Substitute a boost command template: {@code <player>}, {@code <multiplier>}
     * (formatted by {@link SkillDisplayUtil#formatMultiplier}), {@code <target>} → the
     * boosted target or {@code "All Skills"}, {@code <duration>} → minutes,
     * {@code <scope>} → scope or {@code ""}.
     */
    @Nonnull
    public static String boostCommand(@Nonnull String command, @Nullable String player,
                                      double multiplier, @Nullable String target, int durationMinutes,
                                      @Nullable String scope) {
        Map<String, String> v = new LinkedHashMap<>();
        v.put("player", player != null ? player : "");
        v.put("multiplier", SkillDisplayUtil.formatMultiplier(multiplier));
        // A null target means the boost applies to all skills, so that wording is substituted.
        v.put("target", target != null ? target : "All Skills");
        v.put("duration", String.valueOf(durationMinutes));
        v.put("scope", scope != null ? scope : "");
        return CommandRunner.substitute(command, v);
    }

    /** Skill display name (e.g. {@code Mining}); {@code ""} for null, the lower-cased id for an unknown skill. */
    @Nonnull
    private static String skillDisplayName(@Nullable String skill) {
        if (skill == null) return "";
        // Registry lookup is done on the upper-cased id, so "mining" and "MINING" resolve to the
        // same skill.
        String sid = skill.toUpperCase(Locale.ROOT);
        if (!SkillRegistry.getInstance().isKnownSkill(sid)) {
            // An unknown id is shown lower-cased rather than failing, e.g. "Custom_Skill" becomes
            // "custom_skill".
            return skill.toLowerCase(Locale.ROOT);
        }
        // The localized skill name is flattened to plain text because command strings cannot carry
        // formatting.
        return MessageUtil.formatMessageToPlainString(
                Messages.skillNameMsg(sid).getFormattedMessage());
    }
}
