// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.ui.route;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Who a destination is opened for: the player entity in its store, plus the NPC it was opened
 * through, when there is one.
 */
public final class DestinationContext {

    private final Store<EntityStore> store;
    private final Ref<EntityStore> playerReference;
    private final Player player;
    @Nullable
    private final Ref<EntityStore> npcReference;
    @Nullable
    private final String npcId;
    @Nullable
    private final String npcName;

    private DestinationContext(Store<EntityStore> store, Ref<EntityStore> playerReference, Player player,
                               @Nullable Ref<EntityStore> npcReference, @Nullable String npcId,
                               @Nullable String npcName) {
        this.store = Objects.requireNonNull(store, "store");
        this.playerReference = Objects.requireNonNull(playerReference, "playerReference");
        this.player = Objects.requireNonNull(player, "player");
        this.npcReference = npcReference;
        this.npcId = npcId;
        this.npcName = npcName;
    }

    @Nonnull
    public static DestinationContext of(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerReference,
                                        @Nonnull Player player) {
        return new DestinationContext(store, playerReference, player, null, null, null);
    }

    /** A copy bound to the NPC the destination is opened through. */
    @Nonnull
    public DestinationContext withNpc(@Nullable Ref<EntityStore> npcReference, @Nullable String npcId,
                                      @Nullable String npcName) {
        return new DestinationContext(store, playerReference, player, npcReference, npcId, npcName);
    }

    @Nonnull
    public Store<EntityStore> store() {
        return store;
    }

    /** The player's entity reference. */
    @Nonnull
    public Ref<EntityStore> playerReference() {
        return playerReference;
    }

    @Nonnull
    public Player player() {
        return player;
    }

    /** The player's {@link PlayerRef} component, or {@code null} when the entity has none. */
    @Nullable
    public PlayerRef playerRef() {
        return store.getComponent(playerReference, PlayerRef.getComponentType());
    }

    @Nullable
    public Ref<EntityStore> npcReference() {
        return npcReference;
    }

    @Nullable
    public String npcId() {
        return npcId;
    }

    @Nullable
    public String npcName() {
        return npcName;
    }
}
