package com.eltavan.mmoskilltree.player;

import com.eltavan.common.settings.NotificationLevel;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.feedback.HudKey;

import java.util.Locale;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Moves the quest tracker visibility and quest notification level from the per-character
 * SkillComponent onto the shared PlayerSettingsComponent.
 */
public final class SettingsStateMigration {

    private static final String DEFAULT_LEVEL = "all";

    private SettingsStateMigration() {}

    /** Outcome of {@link #move}. */
    public record Result(boolean movedShow, boolean movedLevel, boolean resetSkills) {
        public static final Result NOTHING = new Result(false, false, false);

        /** True when a value was written onto the shared settings. */
        public boolean moved() {
            return movedShow || movedLevel;
        }
    }

    /**
     * Carries the tracker visibility setting and the quest notification choice
     * from the per-character old store onto the shared settings, then resets
     * the old values to their defaults.
     *
     * @param skills   the legacy per-character store, read and reset here
     * @param settings the shared settings on the same entity, written here
     * @return what moved, and whether the old values were reset
     */
    @Nonnull
    public static Result move(@Nullable SkillComponent skills,
                              @Nullable PlayerSettingsComponent settings) {
        if (skills == null || settings == null) return Result.NOTHING;

        boolean trackerHidden = !skills.isHudVisible(HudKey.QUEST);
        String oldLevel = skills.getQuestNotificationLevel();
        // Any value other than "all", ignoring case, counts as a player choice, including null and
        // values levelFor cannot map.
        boolean levelChosen = !DEFAULT_LEVEL.equalsIgnoreCase(oldLevel);

        // Defaults on both settings mean nothing is carried over and nothing is reset.
        if (!trackerHidden && !levelChosen) return Result.NOTHING;

        boolean movedShow = false;
        boolean movedLevel = false;

        if (trackerHidden) {
            // Only a slot the player never set is written, so a value already
            // chosen on the shared settings stays.
            if (settings.shown("Quest_Tracker") == null) {
                movedShow = settings.setShown("Quest_Tracker", Boolean.FALSE);
            }
            // Reset to the visible default.
            skills.setHudVisible(HudKey.QUEST, true);
        }

        if (levelChosen) {
            NotificationLevel mapped = levelFor(oldLevel);
            // An unmapped old level is dropped: nothing is written, yet it is still reset to "all"
            // below.
            if (mapped != null && settings.level() == null) {
                movedLevel = settings.setLevel(mapped);
            }
            skills.setQuestNotificationLevel(DEFAULT_LEVEL);
        }

        // resetSkills is always true here because reaching this line means at least one old value
        // was reset.
        return new Result(movedShow, movedLevel, true);
    }

    /**
     * Maps a legacy quest notification level onto the shared cadence.
     * {@code "objectives"} shares the slot of {@code "quests"}. {@code "all"}
     * and unknown values map to null: there is nothing to carry.
     */
    @Nullable
    static NotificationLevel levelFor(@Nullable String mmoLevel) {
        if (mmoLevel == null) return null;
        return switch (mmoLevel.trim().toLowerCase(Locale.ROOT)) {
            case "none" -> NotificationLevel.NONE;
            case "milestones" -> NotificationLevel.MILESTONES;
            // Both old levels map onto FINISHES, so the shared setting cannot tell them apart
            // afterwards.
            case "quests", "objectives" -> NotificationLevel.FINISHES;
            default -> null;
        };
    }
}
