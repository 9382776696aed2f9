package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.playerstats.PlayerStatsComponent;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Imports the legacy StatisticsComponent counters into the shared PlayerStatsComponent once, under
 * CLAIM_ID.
 */
public final class StatisticsStateMigration {

    public static final String CLAIM_ID = "mmoskilltree:statistics@1";

    private StatisticsStateMigration() {}

    /**
     * Moves this holder's lifetime tallies into the shared stat store once.
     *
     * @param store      the entity store owning {@code ref}
     * @param ref        the entity to move
     * @param playerName for log lines only
     * @return true when this call imported the tallies
     */
    public static boolean migrateOnce(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref,
                                      @Nullable String playerName) {
        try {
            PlayerStatsComponent record = PlayerStatsComponent.peek(store, ref);
            // A null TYPE means the legacy component type was never registered, so there is no
            // source to read.
            StatisticsComponent legacy = StatisticsComponent.TYPE == null ? null
                    : MMOSkillTreePlugin.getInstance().players().peekComponent(
                            store, ref, StatisticsComponent.TYPE);

            // Counted before the import only to size the log line.
            int moved = legacy == null ? 0 : legacy.counters.all().size();
            // False covers a missing source or destination, an earlier import, and a refused
            // importOnce; none of these log.
            if (!migrateOnce(record, legacy)) return false;

            if (moved > 0) {
                SafeLog.info("[stats] moved " + moved + " lifetime tallies for " + playerName
                        + " onto the shared stat store");
            } else {
                SafeLog.fine("[stats] no lifetime tallies to move for " + playerName);
            }
            return true;
        } catch (Throwable t) {
            SafeLog.warn("[stats] could not move the lifetime tallies for " + playerName
                    + "; the next ready tries again", t);
            return false;
        }
    }

    /**
     * The importing core: untouched without both a destination and a source,
     * or when the import was already made.
     *
     * @return what {@code importOnce} reports; false when it was not called
     */
    static boolean migrateOnce(@Nullable PlayerStatsComponent record,
                               @Nullable StatisticsComponent legacy) {
        // The hasImported check stops a repeat import before the counters are read.
        if (record == null || legacy == null || record.hasImported(CLAIM_ID)) return false;
        Map<String, Long> lifetime = legacy.counters.all();
        return record.importOnce(CLAIM_ID, lifetime);
    }
}
