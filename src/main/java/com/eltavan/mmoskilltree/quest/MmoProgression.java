package com.eltavan.mmoskilltree.quest;

import com.eltavan.mmoskilltree.achievement.MmoAchievementEngine;
import com.eltavan.mmoskilltree.util.SafeLog;

/**
 * The one seam between this mod's gameplay wiring and the shared progression runtime that runs quests and achievements.
 *
 * <p>Registers the quest engine, then the achievement engine; a failure is logged rather than thrown.
 */
public final class MmoProgression {

    private MmoProgression() {}

    public static void register() {
        try {
            // The quest engine goes first; if it throws, the achievement engine is not registered
            // either, since both share one try.
            MmoQuestEngine.register();
            MmoAchievementEngine.register();
        } catch (Throwable t) {
            SafeLog.warn("Could not register this mod's progression parts with the shared runtime", t);
        }
    }
}
