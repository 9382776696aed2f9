package com.eltavan.mmoskilltree.content.reward;

import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.loot.reward.LootRewardKinds;
import com.eltavan.common.subject.Subject;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.List;
import java.util.UUID;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;

/**
 * The pending-reward drain point: rewards queued in {@link PendingRewards} while their player could not receive them
 * are replayed when the player comes back.
 */
public class RewardExecutor {

    private static final String SOURCE = "pending";

    /**
     * Deliver any pending (queued) rewards for this player, then clear the queue. No-op if nothing is pending.
     *
     * @return the number of reward commands delivered
     */
    public static int deliverPendingRewards(@Nonnull PlayerRef playerRef) {
        UUID uuid = playerRef.getUuid();
        // When nothing is pending, return early without building a subject.
        if (uuid == null || !PendingRewards.has(uuid)) return 0;

        Subject subject = Subject.of(playerRef, PlayerAccess.player(playerRef));
        // If no subject can be built, the spool is left untouched, so the rewards stay for a later
        // join.
        if (subject == null) return 0;

        // Draining removes the lines from the spool, so a line that cannot be replayed now is parked back through
        // this queue.
        BiConsumer<Subject, String> heldNot = PendingRewards.retryQueue(playerRef);

        List<String> lines = PendingRewards.drain(uuid);
        int delivered = 0;
        for (String line : lines) {
            // A false result covers lines that were re-parked through heldNot or could not be
            // replayed; only true replays are counted.
            if (LootRewardKinds.replayParked(line, subject, SOURCE, heldNot, SafeLog::warn)) {
                delivered++;
            }
        }
        // The log line is skipped when nothing was delivered.
        if (delivered > 0) SafeLog.info("Delivered " + delivered + " pending reward(s) to " + playerRef.getUsername());
        return delivered;
    }
}
