package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.entity.flair.ZigFlairComponent;
import com.eltavan.common.objectives.store.ZigProgressComponent;
import com.eltavan.common.settings.PlayerSettingsComponent;
import com.eltavan.mmoskilltree.content.gate.GateSubject;
import com.eltavan.mmoskilltree.data.SkillComponent;
import com.eltavan.mmoskilltree.statistics.StatisticsComponent;

import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handle to a player: identity, the player's data components and a dirty/flush API over the player-data registry.
 */
public interface PlayerSession {

    /**
     * Identity key used by the player-data registry.
     */
    PlayerId id();

    String username();

    /** The player's skill component. */
    SkillComponent skills();

    /** The player's quest progression bundle, or {@code null} when unavailable. */
    @Nullable
    ZigProgressComponent quests();

    /** The player's achievement progression bundle, or {@code null} when unavailable. */
    @Nullable
    ZigProgressComponent achievements();

    /** The player's statistics component, or {@code null} when unavailable. */
    @Nullable
    StatisticsComponent stats();

    /** The player's station flair component, or {@code null} when unavailable. */
    @Nullable
    ZigFlairComponent station();

    /** The player's settings component, or {@code null} when unavailable. */
    @Nullable
    PlayerSettingsComponent hud();

    /**
     * The {@link GateSubject} gates and requirements evaluate against: skills and quest progress, plus the
     * {@link PlayerRef} and {@link Player} when they are available.
     */
    @Nonnull
    default GateSubject gateSubject() {
        // The builder is always seeded with skills and quest progress. quests() may be null, and
        // progress() receives it as is.
        GateSubject.Builder b = GateSubject.builder(skills()).progress(quests());
        PlayerRef pref = playerRef();
        if (pref != null) b.playerRef(pref);
        Store<EntityStore> store = store();
        Ref<EntityStore> ref = ref();
        // The Player is added only when the store and a still-valid ref exist, so offline or stale
        // sessions yield a subject without one.
        if (store != null && ref != null && ref.isValid()) {
            b.player(store.getComponent(ref, Player.getComponentType()));
        }
        return b.build();
    }

    /** Marks the given data domain as changed. */
    void markDirty(PlayerDataDomain domain);

    /**
     * Asynchronous; callers that need persistence complete should join the future.
     */
    CompletableFuture<Void> flush();

    boolean isOnline();

    /** The live store, or {@code null} when the session has none. */
    @Nullable
    Store<EntityStore> store();

    @Nullable
    Ref<EntityStore> ref();

    /**
     * Null when the session was not created inside a command-buffer context.
     */
    @Nullable
    CommandBuffer<EntityStore> cmd();

    @Nullable
    PlayerRef playerRef();
}
