package com.eltavan.mmoskilltree.achievement;

import com.hypixel.hytale.event.EventRegistry;
import com.eltavan.common.achievement.event.AchievementClaimedEvent;
import com.eltavan.common.achievement.event.AchievementUnlockedEvent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.config.AchievementConfig;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Hooks the achievement domain's own progress events into what depends on the
 * result: the Power Level figure and the operator log.
 *
 * <p>Installed on the plugin's {@code EventRegistry} as global listeners. Each
 * handler only acts when the event's player is the subject of the achievement
 * call in progress on this thread (see {@link MmoAchievementCall#current}).
 */
public final class MmoAchievementListeners {

    private MmoAchievementListeners() {
    }

    /** Subscribe the achievement listeners; a failure is logged, not thrown. */
    public static void install() {
        // Throwable is caught so a listener registration failure cannot abort plugin startup. It
        // is only logged.
        try {
            EventRegistry events = MMOSkillTreePlugin.getInstance().getEventRegistry();
            events.registerGlobal(AchievementUnlockedEvent.class,
                    MmoAchievementListeners::onUnlocked);
            events.registerGlobal(AchievementClaimedEvent.class,
                    MmoAchievementListeners::onClaimed);
        } catch (Throwable t) {
            SafeLog.severe("Failed to register the MMO achievement listeners: " + t.getMessage());
        }
    }

    private static void onUnlocked(@Nonnull AchievementUnlockedEvent event) {
        // Events outside a live call, or for another player, are ignored.
        MmoAchievementSubject mmo = MmoAchievementCall.current(event.playerId());
        if (mmo == null || mmo.playerRef() == null) {
            return;
        }
        // The cache is invalidated before the log line, so a failure in config lookup or logging
        // cannot skip it.
        invalidatePower(mmo);
        AchievementDefinition def = AchievementConfig.getInstance().getAchievement(event.achievementId());
        String username = mmo.playerRef().getUsername();
        SafeLog.info("Achievement unlocked: " + event.achievementId()
                + " for " + username
                + (def == null ? "" : (def.isFeatOfStrength() ? " (feat)" : " (+" + def.getPoints() + " pts)")));
    }

    private static void onClaimed(@Nonnull AchievementClaimedEvent event) {
        MmoAchievementSubject mmo = MmoAchievementCall.current(event.playerId());
        // Unlike an unlock, a claim also acts on a detached match. current() only returns a bundle
        // with a PlayerRef, though, so in practice both handlers act on the same cases.
        if (mmo != null) {
            invalidatePower(mmo);
        }
    }

    /**
     * Drop the cached Power Level so the next read recomputes it.
     */
    private static void invalidatePower(@Nonnull MmoAchievementSubject mmo) {
        // Any failure, including from skills(), is swallowed so the caller's achievement flow
        // continues.
        try {
            SkillComponent skills = mmo.skills();
            if (skills != null) {
                skills.invalidatePowerLevel();
            }
        } catch (Throwable ignored) {
            // Power Level cache drop is best-effort.
        }
    }
}
