package com.eltavan.mmoskilltree.player;

import com.eltavan.common.settings.ZigPlayerSettingChangedEvent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Persists player setting changes: each {@link ZigPlayerSettingChangedEvent} marks the player's HUD domain dirty and
 * flushes it through the player-data registry.
 */
public final class PlayerSettingsPersistence {

    /**
     * Static utility; not instantiable.
     */
    private PlayerSettingsPersistence() {
    }

    public static void install() {
        try {
            MMOSkillTreePlugin.getInstance().getEventRegistry()
                    .registerGlobal(ZigPlayerSettingChangedEvent.class,
                            PlayerSettingsPersistence::onChanged);
        } catch (Throwable t) {
            SafeLog.severe("Failed to register the player settings persistence listener: " + t.getMessage());
        }
    }

    private static void onChanged(@Nonnull ZigPlayerSettingChangedEvent event) {
        try {
            // Errors are swallowed so the settings event dispatch is never interrupted.
            record(MMOSkillTreePlugin.getInstance().players(), event);
        } catch (Throwable e) { // never let persistence wiring break the settings handler
        }
    }

    static void record(@Nonnull PlayerDataRepository players, @Nonnull ZigPlayerSettingChangedEvent event) {
        // Every setting change flushes at once, since the HUD domain holds the settings.
        players.markDirtyAndFlush(new PlayerId(event.playerId()), PlayerDataDomain.HUD);
    }
}
