// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.playerstats;

import com.eltavan.common.instance.leaderboard.statboard.StatBoard;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Player stats: lifetime counters on the player's {@link PlayerStatsComponent} (each also on the records board), and
 * gauges (current values such as a skill level) published straight to the board.
 */
public final class PlayerStats {

    private PlayerStats() {}

    /**
     * Adds {@code amount} to counter {@code statId}; with a {@code target} the per-target counter
     * ({@code statId:target}) grows too.
     */
    public static void add(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull String statId,
                           @Nullable String target, long amount) {
        if (amount == 0 || !ref.isValid()) return;
        PlayerStatsComponent record = PlayerStatsComponent.ensure(store, ref);
        record.add(statId, amount);
        if (target != null && !target.isBlank()) record.add(StatBoard.key(statId, target), amount);
        PlayerRef player = store.getComponent(ref, PlayerRef.getComponentType());
        if (player != null && player.getUuid() != null) {
            StatBoard.add(player.getUuid(), player.getUsername(), statId, amount);
            if (target != null && !target.isBlank()) {
                StatBoard.add(player.getUuid(), player.getUsername(), StatBoard.key(statId, target), amount);
            }
        }
    }

    /** Publishes a gauge: the player's current value of {@code statId} (per {@code target} when given). */
    public static void gauge(@Nonnull UUID playerId, @Nullable String name, @Nonnull String statId,
                             @Nullable String target, long value) {
        StatBoard.set(playerId, name, StatBoard.key(statId, target), value);
    }
}
