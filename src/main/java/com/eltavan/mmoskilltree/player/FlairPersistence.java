package com.eltavan.mmoskilltree.player;

import com.eltavan.common.objectives.flair.ZigFlairChangedEvent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * Persists flair changes: on every {@link ZigFlairChangedEvent} the player's
 * {@link PlayerDataDomain#STATIONS} domain is marked dirty and flushed.
 */
public final class FlairPersistence {

    private FlairPersistence() {}

    /** Registers the global flair-changed listener; a registration failure is logged. */
    public static void install() {
        try {
            // The listener is registered globally, so it sees flair changes for every player.
            MMOSkillTreePlugin.getInstance().getEventRegistry()
                    .registerGlobal(ZigFlairChangedEvent.class,
                            FlairPersistence::onChanged);
        } catch (Throwable t) {
            // Only the message is logged; the flair changes are then not persisted.
            SafeLog.severe("Failed to register the flair persistence listener: " + t.getMessage());
        }
    }

    private static void onChanged(@Nonnull ZigFlairChangedEvent event) {
        try {
            record(MMOSkillTreePlugin.getInstance().players(), event);
        } catch (Throwable e) {
            // Failures are ignored so they never reach the event bus.
        }
    }

    /** Marks the player's stations domain dirty and flushes it. */
    static void record(@Nonnull PlayerDataRepository players,
                       @Nonnull ZigFlairChangedEvent event) {
        // The event's player id is wrapped as given; whether it is marked and flushed is left to
        // the repository.
        players.markDirtyAndFlush(new PlayerId(event.playerId()),
                PlayerDataDomain.STATIONS);
    }
}
