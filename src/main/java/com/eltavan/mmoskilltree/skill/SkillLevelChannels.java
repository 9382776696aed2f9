package com.eltavan.mmoskilltree.skill;

import com.eltavan.mmoskilltree.content.gate.CombatLevel;
import com.eltavan.mmoskilltree.content.objective.TargetNameResolver;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.reward.MmoStats;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The level stat channels: naming, parsing, and reading. A channel is a read-only MMO stat id — a per-skill
 * channel built by {@link MmoStats#levelStatId}, the total level, the highest skill level, or the combat level.
 *
 * <p>Values are read in memory from {@link SkillComponent}.
 */
public final class SkillLevelChannels {

    /**
     * The per-skill channel prefix, obtained by building a channel for an empty skill id.
     */
    private static final String LEVEL_PREFIX = MmoStats.levelStatId("");

    private SkillLevelChannels() {
    }

    // ==================== Naming / parsing ====================

    /** Channel id for one skill, using the registry's spelling of the id when it is known. */
    @Nonnull
    public static String levelChannel(@Nullable String skillId) {
        return MmoStats.levelStatId(canonicalSkillId(skillId));
    }

    /**
     * The channel a predicate {@code target} should observe: the total level, the highest skill level, or the named
     * skill's channel.
     */
    @Nonnull
    public static String channelFor(@Nullable String target) {
        if (TargetNameResolver.isTotal(target)) {
            return "MMO_TotalLevel";
        }
        if (TargetNameResolver.isAnySkill(target)) {
            return "MMO_HighestSkillLevel";
        }
        return levelChannel(target);
    }

    /**
     * The skill id a per-skill level channel names, or null. The prefix is matched case-insensitively; the id is
     * returned as written.
     */
    @Nullable
    public static String skillIdOf(@Nullable String channelId) {
        // Any id carrying the prefix counts, including the bare prefix, which yields an empty
        // skill id.
        if (channelId != null && channelId.regionMatches(true, 0, LEVEL_PREFIX, 0, LEVEL_PREFIX.length())) {
            return channelId.substring(LEVEL_PREFIX.length());
        }
        return null;
    }

    /** True when {@code channelId} is any level channel — total, highest skill, combat, or a per-skill channel. */
    public static boolean isLevelChannel(@Nullable String channelId) {
        return channelId != null && ("MMO_TotalLevel".equalsIgnoreCase(channelId)
                || "MMO_HighestSkillLevel".equalsIgnoreCase(channelId)
                || "MMO_CombatLevel".equalsIgnoreCase(channelId)
                || skillIdOf(channelId) != null);
    }

    // ==================== Reading ====================

    /**
     * Reads a level channel from the component, or null when the channel is not a level channel. Channel ids match
     * case-insensitively; the combat level is {@link CombatLevel#max}.
     */
    @Nullable
    public static Double read(@Nullable SkillComponent skills, @Nullable String channelId) {
        if (skills == null || channelId == null || channelId.isEmpty()) {
            return null;
        }
        // The three fixed channels are tested before the prefix match, so they are never read as
        // per-skill ids.
        if ("MMO_CombatLevel".equalsIgnoreCase(channelId)) {
            return (double) CombatLevel.max(skills);
        }
        if ("MMO_TotalLevel".equalsIgnoreCase(channelId)) {
            return (double) skills.getSummedTotalLevel();
        }
        if ("MMO_HighestSkillLevel".equalsIgnoreCase(channelId)) {
            return (double) skills.getHighestSkillLevel();
        }
        String skillId = skillIdOf(channelId);
        return skillId != null ? Double.valueOf(skills.getLevelByName(skillId)) : null;
    }

    /** The integer level a level channel reads as, or {@code 0} when it is not a level channel. */
    public static int readLevel(@Nullable SkillComponent skills, @Nullable String channelId) {
        Double value = read(skills, channelId);
        // Floors the value; non-level channels and a null component both read as zero.
        return value != null ? (int) Math.floor(value) : 0;
    }

    @Nonnull
    private static String canonicalSkillId(@Nullable String skillId) {
        // Null and empty ids both become "", giving the bare prefix as their channel.
        if (skillId == null || skillId.isEmpty()) {
            return "";
        }
        try {
            // Registry ids are matched ignoring case, and the first match supplies the spelling; a
            // registry failure keeps the id as given.
            for (String id : SkillRegistry.getInstance().allSkillIds()) {
                if (id != null && id.equalsIgnoreCase(skillId)) {
                    return id;
                }
            }
        } catch (Throwable ignored) {
            // Fall back to the id as given.
        }
        return skillId;
    }
}
